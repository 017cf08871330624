/*
 * Tracks the test phase hint through three states, required, running and done. Each state is a
 * boolean under the same key, kept in its own private preference file. The three public setters
 * each write all three flags so that exactly one is true. Before anything is written, the getters'
 * defaults make the state read as required.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesDialog {

    private static String SHARED_PREF_NAME_DIALOG_REQUIRED = "DIALOG_required";
    private static String SHARED_PREF_NAME_DIALOG_RUNNING = "DIALOG_running";
    private static String SHARED_PREF_NAME_DIALOG_DONE = "DIALOG_done";

    private static String SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE = "hintTestPhase";

    private Context context;

    public SharedPreferencesDialog(Context context) {
        this.context = context;
    }

    /**
     * State of the test phase hint: required, running or done. Exactly one of the three flags is set.
     */
    public void setDialogHintTestPhaseActive() {
        // Writing all three flags moves the state to required even when it was running or done
        // before.
        setDialogRequiredHintTestPhase(true);
        setDialogRunningHintTestPhase(false);
        setDialogRetrieveDoneHintTestPhase(false);
    }

    public void setDialogHintTestPhaseRunning() {
        setDialogRequiredHintTestPhase(false);
        setDialogRunningHintTestPhase(true);
        setDialogRetrieveDoneHintTestPhase(false);
    }

    public void setDialogHintTestPhaseDone() {
        setDialogRequiredHintTestPhase(false);
        setDialogRunningHintTestPhase(false);
        setDialogRetrieveDoneHintTestPhase(true);
    }

    protected void setDialogRequiredHintTestPhase(boolean required) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_REQUIRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, required);
        // apply() writes asynchronously, and each flag lives in its own file, so one state change
        // makes three separate commits.
        edit.apply();
    }

    public Boolean getDialogRequiredHintTestPhase() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_REQUIRED, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reports the hint as required.
        return sharedPreferences.getBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, true);
    }

    protected void setDialogRunningHintTestPhase(boolean running) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_RUNNING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, running);
        edit.apply();
    }

    public Boolean getDialogRunningHintTestPhase() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_RUNNING, Context.MODE_PRIVATE);
        // Defaults to false, like the done flag, which matches the required-by-default state.
        return sharedPreferences.getBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, false);
    }

    protected void setDialogRetrieveDoneHintTestPhase(boolean done) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_DONE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, done);
        edit.apply();
    }

    public Boolean getDialogRetrieveDoneHintTestPhase() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_DIALOG_DONE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SHARED_PREF_KEY_DIALOG_HINT_TEST_PHASE, false);
    }
}
