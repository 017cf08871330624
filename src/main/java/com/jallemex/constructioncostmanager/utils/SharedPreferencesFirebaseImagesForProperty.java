/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key
 * "imagesForProperty" inside every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseImagesForProperty extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "imagesForProperty";

    public SharedPreferencesFirebaseImagesForProperty(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
