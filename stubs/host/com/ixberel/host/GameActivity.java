/*
 * Host stand-in: the game's Activity. It starts the SDK the way a game does and forwards its
 * lifecycle to Pati. start() also plays the game's package: its meta-data and launcher entry.
 */
package com.ixberel.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixberel.api.NativeSupport;
import com.ixberel.api.Pati;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class GameActivity extends Activity {
	public static boolean initResult;

	/** Sets the game's meta-data (market null: none named) and runs the Activity to resumed. */
	public static ActivityController<GameActivity> start(String market, boolean disablePayment) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Bundle meta = new Bundle();
		if (market != null)
			meta.putString("com.ixberel.api.marketData", market);
		meta.putBoolean("com.ixberel.api.disablePayment", disablePayment);
		meta.putString("com.ixberel.api.nstorepublickey", "game-nstore-key");
		pm.getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
		pm.getInternalMutablePackageInfo(pkg).versionName = "1.4.2";
		RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;

		ComponentName launcher = new ComponentName(pkg, GameActivity.class.getName());
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);

		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Pati.createInstance(this);
		NativeSupport.NativeSharedPreferences.load();
		initResult = Pati.getInstance().initSDK("123456789012");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Pati.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Pati.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Pati.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Pati.getInstance().onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Pati.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Pati.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Pati.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
	}
}
