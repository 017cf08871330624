/*
 * Runs the restore as an AsyncTask whose callbacks split the work: onPreExecute marks clear and
 * write as required in SharedPreferencesRestoreLocal and opens the backup stream on the UI thread,
 * doInBackground checks the backup version and then clears and rewrites the database through
 * RestoreHelper, and onPostExecute or onCancelled closes the stream, unlocks the screen and shows
 * a dialog. The cancel reason field carries the kind of failure from whichever step cancels over
 * to onCancelled. The version check and the full read share the one stream opened in onPreExecute,
 * both going through the same RestoreHelper.
 */
package com.jallemex.constructioncostmanager.tasks;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.configuration.Common;
import com.jallemex.constructioncostmanager.helper.backup.RestoreHelper;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesRestoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Restores the database from the backup JSON in Downloads. It clears the stored data first, then
 * writes the backup. A missing, unreadable, incompatible or malformed file cancels the task, so
 * onCancelled shows the error instead of onPostExecute showing success.
 */
public class RestoreLocalTask extends AsyncTask<Object, String, String> {

    private static final String RETRIEVE_STEPS_CNT_MAX = "7";
    private static final String CANCEL_REASON_FILE_NOT_FOUND = "file_not_found";
    private static final String CANCEL_REASON_NOT_COMPATIBLE = "not_compatible";
    private SettingsActivity mActivity;
    private SharedPreferencesRestoreLocal mSharedPrefRestore;
    private RestoreHelper mRestoreHelper;
    /**
     * Only ever set to one of the two CANCEL_REASON constants. If it is still null when
     * onCancelled runs, no dialog is shown and the screen is only unlocked.
     */
    private String mCancelReason;
    /**
     * Kept after openRestoreStream so onCancelled can put the file's name into the not-found
     * message.
     */
    private File mFile;
    /**
     * Opened in onPreExecute and stays null when the file is missing; both onPostExecute and
     * onCancelled close it.
     */
    private InputStream mInStream;

