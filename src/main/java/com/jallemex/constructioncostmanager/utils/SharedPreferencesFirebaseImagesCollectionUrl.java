/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key
 * "imagesCollectionUrl" inside every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseImagesCollectionUrl extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "imagesCollectionUrl";

    public SharedPreferencesFirebaseImagesCollectionUrl(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
