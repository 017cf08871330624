/*
 * Reuses SharedPreferencesFirebaseBase storage by passing it the object key "bank" together with
 * the context.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesFirebaseBank extends SharedPreferencesFirebaseBase {
    private static String SHARED_PREF_KEY_FIREBASE_OBJECT = "bank";

    public SharedPreferencesFirebaseBank(Context context) {
        super(context, SHARED_PREF_KEY_FIREBASE_OBJECT);
    }
}
