/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key "property"
 * in every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseProperty extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "property";

    public SharedPreferencesFirebaseProperty(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
