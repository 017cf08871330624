package com.jallemex.constructioncostmanager.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseUserModel;

/**
 * Loads the user's data on a background thread while the dashboard is locked, then unlocks it and
 * opens the property fragment. doInBackground calls activity.initData and waits for the
 * shared-preference retrieve flag; each progress message relocks the screen with its text.
 */
public class InitDataTask extends AsyncTask<Object, String, String> {

    private DashBoard activity;
    private SharedPreferencesFirebaseUserModel sharedPrefUserModel;
    private DatabaseReference mDatabase;
    private String firebaseUid;

    public InitDataTask(DashBoard activity, DatabaseReference mDatabase, String firebaseUid) {
        this.activity = activity;
        this.sharedPrefUserModel = new SharedPreferencesFirebaseUserModel(activity);
        this.mDatabase = mDatabase;
        this.firebaseUid = firebaseUid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("ccm", getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
    }

    @Override
    protected String doInBackground(Object... objects) {
        publishProgress("Retrieve data...");
        activity.initData(mDatabase, firebaseUid);
        // Polls every 250 ms until retrieval is marked done; an interrupt is only logged and the
        // loop goes on, while cancellation ends the wait early.
        while (!sharedPrefUserModel.isRetrieveDone()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                break;
            }
        }
        publishProgress("Retrieve data done");
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        Log.d("ccm", getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + progress[0] + "<<");
        // Runs on the UI thread for each publishProgress, so the lock overlay shows the latest
        // message.
        activity.setLockScreenUntilSync(true, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        activity.setLockScreenUntilSync(false, "");
        // Reached only when the task was not cancelled, since AsyncTask skips onPostExecute for
        // cancelled tasks.
        activity.callPropertyFragment();
        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());
    }
}
