/*
 * Walks the picture flows the game offers native code: picking from the gallery or taking a camera
 * shot, cropping with the real CropImage activity, and saving a JPEG of the requested size. The
 * game starts activities for result; helpers take each request from the shadow activity, check its
 * request code and action, and feed a result back, idling the main looper so the game reacts. Each
 * flow answers its id with a success flag, adding the permission name when a rationale is due, and
 * releases the id. Files live in the app cache directory.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixberel.host.GameActivity;
import com.ixberel.host.NativeHost;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gallery and camera pictures cropped by CropImage and saved as JPEG; cancel and denial. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * Action of the intent the platform starts for a runtime permission request; seeing it proves
	 * the game asked.
	 */
	private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
	private ActivityController<GameActivity> game;
	private ShadowActivity host;
	private File dir;

	@Before
	public void setUp() {
		NativeHost.reset();
		// The controller is kept so permission results can be delivered to the live activity.
		game = GameActivity.start("GOOG", true);
		host = shadowOf(game.get());
		dir = RuntimeEnvironment.getApplication().getCacheDir();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File png(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		// Writes a blank w by h PNG, creating parent folders first, so the game finds a real
		// decodable picture at that path.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
		return f;
	}

	/** The request the game started for result, checked for its code and action. */
	private ShadowActivity.IntentForResult started(int code, String action) {
		// When nothing was started for result, r is null and the next line fails with a
		// NullPointerException.
		ShadowActivity.IntentForResult r = host.getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		assertEquals(action, r.intent.getAction());
		return r;
	}

	private void answer(ShadowActivity.IntentForResult r, int result, Intent data) {
		// The result goes back as the answer to the same intent; idling runs whatever the game
		// posts in response.
		host.receiveResult(r.intent, result, data);
		idle();
	}

	/** Runs CropImage for real on the crop request and hands its answer back to the game. */
	private void crop() {
		// The crop request has no action and must target CropImage; setup drives CropImage through
		// create, start and resume so its result code and intent are set.
		ShadowActivity.IntentForResult r = started(20003, null);
		assertEquals(CropImage.class.getName(), r.intent.getComponent().getClassName());
		ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, r.intent).setup().get());
		answer(r, crop.getResultCode(), crop.getResultIntent());
	}

	/** The camera writes its picture where it was told; then the crop runs. Returns the shot file. */
	private File shoot() throws Exception {
		ShadowActivity.IntentForResult cam = started(20002, MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera was given a file Uri in EXTRA_OUTPUT; a 200x150 PNG is written at its path
		// before the OK result, which carries no data.
		File shot = png(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 150);
		answer(cam, Activity.RESULT_OK, null);
		crop();
		return shot;
	}

	private static void assertJpeg(File out, int w, int h) throws Exception {
		// A JPEG starts with the bytes FF D8, so this checks the real format rather than the file
		// name; the decoded size must then match.
		byte[] head = new byte[2];
		FileInputStream in = new FileInputStream(out);
		in.read(head);
		in.close();
		assertEquals((byte) 0xFF, head[0]);
		assertEquals((byte) 0xD8, head[1]);
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		assertEquals(w, saved.getWidth());
		assertEquals(h, saved.getHeight());
	}

	@Test
	public void galleryPictureIsCroppedAndSavedAsJpeg() throws Exception {
		File out = new File(dir, "profile.jpg");
		NativeSupport.cropImageInGallery(out.getPath(), 48, 32, 11);
		// A second request while the first runs is refused: no second pick screen.
		NativeSupport.cropImageInGallery(new File(dir, "other.jpg").getPath(), 10, 10, 12);
		ShadowActivity.IntentForResult pick = started(20001, Intent.ACTION_PICK);
		assertNull(host.peekNextStartedActivityForResult());

		// A 120x90 picture is picked; after cropping, the output must be exactly the requested
		// 48x32, whatever the source size.
		answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(new File(dir, "pic.png"), 120, 90))));
		crop();
		assertJpeg(out, 48, 32);
		assertEquals("{\"success\":true}", NativeHost.textFor(11));
		assertTrue(NativeHost.released(11));
	}

	@Test
	public void takeshotWithPermissionGrantedIsSavedAsJpeg() throws Exception {
		// With read permission granted up front, no permission request is started and the camera
		// request comes first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		File out = new File(dir, "shot.jpg");
		NativeSupport.cropImageByTakeshot(out.getPath(), 64, 64, 21);
		File shot = shoot();
		assertJpeg(out, 64, 64);
		// The shot file is deleted once the JPEG is saved.
		assertFalse(shot.exists());
		assertEquals("{\"success\":true}", NativeHost.textFor(21));
		assertTrue(NativeHost.released(21));
	}

	@Test
	public void takeshotAsksPermissionThenShootsWhenGranted() throws Exception {
		File out = new File(dir, "asked.jpg");
		NativeSupport.cropImageByTakeshot(out.getPath(), 30, 20, 31);
		// Without the permission the game first starts request code 101 for READ_EXTERNAL_STORAGE
		// alone, and nothing else.
		started(101, ASK);
		assertArrayEquals(new String[] { READ }, host.getLastRequestedPermission().requestedPermissions);
		assertNull(host.peekNextStartedActivityForResult());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		// Granting and then reporting code 101 continues the flow straight into the camera.
		game.get().onRequestPermissionsResult(101, new String[] { READ }, new int[] { PackageManager.PERMISSION_GRANTED });
		shoot();
		assertJpeg(out, 30, 20);
		assertEquals("{\"success\":true}", NativeHost.textFor(31));
	}

	@Test
	public void cancelUnreadablePictureAndDenialAnswerFalse() throws Exception {
		String no = "{\"success\":false}";
		File out = new File(dir, "none.jpg");
		NativeSupport.cropImageInGallery(out.getPath(), 40, 40, 41);
		// A cancelled pick answers false without a crop.
		answer(started(20001, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
		assertEquals(no, NativeHost.textFor(41));

		// The picked picture is gone: the crop screen cannot read it.
		NativeSupport.cropImageInGallery(out.getPath(), 40, 40, 42);
		answer(started(20001, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "deleted.png"))));
		crop();
		assertEquals(no, NativeHost.textFor(42));
		// No output file is left after the failed crop.
		assertFalse(out.exists());

		NativeSupport.cropImageByTakeshot(out.getPath(), 40, 40, 43);
		started(101, ASK);
		// A denial reported for code 101 answers false.
		game.get().onRequestPermissionsResult(101, new String[] { READ }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(no, NativeHost.textFor(43));

		// With a rationale due, the game answers at once with the permission name and starts
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		NativeSupport.cropImageByTakeshot(out.getPath(), 40, 40, 44);
		assertEquals("{\"success\":false,\"denied_permission\":\"" + READ + "\"}", NativeHost.textFor(44));
		// Ids 41 to 44 are all released, and no request is left queued.
		for (int id = 41; id <= 44; id++)
			assertTrue(NativeHost.released(id));
		assertNull(host.peekNextStartedActivityForResult());
	}
}
