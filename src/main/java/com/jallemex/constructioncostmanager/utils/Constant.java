package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.R;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * App-wide intent keys, request codes, free-tier limits and shared helpers for graphs, folders and
 * version checks.
 */
public class Constant {

    public static final String PROPERTY_NAME="property_name";
    public static final String POSITION_ID="position.id";
    public static final String PAYMENT_ID="payment.id";
    public static final String TOPIC_NAME="topic_name";

    /**
     * Request codes must stay distinct from each other and from RC_SIGN_IN so result callbacks can
     * tell the sources apart.
     */
    public static final int REQUEST_CODE_GALLERY = 111;
    public static final int REQUEST_CODE = 200;
    public static final int REQUEST_CODE_CAMERA = 115;

    /**
     * Sentinel for "no limit"; compare against it before treating a limit as a count.
     */
    public static final int FREE_LIMIT_NONE = -1;
    //Bank accounts can only be added up to limit
    public static final int FREE_LIMIT_BANK_GREATER = 3;
    //Positions can only be added up to limit
    public static final int FREE_LIMIT_POSITIONS_GREATER = 45;
    /**
     * Topics use the sentinel, so no topic count applies here.
     */
    public static final int FREE_LIMIT_TOPICS_GREATER = FREE_LIMIT_NONE;
    //Properties can only be added up to limit
    public static final int FREE_LIMIT_PROPERTY_GREATER = 1;
    //Images can be attached for payments up to limit
    public static final int FREE_LIMIT_IMAGES_GREATER = 15;
    /**
     * Kept separate from FREE_LIMIT_IMAGES_GREATER; both are 15, but changing one does not change
     * the other.
     */
    public static final int FREE_LIMIT_PAYMENT_IMAGES = 15;
        public static final int IMAGE_ALLOWED_MAX_DENSITY = 300;
    //Full-HD max resolution
    public static final int IMAGE_ALLOWED_MAX_HEIGHT = 1920;
    public static final int IMAGE_ALLOWED_MAX_WIDTH = 1920;




    //Intent param to transfer the activity class name
    public static final String INTENT_CALLER_ACTIVITY_CLASS_NAME = "intent.caller.activity.class.name";
    /**
     * Intent extra keys; the sending and receiving screens must use the same constant, or the
     * extra reads as absent.
     */
    public static final String INTENT_CALLER_FRAGMENT_CLASS_NAME = "intent.caller.fragment.class.name";
    public static final String INTENT_HINT_PREMIUM_REQUIRED_NOT_FOR_FREE = "intent.hint_premium_required.not_for_free";
    public static final String INTENT_HINT_PREMIUM_REQUIRED_LIMIT_REACHED = "intent.hint_premium_required.limit_reached";
    public static final String INTENT_HINT_PREMIUM_FIRST = "intent.hint_premium_required.first_before_cloud";
    public static final String INTENT_VALUE_CLOUD_AVAILABLE = "intent.value_cloud_available";

    public static final String INTENT_HINT_CLOUD_REQUIRED = "intent.hint_cloud_required";
    public static final String INTENT_HINT_CLOUD_TOO_LESS = "intent.hint_cloud_too_less";
    public static final String INTENT_VALUE_CLOUD_REQUIRED = "intent.value_cloud_required";

    public static final int RC_SIGN_IN = 100;

