package com.jallemex.constructioncostmanager.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesDialog;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseBank;

/**
 * Waits in the background until the database retrieve is done, then shows the test phase hint and
 * opens the property list.
 */
public class ShowHintTestPhaseDialogTask extends AsyncTask<Object, String, String> {

    private DashBoard activity;
    private SharedPreferencesFirebaseBank sharedPrefBank;
    private SharedPreferencesDialog sharedPrefDialog;

    public ShowHintTestPhaseDialogTask(DashBoard activity) {
        this.activity = activity;
        sharedPrefBank = new SharedPreferencesFirebaseBank(activity);
        sharedPrefDialog = new SharedPreferencesDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.d("ccm", this.getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
    }

    @Override
    protected String doInBackground(Object... params) {

        // check for finished database retrieve, re-check every 0.25 seconds
        while (!sharedPrefBank.isRetrieveDone()) {
            try {
                // cancel(true) interrupts this sleep. The exception is swallowed, so the
                // isCancelled check below is what ends the task, leaving the hint required.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCancelled()) return null;
        }

        // retrieve finished --> show test phase hint dialog (in onPostExecute, on the UI thread)
        sharedPrefDialog.setDialogHintTestPhaseRunning();

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Log.d("ccm", this.getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + values[0] + "<<");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        activity.showHintTestPhaseDialog();

        // stop job
        activity.setLockScreenUntilSync(false, "");

        // open property list
        activity.callPropertyFragment();

        Log.d("ccm", this.getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());
    }
}
