/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key "userData"
 * in every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseUserModel extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "userData";

    public SharedPreferencesFirebaseUserModel(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
