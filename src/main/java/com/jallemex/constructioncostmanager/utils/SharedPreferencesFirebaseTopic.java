/*
 * Binds the shared retrieve, remove, write and upload progress flags to the entry key "topic" in
 * every flag file.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseTopic extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "topic";

    public SharedPreferencesFirebaseTopic(Context context) {

        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
