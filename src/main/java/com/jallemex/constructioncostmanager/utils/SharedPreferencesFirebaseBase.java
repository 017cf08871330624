/*
 * Records, for one object key, how far each of four operations (retrieve, remove, write and
 * upload) has progressed, as three booleans per operation: required, running and done. Each
 * boolean lives in its own private SharedPreferences file named after the operation and the state.
 * The entry inside that file is the key the subclass passes to the constructor, so every subclass
 * shares the twelve files and is kept apart only by its key. Each public no-argument setter writes
 * all three booleans of its operation, leaving exactly one true, while each getter reads a single
 * file. Nothing enforces the order required, running, done: any setter may run at any time and
 * overwrites the other two flags.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Abstract, so only subclasses that fix their own object key get created; all the behaviour is
 * here and the subclasses add nothing but the key.
 */
abstract class SharedPreferencesFirebaseBase implements SharedPreferencesFirebaseInterface {

    /**
     * These are the names of the twelve preference files, one per operation and state; each file
     * holds one boolean entry per object key, for example the entry "position" in the
     * retrieve-required file.
     */
    protected static  String            SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_REQUIRED    = "FIREBASE-RETRIEVE-DATA_required";
    protected static  String            SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_RUNNING     = "FIREBASE-RETRIEVE-DATA_running";
    protected static  String            SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_DONE        = "FIREBASE-RETRIEVE-DATA_done";
    protected static  String            SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_REQUIRED      = "FIREBASE-REMOVE-DATA_required";
    protected static  String            SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_RUNNING       = "FIREBASE-REMOVE-DATA_running";
    protected static  String            SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_DONE          = "FIREBASE-REMOVE-DATA_done";
    protected static  String            SHARED_PREF_NAME_FIREBASE_WRITE_DATA_REQUIRED       = "FIREBASE-WRITE-DATA_required";
    protected static  String            SHARED_PREF_NAME_FIREBASE_WRITE_DATA_RUNNING        = "FIREBASE-WRITE-DATA_running";
    protected static  String            SHARED_PREF_NAME_FIREBASE_WRITE_DATA_DONE           = "FIREBASE-WRITE-DATA_done";
    protected static  String            SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_REQUIRED      = "FIREBASE-UPLOAD-DATA_required";
    protected static  String            SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_RUNNING       = "FIREBASE-UPLOAD-DATA_running";
    protected static  String            SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_DONE          = "FIREBASE-UPLOAD-DATA_done";

    /**
     * Used to open the preference files on every read and write; no SharedPreferences instance is
     * kept between calls.
     */
    protected Context context;
    /**
     * Entry name inside every preference file; the constructor always replaces "base", so two
     * instances built with the same key read and write the same flags.
     */
    protected String sharedRefKeyFirebaseObject = "base";

    public SharedPreferencesFirebaseBase(Context context, final String sharedRefKeyFirebaseObject) {

        super();
        this.context = context;
        this.sharedRefKeyFirebaseObject = sharedRefKeyFirebaseObject;
    }

    /**
     * Marks a retrieve as pending, with required true and running and done false; the three writes
     * go to three different files, each with its own apply(), so they are separate commits rather
     * than one.
     */
    @Override
    public void setRetrieveRequired() {
        this.setRetrieveRequired(true);
        this.setRetrieveRunning(false);
        this.setRetrieveDone(false);
    }

