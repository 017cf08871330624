/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key
 * "settingsData" inside every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseSettingsModel extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "settingsData";

    public SharedPreferencesFirebaseSettingsModel(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