    /** Checks if the internet connection is available or active
     * @param timeout The timeout value in ms
     * @return true if google.com could be resolved in time, false if not
     */
    public static final boolean internetConnectionAvailable(int timeout){
        // Stays null on timeout, interruption or a failed lookup, which all end in false.
        InetAddress inetAddress = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The lookup runs on its own thread so the wait can be bounded; the name lookup itself
            // has no timeout parameter.
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    try {
                        return InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        // An unresolvable host yields null instead of an exception, so the caller
                        // just sees false.
                        return null;
                    }
                }
            });
            // Blocks the calling thread for at most timeout ms, e.g. 2000 waits no longer than 2
            // s.
            inetAddress = future.get(timeout, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (TimeoutException e) {
        }
        // The thread ends once its lookup is done
        executor.shutdown();
        // True only when a resolved address arrived within the timeout.
        return inetAddress!=null && !inetAddress.equals("");
    }

    /**As the graph automatically renders data from the database depending on the previous investments and payments,
     * the graph object is
     * created here. This reduces the code size in the STATS fragment
     * and makes it more understandably.*/
    public static LineData generateGraphLineData(Context context){
        // Per position, the larger of estimate and paid counts. Example: estimate 100, paid 120
        // adds 120; estimate 200, paid 50 adds 200; total 320.
        Double sum = 0.0;
        //Get position data from database
        List<PositionDatabase> allPositionData = PositionDatabase.listAll(PositionDatabase.class);
        //if there is data -> add actual POSITION sum to graph dataset
        if (allPositionData.size() > 0) {
            for (int i = 0; i < allPositionData.size(); i++) {
                //Either get the sum of estimate cost or the sum totalPaid
                if (allPositionData.get(i).getEstimateCost() >= allPositionData.get(i).getTotalPaid()) {
                    sum = sum + allPositionData.get(i).getEstimateCost();
                    //Cost needs were based on estimate Cost
                } else {
                    //BUT!!! it's turned around if the users has more payments...
                    sum = sum + allPositionData.get(i).getTotalPaid();
                    //Cost needs were based on totalPaid amount
                }
            }
        }

        LineData lineData;
        lineData = new LineData();
        ArrayList<Entry> lineEntries = new ArrayList<>();
        // Two points at x 0 and 1 with the same y draw one flat line at the total; intValue drops
        // decimals, so 320.75 plots as 320.
        for (int i = 0; i < 2; i++) {
            lineEntries.add(new Entry(i, sum.intValue()));
        }
        LineDataSet myLineDataSet = new LineDataSet(lineEntries, context.getString(R.string.graph_legend_cost_needs));
        myLineDataSet.setColor(context.getResources().getColor(R.color.danger));
        myLineDataSet.setLineWidth(2.5f);
        myLineDataSet.setCircleColor(context.getResources().getColor(R.color.danger));
        myLineDataSet.setCircleRadius(4f);
        myLineDataSet.setColor(context.getResources().getColor(R.color.danger));
        // With both points equal the curve stays a straight line.
        myLineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        myLineDataSet.setDrawValues(true);
        myLineDataSet.setValueTextSize(5f);
        myLineDataSet.setColor(context.getResources().getColor(R.color.danger));
        // This line and both bar sets bind to the left axis, so their values share one scale when
        // drawn together.
        myLineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineData.addDataSet(myLineDataSet);


        return lineData;
    }

    /**As the graph automatically renders data from the database depending on the previous investments and payments,
     * the graph object is
     * created here. This reduces the code size in the STATS fragment
     * and makes it more understandably.*/
    public static BarData generateGraphBarData(Context context){
        // Each dataset holds a single entry: one summed value across all bank accounts.
        ArrayList<BarEntry> barEntryBankTotal = new ArrayList<>();
        ArrayList<BarEntry> barEntryBankPaid = new ArrayList<>();
        //Get All Database items of type Bank from Database
        //and add values to a temp database list
        List<BankDatabase> banksTemp = BankDatabase.listAll(BankDatabase.class);
        Double sumTotalMoney = 0.0;
        Double sumUsedMoney = 0.0;
        // No bank accounts leaves both sums at 0, so both bars are drawn with height 0.
        for (int i=0;i<banksTemp.size();i++)
        {
           //sum up all money of the banks
            sumTotalMoney = sumTotalMoney + banksTemp.get(i).getTotalAmount();
            sumUsedMoney = sumUsedMoney + banksTemp.get(i).getUsedAmount();
        }
        // intValue truncates: 1500.9 becomes 1500.
        barEntryBankTotal.add(new BarEntry(1f, sumTotalMoney.intValue()));
        barEntryBankPaid.add(new BarEntry(1f, sumUsedMoney.intValue()));

        //add datasets
        BarDataSet barDataSetTotalMoney = new BarDataSet(barEntryBankTotal,context.getString(R.string.graph_legend_banks_total_money));
        barDataSetTotalMoney.setColor(context.getResources().getColor(R.color.barAccountAvailable));
        barDataSetTotalMoney.setValueTextColor(context.getResources().getColor(R.color.barAccountAvailable));
        barDataSetTotalMoney.setValueTextSize(8f);
        barDataSetTotalMoney.setBarShadowColor(Color.DKGRAY);
        barDataSetTotalMoney.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarDataSet barDataSetPaid = new BarDataSet(barEntryBankPaid,context.getString(R.string.graph_legend_paid));
        barDataSetPaid.setStackLabels(new String[]{"Stack 1", "Stack 2"});
        barDataSetPaid.setColors(new int[]{context.getResources().getColor(R.color.colorSecondary)});
        barDataSetPaid.setValueTextColor(context.getResources().getColor(R.color.colorSecondary));
        barDataSetPaid.setValueTextSize(8f);
        barDataSetPaid.setBarShadowColor(Color.DKGRAY);
        barDataSetPaid.setAxisDependency(YAxis.AxisDependency.LEFT);


        try {
            int x = banksTemp.size() / banksTemp.size();
        }
        catch (Exception ignored){}


        // Dataset order sets bar order in the group: total money first, then paid.
        BarData barData = new BarData(barDataSetTotalMoney,barDataSetPaid);
        barData.setBarWidth(0.4f);
        // Group width = (0.4 + 0.05) * 2 + 0.1 = 1.0, so each group fills exactly one x unit;
        // groupBars repositions the entries starting at x 0.
        barData.groupBars(0f, 0.1f, 0.05f);




        return barData;
    }

    /**Gets the workingtdirectory relative to the app and returns always a new or an existing workingpath
     * organised as subfolder!!!
     * Attention ONLY WORKS WITH ONE SUBFOLDER!!!!! (see params)*/
    public static File getWorkingDirectoryPdf(Context context){
        // CSV reports also go into this PDF folder.
        return getWorkingDirectoryFromApp(context,"PDF");
    }
    public static File getWorkingDirectoryTemp(Context context){
        return getWorkingDirectoryFromApp(context,"Temp");
    }
    /**
     * Returns the subfolder even if it could not be created, so callers must cope with a missing
     * directory.
     */
    public static File getWorkingDirectoryFromApp(Context context,String addtitionaFolderPath) {//Create the folder and the file
        File file;
        // From API 29 the app-specific external folder is used; the older branch writes to the
        // shared external storage root under the package name.
        if (Build.VERSION.SDK_INT >= 29) {
            Log.d("ccm", "Constant>>getWorkingDirectoryFromApp" + ">>Greater or equal to Android Q(10).");
            //Android 10+
            file = new File(
                    (context.getApplicationContext().getExternalFilesDir(null)).getAbsolutePath()
            );
        } else{
            file = new File(Environment.getExternalStorageDirectory(),context.getApplicationContext().getPackageName());
        }
        if (!file.exists()) {
            // mkdir creates one level only, and its result is not checked here.
            file.mkdir();
        }
        File mCropSaveDir;
        mCropSaveDir = new File(file, addtitionaFolderPath);

        // Only one level is created, e.g. "PDF" works but "PDF/Sub" fails unless "PDF" already
        // exists.
        if (!mCropSaveDir.exists()) {
            if (mCropSaveDir.mkdir()) {
                Log.d("ccm", "Successfully created the parent dir:" + mCropSaveDir.getName());
            }
            else {
                Log.e("ccm", "Failed to create the parent dir:" + mCropSaveDir.getName());
            }
        }

        return mCropSaveDir;
    }



    /**
     * Checks if the version of the installed app is greater than the prior check version.
     *
     * @param currentVersion
     * @param versionAtAppRefresh
     * @return The bool result if installed app version is greater (while versionAtAppRefresh != -1)
     */
    public static boolean isUpgradeRequired(int currentVersion,int versionAtAppRefresh){
        boolean result =false;
        // -1 means no stored version, which never requires an upgrade. Example: current 72, stored
        // 71 gives true; 72 and 72 gives false.
        if (versionAtAppRefresh!= -1) {
            if (currentVersion>versionAtAppRefresh){
                result=true;
            }
            else
            {
                result=false;
            }
        }
        else
        {
            result=false;
        }
        return result;
    }


}
