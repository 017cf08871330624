// Small working replacement for the com.imagepicker library (not served by any registry): starts the camera or gallery and hands the picked image over as a file.
package com.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePickUtils implements LifeCycleCallBackManager {

    public interface OnFileChoose {
        void onFileChoose(String filePath, int requestCode);
    }

    private static final String TAG = "FilePickUtils";
    private final Activity activity;
    private final OnFileChoose onFileChoose;
    private int cameraRequestCode = -1;
    private int galleryRequestCode = -1;
    private File cameraFile;

    public FilePickUtils(Activity activity, OnFileChoose onFileChoose) {
        this.activity = activity;
        this.onFileChoose = onFileChoose;
    }

    public LifeCycleCallBackManager getCallBackManager() {
        return this;
    }

    /** The two flags (crop, fixed ratio) are accepted and ignored: no cropping is offered. */
    public void requestImageCamera(int requestCode, boolean allowCrop, boolean isFixedRatio) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            Log.e(TAG, "No external files dir for the camera image");
            return;
        }
        dir.mkdirs();
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        cameraRequestCode = requestCode;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The app's FileProvider (authority = package name) shares its external files dir.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName(), cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public void requestImageGallery(int requestCode, boolean allowCrop, boolean isFixedRatio) {
        galleryRequestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        try {
            if (requestCode == cameraRequestCode && cameraFile != null) {
                Bitmap thumbnail = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
                if (!cameraFile.exists() || cameraFile.length() == 0) {
                    if (thumbnail == null) {
                        Log.e(TAG, "The camera returned no image");
                        return;
                    }
                    try (OutputStream out = new FileOutputStream(cameraFile)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                }
                onFileChoose.onFileChoose(cameraFile.getAbsolutePath(), requestCode);
            } else if (requestCode == galleryRequestCode && data != null && data.getData() != null) {
                File file = new File(activity.getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
                copy(data.getData(), file);
                onFileChoose.onFileChoose(file.getAbsolutePath(), requestCode);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read the picked image", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The app asks for the permissions itself before it calls requestImage*.
    }

    private void copy(Uri uri, File file) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("No content at " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }
}
