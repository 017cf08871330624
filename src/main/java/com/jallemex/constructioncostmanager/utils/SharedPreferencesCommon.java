/*
 * Stores app-wide state in private SharedPreferences: the last back-navigation sender goes in
 * "CONTROL-STATE", and "Synchronize" holds the database modified and synchronized flags with their
 * timestamps and when the sync upgrade hint was dismissed. Each call opens the preference file
 * through the held Context and writes with apply(), so writes reach disk asynchronously and the
 * object caches no values. setDatabaseModified and setDatabaseSynchronized each set one of the two
 * flags true and the other false.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesCommon {
    private static String SHARED_PREF_NAME_CONTROL = "CONTROL-STATE";
    private static String SHARED_PREF_KEY_CONTROL_BACK = "BACK";

    private Context context;

    private final long secondsInMilli = 1000;
    private final long minutesInMilli = secondsInMilli * 60;
    private final long hoursInMilli = minutesInMilli * 60;
    /**
     * Equals 86,400,000 ms and turns the elapsed time between modification and sync into whole
     * days.
     */
    private final long daysInMilli = hoursInMilli * 24;

    public SharedPreferencesCommon(Context context) {
        this.context = context;
    }

    public void setBackState(String sender) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_CONTROL, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(SHARED_PREF_KEY_CONTROL_BACK, sender);
        edit.apply();
    }

    public String getBackState() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_CONTROL, Context.MODE_PRIVATE);
        // Returns "0" when no sender has been stored yet.
        return sharedPreferences.getString(SHARED_PREF_KEY_CONTROL_BACK, "0");
    }

    public void setDatabaseModified() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("DatabaseModified", true);
        edit.putBoolean("Synchronized", false);
        // Stores the current time in milliseconds as read from DateHelper.getDateCurrent().
        edit.putLong("DatabaseTime", DateHelper.getDateCurrent().getTime());
        edit.apply();
    }

    public boolean isDatabaseModified() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("DatabaseModified", false);
    }

    public long getDatabaseModifiedTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("DatabaseTime", 0);
    }

    public void setDatabaseSynchronized() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("Synchronized", true);
        edit.putBoolean("DatabaseModified", false);
        edit.putLong("SynchronizedTime", DateHelper.getDateCurrent().getTime());
        edit.apply();
    }

    public boolean isDatabaseSynchronized() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("Synchronized", false);
    }

    public long getDatabaseSynchronizedTime() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("SynchronizedTime", 0);
    }

    private long getDatabaseTimeElapsedMilliSec() {
        // Unset timestamps read as 0, so before any sync this returns the full modification
        // timestamp. If the sync happened after the last change, the result is negative.
        return getDatabaseModifiedTime() - getDatabaseSynchronizedTime();
    }

    public long getDatabaseTimeElapsedDays() {
        // Long division truncates toward zero: 10 days and 23 hours gives 10, and -1.5 days gives
        // -1.
        return getDatabaseTimeElapsedMilliSec() / daysInMilli;
    }

    /**
     * Stores when "not now" was clicked on the sync upgrade hint and after how many weeks it should show again
     */
    public void setDatabaseHintNotNowClicked(long notNowClickedTimeStamp, int showAgain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("notNowClickedTimeStamp", notNowClickedTimeStamp);
        // The dismissal time and the interval in weeks are written in one edit, so they are always
        // stored together.
        edit.putInt("showSyncUpgradeHintAgainInWeeks", showAgain);
        edit.apply();
    }

    public long getDatabaseHintNotNowClickTimeStamp() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        return sharedPreferences.getLong("notNowClickedTimeStamp", 0);
    }

    public int getDatabaseSyncUpgradeHintAgainInWeeks() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
        // Returns 0 when the hint was never dismissed.
        return sharedPreferences.getInt("showSyncUpgradeHintAgainInWeeks", 0);
    }
}
