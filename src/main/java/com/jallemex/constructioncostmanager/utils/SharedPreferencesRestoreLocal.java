/*
 * Reuses the four-operation progress flags for the entry key "restore_local", keeping local
 * restore state in the same files as the object flags.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesRestoreLocal extends SharedPreferencesFirebaseBase {

    private static String SHARED_PREF_KEY_BACKUP_OBJECT = "restore_local";

    public SharedPreferencesRestoreLocal(Context context) {

        super(context, SHARED_PREF_KEY_BACKUP_OBJECT);
    }
}
