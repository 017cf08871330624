/*
 * Declares the progress-flag contract for the four operations retrieve, remove, write and upload:
 * for each one, three no-argument setters that move it to required, running or done, and three
 * matching getters. The abstract base class in this package implements it.
 */
package com.jallemex.constructioncostmanager.utils;

interface SharedPreferencesFirebaseInterface {

    void setRetrieveRequired();
    boolean isRetrieveRequired();
    void setRetrieveRunning();
    boolean isRetrieveRunning();
    void setRetrieveDone();
    boolean isRetrieveDone();

    void setRemoveRequired();
    boolean isRemoveRequired();
    void setRemoveRunning();
    boolean isRemoveRunning();
    void setRemoveDone();
    boolean isRemoveDone();

    void setWriteRequired();
    boolean isWriteRequired();
    void setWriteRunning();
    boolean isWriteRunning();
    void setWriteDone();
    boolean isWriteDone();

    void setUploadRequired();
    boolean isUploadRequired();
    void setUploadRunning();
    boolean isUploadRunning();
    void setUploadDone();
    boolean isUploadDone();

}
