/*
 * Runs one photo flow at a time, picking from the gallery or capturing with the camera, then
 * cropping to a square, saving a JPEG and sending a JSON result to a native callback id. The
 * static _inst holds the single active request. selectPhoto or takePhoto create it, and the host
 * activity must forward its onActivityResult and onRequestPermissionResult calls here. Control
 * moves from pick (20001) or capture (20002) to crop (20003) to save, and each cancel or failure
 * reports success false; onResult then clears _inst. A request made while another is active is
 * only logged, and its callback is never called.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.json.JSONObject;

public class Photo {
    /**
     * Crop sizes are passed to the crop activity as outputX and outputY; _callback is the native
     * callback id used for the single result.
     */
    private int _cropWidth, _cropHeight, _callback;
    private String _outFilePath;
    /**
     * Set only on the camera path; removed once the crop result arrives.
     */
    private File _tempTakePhotoFile;
    private static Photo _inst;

    /**
     * Returns true whenever an active flow owns the request code, even on failure, so the caller
     * knows the result was consumed; other codes return false for the host to handle.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean res = false;

        if (_inst != null) {
            switch (requestCode) {
                case 20001:
                    if (resultCode == Activity.RESULT_OK) {
                        res = true;
                        _inst.onStartCropPhotoFromIntent(data);
                    } else {
                        onResult(false);
                        res = true;
                    }
                    break;

                case 20002:
                    if (resultCode == Activity.RESULT_OK) {
                        res = true;
                        _inst.onStartCropPhotoFromTakePhotoFile();
                    } else {
                        onResult(false);
                        res = true;
                    }
                    break;

                case 20003:
                    if (resultCode == Activity.RESULT_OK && _inst.onResultCropPhoto(data)) {
                        res = true;
                        onResult(true);
                    } else {
                        onResult(false);
                        res = true;
                    }
                    break;

                default:
                    break;
            }
        }

        return res;
    }

    /**
     * Code 101 matches the requestPermissions call in onStartTakePhoto; a grant restarts that
     * method, which now passes the check, while a denial or empty result reports failure without a
     * denied_permission field.
     */
    public static boolean onRequestPermissionResult(int requestCode, final String permissions[], int[] grantResults) {
        boolean res = false;

        if( requestCode == 101 && _inst != null ) {
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                res = true;
                _inst.onStartTakePhoto();
            }
            else {
                onResult(false);
            }
        }

        return res;
    }

    public static void selectPhoto(String outFilePath, int cropWidth, int cropHeight, int callback) {
        if (_inst != null) {
            Log.e("libpatisdk", "[PATI] prev photo instance exists");
        } else {
            _inst = new Photo(outFilePath, cropWidth, cropHeight, callback);

            // Opens a picker over external-storage images; the chosen URI comes back as the intent
            // data read by onStartCropPhotoFromIntent.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("vnd.android.cursor.dir/image");
            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Pati.getInstance().getActivity().startActivityForResult(i, 20001);
        }
    }

    public static void takePhoto(String outFilePath, int cropWidth, int cropHeight, int callback) {
        if (_inst != null) {
            Log.e("libpatisdk", "[PATI] prev photo instance exists");
        } else {
            _inst = new Photo(outFilePath, cropWidth, cropHeight, callback);
            _inst.onStartTakePhoto();
        }
    }

    /**
     * Both overloads report first and then clear _inst, so they need an active instance and end
     * the flow.
     */
    private static void onResult(boolean success) {
        _inst.callNativeCallback(success, null);
        _inst = null;
    }

    private static void onResult(boolean success, String permission ) {
        _inst.callNativeCallback(success, permission);
        _inst = null;
    }

    private Photo(String outFilePath, int cropWidth, int cropHeight, int callback) {
        _outFilePath = outFilePath;
        _cropWidth = cropWidth;
        _cropHeight = cropHeight;
        _callback = callback;
    }

    private void onStartTakePhoto() {
        // The storage permission check applies only from API 16 onward; on older versions the
        // capture starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            Activity activity = Pati.getInstance().getActivity();

            if( !Utility.isPermissionGranted(activity, permission) ) {
                // If a rationale should be shown, the flow fails at once and names the permission
                // so the native side can explain it; otherwise it asks and resumes in
                // onRequestPermissionResult.
                if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ) {
                    onResult(false, permission);
                    return;
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, 101);
                    return;
                }
            }
        }

        // A random suffix from 0 to Integer.MAX_VALUE - 1 gives each capture its own file name in
        // the external storage root, for example PatiFriendsTakeProfile12345.jpg.
        int randomNumber = new Random().nextInt(Integer.MAX_VALUE);
        _tempTakePhotoFile = new File(
                String.format("%s/PatiFriendsTakeProfile%d.jpg", Environment.getExternalStorageDirectory(), randomNumber));

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image into this file, and the crop step later reads it from
        // there.
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_tempTakePhotoFile));
        Pati.getInstance().getActivity().startActivityForResult(i, 20002);
    }

    private void onStartCropPhotoFromTakePhotoFile() {
        onStartCropPhoto(Uri.fromFile(_tempTakePhotoFile));
    }

    private void onStartCropPhotoFromIntent(Intent data) {
        onStartCropPhoto(data.getData());
    }

    private void onStartCropPhoto(Uri uri) {
        Intent i = new Intent(Pati.getInstance().getContext(), CropImage.class);
        i.putExtra("image-uri", uri.toString());
        i.putExtra("outputX", _cropWidth);
        i.putExtra("outputY", _cropHeight);
        // A 1:1 aspect forces a square selection, and return-data asks for the cropped bitmap in
        // the result extras, where onResultCropPhoto reads it.
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("scale", true);
        i.putExtra("return-data", true);
        Pati.getInstance().getActivity().startActivityForResult(i, 20003);
    }
    private boolean onResultCropPhoto(Intent data) {
        // The camera's temp file is removed before saving, whatever the save's outcome.
        if (_tempTakePhotoFile != null && _tempTakePhotoFile.exists()) {
            _tempTakePhotoFile.delete();
        }

        boolean result = false;
        try {
            // Missing extras, a null bitmap or a write error all land in the catch, which removes
            // any partly written output file.
            Bitmap photo = data.getExtras().getParcelable("data");

            try (FileOutputStream filestream = new FileOutputStream(_outFilePath)) {
                // Saved as JPEG at quality 70, overwriting any file already at _outFilePath.
                photo.compress(Bitmap.CompressFormat.JPEG, 70, filestream);
            }

            result = true;
        } catch (Exception e) {
            result = false;
            new File(_outFilePath).delete();
            Log.e("libpatisdk", "[PATI] saving crop photo result failed : " + e.getMessage());
        }

        return result;
    }

    private void callNativeCallback(boolean success, String permission) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("success", success);
            // The field is added only for a non-empty name, e.g.
            // {"success":false,"denied_permission":"android.permission.READ_EXTERNAL_STORAGE"}; a
            // normal result is just {"success":true}.
            if( permission!=null && !permission.isEmpty() ) {
                ret.put("denied_permission", permission);
            }
            NativeSupport.CallNativeTS(_callback, ret.toString());
        } catch (Exception e) {
            Log.e("libpatisdk", "[PATI] make native callback result fail : " + e.getMessage());
            // If the JSON cannot be built, the callback still fires with an empty object.
            NativeSupport.CallNativeTS(_callback, "{}");
        }

        // The callback id is released after this one call, so it cannot be reported to again.
        NativeSupport.UnregisterNativeCallbackTS(_callback);
    }
}
