/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key
 * "positionForBank" inside every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebasePositionForBank extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "positionForBank";

    public SharedPreferencesFirebasePositionForBank(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