    @Override
    public boolean isRetrieveRequired() {
        // Defaults to true, so a key that has never been written reports a retrieve as needed:
        // with empty preferences this returns true while isRetrieveRunning() and isRetrieveDone()
        // return false.
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_REQUIRED, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, true);
    }

    /**
     * Marks the retrieve as in progress by clearing required and done and setting running.
     */
    @Override
    public void setRetrieveRunning() {
        this.setRetrieveRequired(false);
        this.setRetrieveRunning(true);
        this.setRetrieveDone(false);
    }

    @Override
    public boolean isRetrieveRunning() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_RUNNING, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    /**
     * After this, isRetrieveRequired() reads the stored false instead of its default true, so no
     * retrieve is reported as needed until setRetrieveRequired() runs again.
     */
    @Override
    public void setRetrieveDone() {
        this.setRetrieveRequired(false);
        this.setRetrieveRunning(false);
        this.setRetrieveDone(true);
    }

    @Override
    public boolean isRetrieveDone() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_DONE, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    /**
     * These private overloads take the value and write one flag each, and the public no-argument
     * methods combine three of them. apply() updates the in-memory preferences at once and writes
     * to disk in the background, so a getter called right afterwards already sees the new value.
     */
    private void setRetrieveRequired(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_REQUIRED, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setRetrieveRunning(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_RUNNING, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setRetrieveDone(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_RETRIEVE_DATA_DONE, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    /**
     * Same three-flag pattern as retrieve, applied to the three remove files.
     */
    @Override
    public void setRemoveRequired() {
        this.setRemoveRequired(true);
        this.setRemoveRunning(false);
        this.setRemoveDone(false);
    }

    @Override
    public boolean isRemoveRequired() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_REQUIRED, context.MODE_PRIVATE);
        // Unlike retrieve, a missing entry reads false here, so a remove is reported as needed
        // only after setRemoveRequired() has stored true.
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);    // false ... !!!
    }

    @Override
    public void setRemoveRunning() {
        this.setRemoveRequired(false);
        this.setRemoveRunning(true);
        this.setRemoveDone(false);
    }

    @Override
    public boolean isRemoveRunning() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_RUNNING, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    /**
     * Leaves only the done flag set; isRemoveRequired() then stays false whether or not it was
     * ever written.
     */
    @Override
    public void setRemoveDone() {
        this.setRemoveRequired(false);
        this.setRemoveRunning(false);
        this.setRemoveDone(true);
    }

    @Override
    public boolean isRemoveDone() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_DONE, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    private void setRemoveRequired(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_REQUIRED, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setRemoveRunning(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_RUNNING, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setRemoveDone(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_REMOVE_DATA_DONE, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    /**
     * Write follows the same pattern as retrieve and remove, on its own three files.
     */
    @Override
    public void setWriteRequired() {
        this.setWriteRequired(true);
        this.setWriteRunning(false);
        this.setWriteDone(false);
    }

    @Override
    public boolean isWriteRequired() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_REQUIRED, context.MODE_PRIVATE);

        // A missing entry reads false, so no write is reported as pending until setWriteRequired()
        // stores true.
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    @Override
    public void setWriteRunning() {
        this.setWriteRequired(false);
        this.setWriteRunning(true);
        this.setWriteDone(false);
    }

    @Override
    public boolean isWriteRunning() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_RUNNING, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    @Override
    public void setWriteDone() {
        this.setWriteRequired(false);
        this.setWriteRunning(false);
        this.setWriteDone(true);
    }

    @Override
    public boolean isWriteDone() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_DONE, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    private void setWriteRequired(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_REQUIRED, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setWriteRunning(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_RUNNING, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setWriteDone(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_WRITE_DATA_DONE, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    /**
     * Upload follows the same pattern on its own three files.
     */
    @Override
    public void setUploadRequired() {
        this.setUploadRequired(true);
        this.setUploadRunning(false);
        this.setUploadDone(false);
    }

    @Override
    public boolean isUploadRequired() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_REQUIRED, context.MODE_PRIVATE);
        // Defaults to false, as with remove and write; of the four operations, only retrieve
        // starts out required when nothing is stored.
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    @Override
    public void setUploadRunning() {
        this.setUploadRequired(false);
        this.setUploadRunning(true);
        this.setUploadDone(false);
    }

    @Override
    public boolean isUploadRunning() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_RUNNING, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    @Override
    public void setUploadDone() {
        this.setUploadRequired(false);
        this.setUploadRunning(false);
        this.setUploadDone(true);
    }

    @Override
    public boolean isUploadDone() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_DONE, context.MODE_PRIVATE);
        return sp.getBoolean(this.sharedRefKeyFirebaseObject, false);
    }

    private void setUploadRequired(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_REQUIRED, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setUploadRunning(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_RUNNING, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

    private void setUploadDone(boolean val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_NAME_FIREBASE_UPLOAD_DATA_DONE, context.MODE_PRIVATE).edit();
        editor.putBoolean(this.sharedRefKeyFirebaseObject, val);
        editor.apply();
    }

}
