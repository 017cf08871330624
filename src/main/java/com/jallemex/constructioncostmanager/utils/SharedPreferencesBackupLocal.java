/*
 * Reuses SharedPreferencesFirebaseBase storage by passing it the key "backup_local" together with
 * the context.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

public class SharedPreferencesBackupLocal extends SharedPreferencesFirebaseBase {
    private static String SHARED_PREF_KEY_BACKUP_OBJECT = "backup_local";

    public SharedPreferencesBackupLocal(Context context) {
        super(context, SHARED_PREF_KEY_BACKUP_OBJECT);
    }
}
