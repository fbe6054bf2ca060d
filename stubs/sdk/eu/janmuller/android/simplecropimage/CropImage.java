/*
 * Stand-in for the simple-crop-image library's CropImage screen (eu.janmuller.android.simplecropimage)
 * that Photo starts. No cropping UI: it reads extra "image-uri" (a content: or file: uri), scales
 * the picture to outputX x outputY and returns it as extra "data" (a Bitmap) with RESULT_OK;
 * RESULT_CANCELED when the picture cannot be read or the size is not positive.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		try {
			Uri uri = Uri.parse(in.getStringExtra("image-uri"));
			InputStream is = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
					: getContentResolver().openInputStream(uri);
			Bitmap picture;
			try {
				picture = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
			Bitmap out = Bitmap.createScaledBitmap(picture, in.getIntExtra("outputX", 0), in.getIntExtra("outputY", 0), true);
			setResult(RESULT_OK, new Intent().putExtra("data", out));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
