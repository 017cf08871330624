/*
 * Produces a PDF report that embeds a chart image, on a background thread for the PdfFolder
 * screen. doInBackground creates a temp JPEG file and starts a separate thread. That thread fills
 * mCombinedChart through createGraph, renders it to a bitmap and writes it to the file, while
 * doInBackground polls mRunningGenGraph until the thread finishes or the task is cancelled. It
 * then passes the image path to PdfReport.createPdf, keeps the result in mCreatePdf and deletes
 * the image. Failures before or during the graph step store a cancel reason and cancel the task,
 * so onCancelled picks its dialog from that reason and onPostExecute does not run.
 */
package com.jallemex.constructioncostmanager.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.jallemex.constructioncostmanager.Activity.PdfFolder;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.PdfReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfReportTask extends AsyncTask<Object, String, String> {

    /**
     * Reason used when the temp image file cannot be created; onCancelled compares mCancelReason
     * against this exact constant.
     */
    private static final String CANCEL_REASON_GRAPH_PATH_NOT_DETERMINED = "graph_path_not_determined";
    /**
     * Reason used when writing the chart image fails or the graph thread throws.
     */
    private static final String CANCEL_REASON_GRAPH_NOT_CREATED = "graph_not_created";
    private static final String RETRIEVE_STEPS_CNT_MAX = "7";


    private PdfFolder mActivity;
    /**
     * The chart view from the activity; createGraph configures and fills it on the graph thread,
     * then its bitmap becomes the image in the PDF.
     */
    private CombinedChart mCombinedChart;
    /**
     * Cleared by the graph thread on success or on any failure; doInBackground polls it.
     */
    private volatile boolean mRunningGenGraph = true;
    private File mPathChart;
    private String mPathChartString;
    private boolean mCreatePdf;
    /**
     * Holds one of the two CANCEL_REASON constants, set just before cancel(true); it stays null if
     * the task is cancelled some other way, and then onCancelled shows no dialog.
     */
    private String mCancelReason;

    public PdfReportTask(PdfFolder activity, CombinedChart combinedChart) {
        mActivity = activity;
        mCombinedChart = combinedChart;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("ccm", getClass().getName() + "> Start Thread at time " + DateHelper.getDateCurrent());
        // Cleared again in both onPostExecute and onCancelled, so the flag is removed however the
        // task ends.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected String doInBackground(Object... objects) {

        publishProgress("Collect data for the PDF Report Graph.");

        try {
            // Above API 21, createTempFile gives the image a unique name; on API 21 and below, the
            // fixed name ccm_chart.jpg is reused and created only if absent.
            if (android.os.Build.VERSION.SDK_INT > 21) {
                mPathChart = File.createTempFile("ccm_chart", ".jpg", Constant.getWorkingDirectoryTemp(mActivity));
            } else {
                mPathChart = new File(Constant.getWorkingDirectoryTemp(mActivity).getAbsolutePath() + "/ccm_chart.jpg");
                if (!mPathChart.exists()) {
                    mPathChart.createNewFile();
                }
            }
            mPathChartString = mPathChart.getCanonicalPath();

        } catch (IOException e) {
            Log.e("ccm", getClass().getName() + ">>doInBackground>>PdfAdd>>onClick>>Exception: " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
            // The reason is set before cancel so onCancelled can read it. cancel(true) does not
            // stop this method, so it returns here: there is no chart file to draw into.
            setCancelReason(CANCEL_REASON_GRAPH_PATH_NOT_DETERMINED);
            this.cancel(true);
            return null;
        }

        // create graph
        Thread thread = new Thread(new Runnable() {
            // Runs on its own plain thread; doInBackground learns the outcome only through
            // mRunningGenGraph and the task's cancelled state.
            @Override
            public void run() {
                // An IOException is caught here; any other exception reaches the handler set
                // below. Both clear mRunningGenGraph and cancel the task.
                createGraph();
                // getChartBitmap draws the chart, as createGraph left it, into a new bitmap.
                Bitmap bitmap = mCombinedChart.getChartBitmap();

                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(mPathChart);
                    // Quality 100 is the highest JPEG setting; the compressed image replaces
                    // whatever the temp file held.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                    // Cleared only after compress has written the image and the file is closed, so
                    // the PDF step reads a finished file.
                    mRunningGenGraph = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    mRunningGenGraph = false;
                    setCancelReason(CANCEL_REASON_GRAPH_NOT_CREATED);
                    cancel(true);
                }
            }
        });
        // Catches unchecked exceptions from the run body, for example from createGraph, the bitmap
        // or compress, so the flag is still cleared and the wait loop below ends.
        thread.setUncaughtExceptionHandler((t, e) -> {
            mRunningGenGraph = false;
            setCancelReason(CANCEL_REASON_GRAPH_NOT_CREATED);
            cancel(true);
        });
        // The loop below polls every 250 ms and ends when the graph thread clears the flag or the
        // task is cancelled. In both cases control goes on to the PDF step; an interrupt is only
        // logged.
        thread.start();

        // wait for the graph generation
        while (mRunningGenGraph) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            if (isCancelled()) {
                break;
            }
        }

        publishProgress("Collecting data and create the \nPDF Report in progress. Please \nbe patient, it will take some time!");

        try {
            Log.d("ccm", getClass().getName() + ">>doInBackground>>PDF Report with canonical=" +
                    mPathChart.getCanonicalPath());
            // createPdf gets the canonical path of the JPEG; any exception is caught below,
            // leaving mCreatePdf false so onPostExecute would show the failure message.
            mCreatePdf = PdfReport.createPdf(mActivity, mPathChart.getCanonicalPath());
            Log.d("ccm", getClass().getName() + ">>doInBackground>>PDF Report was created with result="
                    + mCreatePdf);
        } catch (Exception e) {
            Log.e("ccm", getClass().getName() + ">>doInBackground>>PdfAdd>>onClick>>Exception: " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Log.d("ccm", getClass().getName() + ">>doInBackground>>Is the file \"" + mPathChart.getPath() + "\" available to delete? File available=" + mPathChart.exists());
        // The image is deleted after the PDF step whatever its result; a failed delete is only
        // logged.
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
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        Log.d("ccm", getClass().getName() + ">Update progress at > " + DateHelper.getDateCurrent() + " with >>" + progress[0] + "<<");
        // Each of the two progress messages relocks the screen with its text; onPostExecute or
        // onCancelled unlocks it.
        mActivity.setLockScreenUntilSync(true, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        String message;

        mActivity.setLockScreenUntilSync(false, "");

        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());

        // Here you are done with the task
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(mActivity);
        b.setTitle(mActivity.getResources().getString(R.string.dialog_pdf_report_title));

        // mCreatePdf is false if createPdf returned false or threw.
        if (mCreatePdf) {
            message = mActivity.getResources().getString(R.string.dialog_pdf_report_message_success);
        } else {
            message = mActivity.getResources().getString(R.string.dialog_pdf_report_message_failed);
            Log.e("ccm", getClass().getName() + ">>onPostExecute>>PDF Report was not able to create!");
        }

        b.setMessage(message);

        // positive button OK only closes the dialog
        b.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dialog, which) -> {
        });

        // While the activity is finishing the dialog is skipped, but the reload and flag clearing
        // below still run.
        if (!mActivity.isFinishing()) {
            b.show();
        }

        mActivity.loadFileNames();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Reasons are compared by reference; this matches because setCancelReason is only given
        // these two constants.
        if (getCancelReason() == CANCEL_REASON_GRAPH_PATH_NOT_DETERMINED) {
            Log.i("ccm", getClass().getName() + ">> task canceled because the file path was not able to be determined.");

            // Mitteilung anzeigen, dass kein Report erstellt werden kann.
            android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(mActivity);
            b.setTitle(mActivity.getResources().getString(R.string.dialog_pdf_report_title));
            b.setMessage(mActivity.getResources().getString(R.string.dialog_pdf_report_message_failed_to_determine_graph_path));

            // positive button OK only closes the dialog
            b.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dialog, which) -> {
            });

            if (!mActivity.isFinishing()) {
                b.show();
            }
        } else if (getCancelReason() == CANCEL_REASON_GRAPH_NOT_CREATED) {
            // Same dialog layout as above, with the message for a chart image that could not be
            // written.
            Log.i("ccm", getClass().getName() + ">> task canceled because the graph file could not be created");

            // Mitteilung anzeigen, dass kein Report erstellt werden kann.
            android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(mActivity);
            b.setTitle(mActivity.getResources().getString(R.string.dialog_pdf_report_title));

            File downloadsDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            b.setMessage(mActivity.getResources().getString(R.string.dialog_pdf_report_message_failed_to_create_graph_file));

            // positive button OK only closes the dialog
            b.setPositiveButton(mActivity.getResources().getString(R.string.mdtp_ok), (dialog, which) -> {
            });

            if (!mActivity.isFinishing()) {
                b.show();
            }
        }

        // AsyncTask does not call onPostExecute for a cancelled task, so the keep-screen-on flag
        // and the lock are released here for every reason, including null.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity.setLockScreenUntilSync(false, "");
        Log.d("ccm", getClass().getName() + "> End Thread at time " + DateHelper.getDateCurrent());
    }

    /**
     * Called from doInBackground or from the graph thread; onCancelled reads the value on the UI
     * thread.
     */
    private void setCancelReason(String cancelReason) {
        mCancelReason = cancelReason;
    }

    private String getCancelReason() {
        return mCancelReason;
    }

    /**
     * Runs on the graph thread. The BankDatabase rows are loaded only so the x-axis formatter can
     * use their count; the plotted line and bar data come from Constant.generateGraphLineData and
     * generateGraphBarData.
     */
    private void createGraph() {
        // Get Data for the graph
        List<BankDatabase> bankDatabaseList = BankDatabase.listAll(BankDatabase.class);

        mCombinedChart.getDescription().setEnabled(false);
        mCombinedChart.setBackgroundColor(Color.WHITE);
        mCombinedChart.setDrawGridBackground(false);
        mCombinedChart.setDrawBarShadow(false);
        mCombinedChart.setHighlightFullBarEnabled(false);

        // draw bars behind lines
        mCombinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        Legend l = mCombinedChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        YAxis yAxisLeft = mCombinedChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        // Both y axes are fixed to start at zero instead of at a minimum taken from the data.
        yAxisLeft.setAxisMinimum(0f);
        YAxis yAxisRight = mCombinedChart.getAxisRight();
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setAxisMinimum(0f);

        final XAxis xAxis = mCombinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        // The x axis also starts at zero; granularity 0 sets no minimum step between labels.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularity(0f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value is halved and truncated, and labels appear only past the rows. With
                // 3 rows: value 4 gives 2, below 3, so no label. Value 6 gives 3, labelled To..
                // Bal... Value 8 gives 4, which equals 3 + 1, labelled To.. Paid. Value 10 gives
                // 5, labelled To.. Bal.. again.
                int val = (int)( value / 2 );
                if (val < bankDatabaseList.size()) {
                    return "";
                } else {
                    if ( bankDatabaseList.size() + 1 == val ) {
                        return "To.. Paid";
                    } else {
                        return "To.. Bal..";
                    }
                }
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        CombinedData data = new CombinedData();
        data.setData(Constant.generateGraphLineData(mActivity));
        data.setData(Constant.generateGraphBarData(mActivity));

        // The axis ends at the largest x of the combined line and bar data, so the last entry sits
        // at the right edge.
        xAxis.setAxisMaximum(data.getXMax() + 0f);

        mCombinedChart.setData(data);
        // postInvalidate queues the redraw on the UI thread, which fits because createGraph runs
        // on the graph thread.
        mCombinedChart.postInvalidate();
    }
}
