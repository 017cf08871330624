/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key
 * "imagesForPosition" inside every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseImagesForPosition extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "imagesForPosition";

    public SharedPreferencesFirebaseImagesForPosition(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
