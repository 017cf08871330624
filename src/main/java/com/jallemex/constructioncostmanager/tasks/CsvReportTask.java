/*
 * Builds a CSV report on a background thread for the PdfFolder screen. onPreExecute keeps the
 * screen on. doInBackground makes a file in the app's temp working directory and empties it. It
 * then hands the file's canonical path to CsvReport.createCsv, keeps the boolean result in
 * mCreateCsv and deletes the file. onPostExecute then runs on the UI thread, reads mCreateCsv to
 * pick the success or failure dialog, reloads the activity's file names and clears the
 * keep-screen-on flag.
 */
package com.jallemex.constructioncostmanager.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.CombinedChart;
import com.jallemex.constructioncostmanager.Activity.PdfFolder;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.CsvReport;
import com.jallemex.constructioncostmanager.utils.DateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CsvReportTask extends AsyncTask<Object, String, String> {

    private PdfFolder mActivity;
    private CombinedChart mCombinedChart;
    private boolean mRunningGenGraph = true;
    private File mPathChart;
    private String mPathChartString;
    /**
     * Stays false unless createCsv returns true; an early return or an exception leaves it false,
     * which selects the failure message.
     */
    private boolean mCreateCsv;

    public CsvReportTask(PdfFolder activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        Log.d("ccm", getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
        // Stays set for the whole run; onPostExecute is where it is cleared again.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected String doInBackground(Object... objects) {

        publishProgress("Collecting data and create the \nCSV Report in progress. Please \nbe patient, it will take some time!");

        try {
            // Above API 21, createTempFile picks a unique name made of ccm_chart, a random number
            // and .csv. On API 21 and below, the fixed name ccm_chart.csv is reused and only
            // created when absent.
            if (Build.VERSION.SDK_INT > 21) {
                mPathChart = File.createTempFile("ccm_chart", ".csv", Constant.getWorkingDirectoryTemp(mActivity));
            } else {
                mPathChart = new File(Constant.getWorkingDirectoryTemp(mActivity).getAbsolutePath() + "/ccm_chart.csv");
                if (!mPathChart.exists()) {
                    mPathChart.createNewFile();
                }
            }
            mPathChartString = mPathChart.getCanonicalPath();

        } catch (IOException e) {
            Log.e("ccm", getClass().getName() + ">>doInBackground>>CsvAdd>>onClick>>Exception: " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
            // Without a file there is no report; onPostExecute shows the failure message.
            return null;
        }

        // Opening a FileOutputStream on an existing file truncates it, so closing it straight away
        // leaves an empty file, including a fixed-name file that already held data.
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(mPathChart);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Log.d("ccm", getClass().getName() + ">>doInBackground>>CSV Report with canonical=" +
                    mPathChart.getCanonicalPath());
            // Any exception from createCsv is caught below and logged, so the task still reaches
            // cleanup and onPostExecute with mCreateCsv false.
            mCreateCsv = CsvReport.createCsv(mActivity, mPathChart.getCanonicalPath());
            Log.d("ccm", getClass().getName() + ">>doInBackground>>CSV Report was created with result="
                    + mCreateCsv);
        } catch (Exception e) {
            Log.e("ccm", getClass().getName() + ">>doInBackground>>CSVAdd>>onClick>>Exception: " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Log.d("ccm", getClass().getName() + ">>doInBackground>>Is the file \"" + mPathChart.getPath() + "\" available to delete? File available=" + mPathChart.exists());
        // The file at mPathChart is deleted whatever createCsv returned; a failed delete is only
        // logged and does not change mCreateCsv.
        if (mPathChart.exists()) {
            boolean result = mPathChart.delete();
            Log.d("ccm", getClass().getName() + ">>doInBackground>>Cleanup was done result=" + result);
            if (!result || mPathChart.exists()) {
                Log.e("ccm", getClass().getName() + ">>doInBrackground>>Cleanup failed to delete \"" + mPathChartString + "\"");
            }
        } else {
            Log.e("ccm", getClass().getName() + ">>doInBrackground>>Cleanup failed to delete because file was not found: \""
                    + mPathChartString + "\"");
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        String message;

        mActivity.setLockScreenUntilSync(false, "");

        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());

        // Here you are done with the task
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(mActivity);
        b.setTitle(mActivity.getResources().getString(R.string.dialog_csv_report_title));

        // mCreateCsv was written on the background thread; AsyncTask runs onPostExecute on the UI
        // thread after doInBackground returns, so the value read here is final.
        if (mCreateCsv) {
            message = mActivity.getResources().getString(R.string.dialog_csv_report_message_success);
        } else {
            message = mActivity.getResources().getString(R.string.dialog_csv_report_message_failed);
            Log.e("ccm", getClass().getName() + ">>onPostExecute>>CSV Report was not able to create!");
        }

        b.setMessage(message);

        // positive button OK only closes the dialog
        b.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dialog, which) -> {
        });

        // The dialog is skipped while the activity is finishing, but the file list reload and the
        // flag clearing below still run.
        if (!mActivity.isFinishing()) {
            b.show();
        }

        mActivity.loadFileNames();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