    public RestoreLocalTask(SettingsActivity activity) {
        mActivity = activity;
        mSharedPrefRestore = new SharedPreferencesRestoreLocal(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // always start with a clear db for the moment
        mSharedPrefRestore.setRemoveRequired();
        // Marking both flags here is what lets doInBackground run both the clear and the write
        // step.
        mSharedPrefRestore.setWriteRequired();

        // If the file is missing or cannot be read, this cancels the task before any background
        // work runs. mRestoreHelper then stays null.
        openRestoreStream();
        Log.d("ccm", this.getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
    }

    @Override
    protected String doInBackground(Object... params) {

        // The message reaches onProgressUpdate on the UI thread, which locks the screen with it
        // while the restore runs.
        publishProgress("Restore is running! Please wait.");

        // check for compatible backup versions
        if (!checkForCompatibleVersion()) {
            // cancel task
            setCancelReason(CANCEL_REASON_NOT_COMPATIBLE);
            // Cancelling here, before the clear, leaves the existing database untouched when the
            // backup version does not match; the isCancelled checks below then skip both steps.
            this.cancel(true);
        }

        // clear database before write if necessary
        if (mSharedPrefRestore.isRemoveRequired() && !isCancelled()) {
            // Runs before restoreDb, so the backup is written into an emptied database; a later
            // failure in restoreDb therefore finds the old data already removed.
            clearDb();
        }

        if (mSharedPrefRestore.isWriteRequired() && !isCancelled()) {
            // If the JSON fails part way, restoreDb cancels the task, so onCancelled reports an
            // incompatible file instead of onPostExecute reporting success.
            restoreDb();
        }

        // The result is unused; success or failure is signalled only through cancellation.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        Log.d("ccm", this.getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + values[0] + "<<");

        // values[0] is the single message that publishProgress sends; it is shown on the lock
        // screen.
        mActivity.setLockScreenUntilSync(true, values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // AsyncTask calls this only when the task was not cancelled, which in this class means the
        // stream was opened, so mInStream is non-null for the close below.
        super.onPostExecute(result);

        // close input stream
        closeRestoreStream();

        // stop job
        mActivity.setLockScreenUntilSync(false, "");

        Log.d("ccm", this.getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());

        // show dialog to inform the user that restore has been finished
        final AlertDialog.Builder dialogRestore = new AlertDialog.Builder(mActivity);
        dialogRestore.setTitle(mActivity.getResources().getString(R.string.dialog_restore_title_success));
        dialogRestore.setMessage(mActivity.getResources().getString(R.string.dialog_restore_message_success));
        dialogRestore.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dlgInterface, i) -> {
        });
        // Showing a dialog on a finishing activity would fail for want of a valid window, so it is
        // skipped then.
        if (!mActivity.isFinishing()) {
            dialogRestore.show();
        }

        // update shown tax rate
        mActivity.setTaxRateInView();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // The reference comparison matches because setCancelReason is only given these constants.
        // Example: a missing file sets FILE_NOT_FOUND in onPreExecute, so this branch names the
        // Downloads folder plus mFile's name.
        if (getCancelReason() == CANCEL_REASON_FILE_NOT_FOUND) {
            Log.i("ccm", this.getClass().getName() + ">> task canceled because file not found at expected location.");

            // show dialog to inform the user that task will be canceled
            final AlertDialog.Builder dialogErrorFileNotFound = new AlertDialog.Builder(mActivity);
            dialogErrorFileNotFound.setTitle(mActivity.getResources().getString(R.string.dialog_restore_title_error_file_not_found));
            dialogErrorFileNotFound.setMessage(mActivity.getResources().getString(R.string.dialog_restore_message_error_file_not_found_part_1) + mActivity.getResources().getString(R.string.dialog_restore_message_error_file_not_found_part_2) + Environment.DIRECTORY_DOWNLOADS + "/" + mFile.getName());
            dialogErrorFileNotFound.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dlgInterface, i) -> {
            });
            if (!mActivity.isFinishing()) {
                dialogErrorFileNotFound.show();
            }
        } else if (getCancelReason() == CANCEL_REASON_NOT_COMPATIBLE) {
            // backup file is not compatible with this app version / code state --> notify user

            Log.i("ccm", this.getClass().getName() + ">> backup file is not compatible with the current app version.");

            final AlertDialog.Builder dialogErrorFileNotCompatible = new AlertDialog.Builder(mActivity);
            dialogErrorFileNotCompatible.setTitle(mActivity.getResources().getString(R.string.dialog_restore_title_error_file_not_compatible));
            File myDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            // The version appended is the same literal that checkForCompatibleVersion accepts
            // directly.
            dialogErrorFileNotCompatible.setMessage(mActivity.getResources().getString(R.string.dialog_restore_message_error_file_not_compatible_part_1) + mActivity.getResources().getString(R.string.dialog_restore_message_error_file_not_compatible_part_2) + "1.1.10");
            dialogErrorFileNotCompatible.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dlgInterface, i) -> {
            });
            if (!mActivity.isFinishing()) {
                dialogErrorFileNotCompatible.show();
            }
        }
        // close input stream if it was opened
        if (mInStream != null) {
            // mInStream is null when the file was missing, since the stream is only opened after
            // the exists check.
            closeRestoreStream();
        }

        // unlock screen
        mActivity.setLockScreenUntilSync(false, "");

        Log.d("ccm", "" + this.getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());
    }

    private void setCancelReason(String reason) {
        mCancelReason = reason;
    }

    private String getCancelReason() {
        return this.mCancelReason;
    }

    /**
     * Looks for the fixed file ccm_backup.json in the Downloads directory BackupLocalTask writes it
     * to.
     */
    private void openRestoreStream() {
        try {
            // From API 29 the app-specific Downloads folder is used; below it, the shared
            // Downloads folder on external storage.
            File myDir = android.os.Build.VERSION.SDK_INT >= 29 ? mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            mFile = new File(myDir, "ccm_backup.json");
            // mFile is assigned before this check, so its name is available to onCancelled on both
            // failure paths.
            if (mFile.exists() == false) {
                Log.i("ccm", this.getClass().getName() + ">> (1568280435) backup file was not able to be found for restore.");
                // cancel task
                setCancelReason(CANCEL_REASON_FILE_NOT_FOUND);
                this.cancel(true);
            } else {
                // open stream and restore helper
                mInStream = new FileInputStream(mFile);
                // The helper keeps this stream, so the version check and the full read both go
                // through it.
                mRestoreHelper = new RestoreHelper(mActivity.getApplicationContext(), mInStream);
            }
        } catch (IOException ioe) {
            // An IOException here, from the FileInputStream failing to open, is reported to the
            // user like a missing file.
            Log.e("ccm", this.getClass().getName() + ">> (1568271944) Exception: File read failed: " + ioe.toString());
            // cancel task
            setCancelReason(CANCEL_REASON_FILE_NOT_FOUND);
            this.cancel(true);
        }
    }

    /**
     * Example: a backup with version "1.1.10" passes at once; any other version passes only if it
     * equals an entry of Common.BACKUP_COMPATIBLE_VERSIONS; anything else returns false and
     * doInBackground cancels.
     */
    private boolean checkForCompatibleVersion() {
        boolean isCompatibleVersion = false;
        String versionName;
        try {
            versionName = mRestoreHelper.readBackupVersionName();
            isCompatibleVersion = "1.1.10".equals(versionName);

            // check against backup compatible versions
            for (int i = 0; i < Common.BACKUP_COMPATIBLE_VERSIONS.size(); i++) {
                if (Common.BACKUP_COMPATIBLE_VERSIONS.get(i).equals(versionName)) {
                    isCompatibleVersion = true;
                }
            }
        } catch (JSONException je) {
            Log.e("ccm", this.getClass().getName() + ">>Exception: in restore JSON handling: " + je.toString());
            // cancel task
            this.cancel(true);
        }

        // Stays false after a JSON failure, so doInBackground sets the not-compatible reason even
        // though no reason is set in the catch.
        return isCompatibleVersion;
    }

    private void closeRestoreStream() {
        try {
            // Reached only with a non-null mInStream: from onPostExecute after a successful open,
            // and from onCancelled after its null check.
            mInStream.close();
        } catch (IOException ioe) {
            Log.e("ccm", this.getClass().getName() + ">> (1568271932) Exception: File closing failed: " + ioe.toString());
        }
    }

    private void clearDb() {
        mSharedPrefRestore.setRemoveRunning();
        mRestoreHelper.clearDatabase();
        mSharedPrefRestore.setRemoveDone();
    }

    private void restoreDb() {
        mSharedPrefRestore.setWriteRunning();
        try {
            mRestoreHelper.readBackup();
        } catch (JSONException e) {
            Log.e("ccm", this.getClass().getName() + ">> (1568271916) Exception: in backup JSON handling: " + e.toString());
            // reported like an incompatible file, as the version check reports its JSON failures
            setCancelReason(CANCEL_REASON_NOT_COMPATIBLE);
            this.cancel(true);
        } finally {
            // Runs on success and on a JSON failure alike, so the write flag ends as done either
            // way.
            mSharedPrefRestore.setWriteDone();
        }
    }
}
