/*
 * Stores whether the camera and gallery permissions have been granted, as booleans in one private
 * preferences file whose keys are the Android manifest permission names. Camera status covers two
 * permissions and is written to both keys at once, while gallery status uses a single key. Every
 * read defaults to false, so nothing counts as granted until it has been stored.
 */
package com.jallemex.constructioncostmanager.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesPermission {

    private static String SHARED_PREF_NAME_PERMISSION                 = "permissionStatus";
    /**
     * These public arrays list the permission names that belong together. Index 0 and index 1 of
     * the camera array are the exact keys the camera methods below read and write, so reordering
     * or resizing the array changes which entries are used.
     */
    public  static String[] SHARED_PREF_KEY_PERMISSION_CAMERA        = new String[]{Manifest.permission.CAMERA,
                                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public  static String[] SHARED_PREF_KEY_PERMISSION_GALLERY      = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    private static String SHARED_PREF_KEY_CONTROL_BACK          = "BACK";

    private Context mContext = null;

    public SharedPreferencesPermission(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Writes both camera keys through one editor and one apply(), so they change together; passing
     * false clears both.
     */
    public void setCameraGranted(boolean val)
    {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED_PREF_NAME_PERMISSION, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_KEY_PERMISSION_CAMERA[0], val);
        editor.putBoolean(SHARED_PREF_KEY_PERMISSION_CAMERA[1], val);
        editor.apply();
    }

    public boolean isCameraGranted()
    {
        // A key that was never written reads false, so the result is true only when both camera
        // keys have been stored true.
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREF_NAME_PERMISSION, Context.MODE_PRIVATE);
        if (sp.getBoolean(SHARED_PREF_KEY_PERMISSION_CAMERA[0], false) &&
            sp.getBoolean(SHARED_PREF_KEY_PERMISSION_CAMERA[1], false)) return true;
        return false;
    }

    public void setGalleryGranted(boolean val)
    {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARED_PREF_NAME_PERMISSION, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_KEY_PERMISSION_GALLERY[0], val);
        editor.apply();
    }

    public boolean isGalleryGranted()
    {
        // A missing key reads false, so the gallery is reported granted only once its single key
        // has been stored true.
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREF_NAME_PERMISSION, Context.MODE_PRIVATE);
        if (sp.getBoolean(SHARED_PREF_KEY_PERMISSION_GALLERY[0], false)) return true;
        return false;
    }

}
