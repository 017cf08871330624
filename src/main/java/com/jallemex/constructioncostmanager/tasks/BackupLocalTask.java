package com.jallemex.constructioncostmanager.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.helper.backup.BackupHelper;
import com.jallemex.constructioncostmanager.utils.CommunicationHelper;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesBackupLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

/**
 * Writes a JSON backup through BackupHelper, waits until the shared-preference flag reports the
 * backup done, then offers to share the file.
 */
public class BackupLocalTask extends AsyncTask<Object, String, String> {

    private static final String RETRIEVE_STEPS_CNT_MAX = "7";

    private SettingsActivity mActivity;
    private SharedPreferencesBackupLocal mSharedPrefBackup;
    private File mFile;
    private OutputStream mOutStream;
    private BackupHelper mBackupHelper;

    public BackupLocalTask(SettingsActivity activity) {
        mActivity = activity;
        mSharedPrefBackup = new SharedPreferencesBackupLocal(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This runs on the UI thread before doInBackground, so mFile, mOutStream and mBackupHelper
        // are set before createBackup uses them. An IOException cancels the task before any
        // background work runs.
        openBackupStream();
        Log.d("ccm", getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
    }

    @Override
    protected String doInBackground(Object... objects) {
        publishProgress("Backup is running! Please wait.");
        createBackup();
        // Polls every 250 ms until the done flag set in createBackup's finally block is true. An
        // interrupt is swallowed and the loop goes on; only cancellation ends it early.
        while (!mSharedPrefBackup.isRetrieveDone()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                break;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        Log.d("ccm", getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + progress[0] + "<<");
        mActivity.setLockScreenUntilSync(true, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The stream is closed before the dialog offers to share mFile, so the shared file is
        // complete.
        closeBackupStream();
        mActivity.setLockScreenUntilSync(false, "");

        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());

        // Here you are done with the task
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(mActivity);
        b.setTitle(R.string.dialog_backup_title_finished);
        b.setMessage(R.string.dialog_backup_message_finished);

        // positive button OK opens a chooser to share the backup file
        b.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dialog, which) -> {

            CommunicationHelper commHelper = new CommunicationHelper();
            Intent intent = commHelper.onShareJsonFileClick(mActivity, mFile.getName(), mFile);
            mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.dialog_backup_title_create_chooser)));
        });

        // negative button Cancel only closes the dialog
        b.setNegativeButton(mActivity.getResources().getString(R.string.mdtp_cancel), (dialog, which) -> {

        });

        // A dialog is not attached to an activity whose window is being torn down.
        if (!mActivity.isFinishing()) {
            b.show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A failed backup closes what it opened and unlocks the screen, without the finished
        // dialog or the offer to share the file.
        if (mOutStream != null) {
            closeBackupStream();
        }
        mActivity.setLockScreenUntilSync(false, "");
    }

    private void openBackupStream() {

        try {

            File downloadsDir = null;
            // From API 29 the app-specific external Downloads folder is used; below that, the
            // shared Downloads folder on external storage is used.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                downloadsDir = mActivity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            } else {
                downloadsDir = new File( Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            }

            // A mkdirs failure is only logged. The FileOutputStream below then throws, and the
            // catch handles it.
            if (!downloadsDir.exists()) {
                boolean isParentDirectoryCreated = downloadsDir.mkdirs();
                if (isParentDirectoryCreated) {
                    Log.d("ccm", "Successfully created the parent dir:" + downloadsDir.getName());
                } else {
                    Log.d("ccm", "Failed to create the parent dir:" + downloadsDir.getName());
                }
            }

            // The file name is fixed, and FileOutputStream truncates it, so each backup replaces
            // the previous one.
            mFile = new File(downloadsDir, "ccm_backup.json");
            mOutStream = new FileOutputStream(mFile);
            mBackupHelper = new BackupHelper(mOutStream);
        } catch (IOException e) {
            Log.e("ccm", getClass().getName() + ">> (1568016715) Exception: File write failed: " + e.toString());
            Crashlytics.logException(e);
            cancel(true);
        }
    }

    private void closeBackupStream() {
        try {
            mOutStream.close();
        } catch (IOException e) {
            Log.e("ccm", getClass().getName() + ">> (1568016877) Exception: File closing failed: "
                    + e.toString());
        }
    }

    private void createBackup() {

        // The running flag is set before writing. The finally block sets done on success, IO or
        // JSON failure, and unchecked exceptions alike, so the wait loop in doInBackground always
        // sees it. An IO or JSON failure cancels the task, so onCancelled runs instead of
        // onPostExecute.
        mSharedPrefBackup.setRetrieveRunning();

        try {

            mBackupHelper.writeBackup();
        } catch (IOException e) {
            Log.e("ccm", getClass().getName() + ">> (1568012128) Exception: in backup IO handling: "
                    + e.toString());
            cancel(true);
        } catch (JSONException e) {
            Log.e("ccm", getClass().getName() + ">> (1568012140) Exception: in backup JSON handling: "
                    + e.toString());
            cancel(true);
        } finally {
            mSharedPrefBackup.setRetrieveDone();
        }
    }
}
