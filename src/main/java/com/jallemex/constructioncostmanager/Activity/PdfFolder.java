/*
 * Lists the exported report files in the app's PDF working directory, draws a combined bar and
 * line chart from stored bank records, and lets the user create a new PDF or CSV export. onCreate
 * sets up the views and the billing processor, then waits for read and write external storage
 * permissions before calling proceedAfterPermissionPdfFolder. That method fills the list, builds
 * the chart and attaches the add-button handler, and it is reached in one of four ways: permission
 * already granted, the permission result callback, the result from the settings screen, or
 * onPostResume after a trip to settings. The add button asks PaidContentHelper, through the
 * billing processor, whether a purchase is needed, and either starts a report task or opens
 * PurchaseActivity. arrayList is the same list object PdfAdapter shows, and setLockScreenUntilSync
 * covers the screen while work is in progress.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.jallemex.constructioncostmanager.Adapter.PdfAdapter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.tasks.CsvReportTask;
import com.jallemex.constructioncostmanager.tasks.PdfReportTask;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfFolder extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    RelativeLayout pdfRecyclerLayout,emptyPdfLayout;
    RecyclerView recyclerView;
    PdfAdapter pdfAdapter;
    Toolbar toolbar;
    FloatingActionButton pdfAdd;
    boolean createPdf;
    /**
     * Preferences file holding one boolean per permission name, set once the permissions have been
     * asked for; onCreate reads the first permission's flag to tell an earlier "don't ask again"
     * refusal apart from a first request.
     */
    private SharedPreferences permissionStatus;
    /**
     * Request code matched in onRequestPermissionsResult for the request made from
     * showMessagePermissionRational.
     */
    private static final int PERMISSION_CALLBACK_EXTERNAL_STORAGE_CONSTANT = 100;
    /**
     * Request code matched in onActivityResult when the user returns from the app details settings
     * screen.
     */
    private static final int REQUEST_PERMISSION_SETTING_EXTERNAL_STORAGE = 101;
    /**
     * Index 0 (read) and index 1 (write) are checked together everywhere, so both must be granted
     * before the list and chart are built.
     */
    String[] permissionsRequiredPdfFolder = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set to true only when the user chooses to open app settings; from then on onPostResume
     * rechecks the permissions on every resume.
     */
    private boolean sentToSettingsPdfFolder = false;
    Activity context = this;
    LayoutInflater inflater;

    //For graph
    CombinedChart graph;
    /**
     * Created in onCreate, given every activity result in onActivityResult, and released in
     * onDestroy.
     */
    BillingProcessor billingProcessor;
    ProgressBar progressBar;
    boolean aBoolean = false;
    /**
     * Label kept between calls of the x-axis formatter in addGraph, so each returned label can
     * depend on the label before it.
     */
    String name = "";

    /**
     * Container for the progress bar and text, shown and hidden together with the click blocker in
     * setLockScreenUntilSync.
     */
    private RelativeLayout mProgressContainer;

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private Toast mCancelToast;
    // this is used to handle clicks on UI when app locked
    private RelativeLayout mDontAllowToCLick;

    /**
     * The same list instance is handed to PdfAdapter, and loadFileNames clears and refills it in
     * place; assigning a new list to this field would leave the adapter showing the old one.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    //for pdf
    LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Views, the adapter and the billing processor are all set up before the permission check
        // below, because proceedAfterPermissionPdfFolder may run at once and needs the adapter,
        // the chart and the add button to exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_folder);

        //google IAB changes
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        // Loads the owned purchases, so the purchase check made when the add button is clicked can
        // see what the user already owns.
        billingProcessor.loadOwnedPurchasesFromGoogle();

        graph = findViewById(R.id.graph);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.pdf_recycler);
        pdfAdd = findViewById(R.id.pdf_add);
        pdfRecyclerLayout = findViewById(R.id.pdf_recycler_layout);
        emptyPdfLayout = findViewById(R.id.empty_pdf_layout);
        setSupportActionBar(toolbar);
        addBackButton();

        // The adapter gets the shared file-name list and the empty-state layout; the list is still
        // empty here and is filled by loadFileNames.
        pdfAdapter = new PdfAdapter(this, arrayList,emptyPdfLayout);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pdfAdapter);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressText = findViewById(R.id.progress_text);

        // will handle clicks if inProgress
        mDontAllowToCLick = findViewById(R.id.dont_allow_to_click);
        // Taps on the blocking overlay only show a "please wait" toast; the previous toast is
        // cancelled first, so quick repeated taps replace it instead of queuing more toasts.
        mDontAllowToCLick.setOnClickListener(view -> {
            if (mCancelToast != null) {
                mCancelToast.cancel();
            }
            mCancelToast = Toast.makeText(PdfFolder.this, R.string.please_wait, Toast.LENGTH_SHORT);
            mCancelToast.show();
        });


        /**
         * permission for getting graph and pdf file
         */


        permissionStatus = context.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        // Both permissions already granted, so the screen is filled at once and no dialog is
        // shown.
        if (ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[0]) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[1]) == PackageManager.PERMISSION_GRANTED)
        {
            //previously Permission Granted
            proceedAfterPermissionPdfFolder();
        }
        else {
            Log.i("ccm","PdfFolder-->onCreate--> checked EXTERNAL_STORAGE permissions");
            // The system reports that a rationale should be shown when the user refused before
            // without choosing "don't ask again", so the explanation dialog is shown and its OK
            // button asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredPdfFolder[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredPdfFolder[1])) {
                Log.i("ccm","PdfFolder-->onCreate--> show rational for EXTERNAL_STORAGE permissions");
                showMessagePermissionRational();
            }
            else if (permissionStatus.getBoolean(permissionsRequiredPdfFolder[0], false)) {
                Log.i("ccm","PdfFolder-->onCreate--> redirect to settings to get EXTERNAL_STORAGE permissions");
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.dialogTitlePermissionExport);
                builder.setMessage(R.string.dialogMessagePermissionExport);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        sentToSettingsPdfFolder = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_EXTERNAL_STORAGE);
                        Log.i("ccm","PdfFolder-->onCreate--> Go to Permissions to Grant EXTERNAL STORAGE");
                    }
                });

                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                showMessagePermissionRational();
            }
            // Runs after whichever branch ran above, so the next time permissions are found
            // missing without a rationale the settings route is taken; commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissionsRequiredPdfFolder[0], true);
            editor.putBoolean(permissionsRequiredPdfFolder[1], true);
            editor.commit();
        }

    }


    /**
     * OK requests both permissions with code 100, and the answer arrives in
     * onRequestPermissionsResult; Cancel only closes the dialog, leaving the list and chart empty
     * and the add button without its handler.
     */
    private void showMessagePermissionRational() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialogTitlePermissionExport);
        builder.setMessage(R.string.dialogMessagePermissionExport);
        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ActivityCompat.requestPermissions(context, permissionsRequiredPdfFolder, PERMISSION_CALLBACK_EXTERNAL_STORAGE_CONSTANT);
            }
        });
        builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * The same three steps run in this order each time the permissions are confirmed, so the file
     * list, the chart and the click handler are all set up again.
     */
    private void proceedAfterPermissionPdfFolder() {
        Log.i("ccm","PdfFolder-->proceedAfterPermissionPdfFolder--> We got the EXTERNAL_STORAGE Permission");

        loadFileNames();
        addGraph();
        onClickListener();
    }

    /**
     * Refills the shared list with the names of the entries in the working directory, in the
     * reverse of the order listFiles returned; for example a listing of a, b, c is shown as c, b,
     * a. With no entries, the empty-state layout is shown instead.
     */
    public void loadFileNames() {
        File yourDir = Constant.getWorkingDirectoryPdf(this);
        File[] files = yourDir.listFiles();
        arrayList.clear();
        if(files.length >0) {
            for (int i=0; i<files.length; i++) {
                arrayList.add(files[i].getName());
                Log.d("ccm","PdfFolder>loadFileNames: " + files[i].getName());
            }

            Collections.reverse(arrayList);


            pdfAdapter.notifyDataSetChanged();
            // Only the non-empty branch makes the recycler view visible; the empty branch only
            // shows the empty-state layout.
            emptyPdfLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            pdfAdapter.notifyDataSetChanged();
            emptyPdfLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onClickListener() {

        // Whether a purchase is required is checked on each click, so a purchase made while this
        // screen is open affects the next click.
        pdfAdd.setOnClickListener(view -> {
            boolean purchaseRequired = PaidContentHelper.rqPurchaseForReport(billingProcessor);
            if(!purchaseRequired) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.file_export);
                builder.setMessage(getResources().getString(R.string.do_you_want_to_create_new_export));
                // Each choice starts a new task on the thread pool executor, so it does not wait
                // behind other AsyncTasks on the default serial executor; the PDF task is given
                // the chart view as well as the activity, the CSV task only the activity.
                builder.setPositiveButton(getResources().getString(R.string.create_pdf), (dialog, which) ->
                        new PdfReportTask(PdfFolder.this,graph).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                builder.setNeutralButton(getResources().getString(R.string.create_csv), (dialog, which) ->
                        new CsvReportTask(PdfFolder.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

                builder.setNegativeButton(getResources().getString(R.string.action__cancel), (dialogInterface, i) -> {
                });
                builder.show();
            } else {
                // A purchase is required: a purchase-offer event is logged, then PurchaseActivity
                // opens with the calling class name and a flag saying the limit was reached.
                FirebaseLogEvent.showPurchaseOffer(PdfFolder.this, "limitPdfCreation",
                        PaidContentHelper.getProductIdForPremium(),1L);
                Intent purchaseIntent= new Intent(context, PurchaseActivity.class);
                purchaseIntent.putExtra("intent.caller.activity.class.name",context.getClass().getName());
                purchaseIntent.putExtra("intent.hint_premium_required.limit_reached",true);
                startActivity(purchaseIntent);
            }
        });

    }

    /**
     * Reads all BankDatabase records only to know how many there are, for the x-axis labels; the
     * plotted values come from Constant's line and bar generators.
     */
    public void addGraph() {

        // The formatter below keeps this list, so its labels use the record count from the time
        // the chart was built, even if records are added later.
        List<BankDatabase> bankDatabaseList = BankDatabase.listAll(BankDatabase.class);

        graph.getDescription().setEnabled(false);
        graph.setBackgroundColor(Color.WHITE);
        graph.setDrawGridBackground(false);
        graph.setDrawBarShadow(false);
        graph.setHighlightFullBarEnabled(false);

        // draw bars behind lines
        graph.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        Legend l = graph.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // Both y axes start at zero, so bars and lines are drawn from a common baseline.
        YAxis leftAxis = graph.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0);

        YAxis rightAxis = graph.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0);


        XAxis xAxis = graph.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        // The x axis starts at 0, and granularity 0 places no minimum on the spacing between
        // labels.
        xAxis.setAxisMinimum(0);
        xAxis.setGranularity(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Two x units are treated as one record, and the cast truncates toward zero:
                // values 4 and 5 both give 2.
                int barValue = (int)(value/2);

                // Only x positions past the last record get a label; record positions clear the
                // field name, which carries over between calls. With 3 records, value 8 gives
                // barValue 4, which equals size + 1, so the label is "To.. Paid". Values 6 and 7
                // give barValue 3, and each such call flips name between "To.. Bal.." and "".
                if (barValue >= bankDatabaseList.size()){

                    System.out.println("boolean value is --> " +aBoolean);
                    if (bankDatabaseList.size() + 1 == barValue){
                        name = "To.. Paid";
                    }
                    else {
                        if (name.equals("To.. Bal..")){
                            name = "";
                        }
                        else {
                            name = "To.. Bal..";
                        }
                    }
                } else {
                    name = "";
                }


                return name;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });


        // Line data and bar data are added separately; the combined chart keeps one set of each
        // type.
        CombinedData data = new CombinedData();

        LineData generatedLineData = Constant.generateGraphLineData(this);

        data.setData(generatedLineData);

        BarData generatedBarData = Constant.generateGraphBarData(this);

        data.setData(generatedBarData);

        // Read after both data sets are added, so the axis maximum is the largest x of either set.
        xAxis.setAxisMaximum(data.getXMax() + 0f);

        graph.setData(data);
        // Asks the chart to redraw with the new data and settings.
        graph.invalidate();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar up arrow both just finish this activity.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    /**
     * Sets the title colour and text, then installs the toolbar again so the action bar exists for
     * the up-arrow calls that follow.
     */
    private void addBackButton() {
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorAccent));
        toolbar.setTitle(R.string.export_list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only shows a success toast; the export button's purchase check is made again on its next
        // click.
        Toast.makeText(this, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Each known error code writes its own log line; only code 1, a cancel by the user, also
        // sends a purchase-termination event, and unlisted codes fall to the default log line.
        switch (errorCode) {
            case 0:
                Log.i("ccm", getClass().getName()+">>onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(this, "PdfFolder");
                Log.i("ccm", getClass().getName()+">>onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.e("ccm", getClass().getName()+">>onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4:
                Log.e("ccm", getClass().getName()+">>onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5:
                Log.e("ccm", getClass().getName()+">>onBillingError> Invalid arguments provided to the API. This error can also indicate that the application " +
                        "was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.e("ccm", getClass().getName()+">>onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.e("ccm", getClass().getName()+">>onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.e("ccm", getClass().getName()+">>onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.e("ccm",getClass().getName()+ ">>onBillingError> Unknown error code - " + errorCode);
        }

    }

    @Override
    public void onBillingInitialized() {
        // Set when the billing service is ready; this activity does not read it anywhere else.
        paymentAvailable = true;
    }

    private Boolean paymentAvailable = false;


    @Override
    public void onDestroy() {
        // Releases the billing processor before the activity is torn down; the null check covers
        // the case where onCreate never created it.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CALLBACK_EXTERNAL_STORAGE_CONSTANT:
                Log.i("ccm","PdfFolder-->onRequestPermissionsResult--> with EXTERNAL STORAGE callback");
                // Ends true only if every result is granted, and stops at the first refusal; for
                // results [granted, denied] it ends false, and an empty result array also leaves
                // it false.
                boolean allgranted = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allgranted = true;
                    } else {
                        allgranted = false;
                        break;
                    }
                }

                if (allgranted) {
                    proceedAfterPermissionPdfFolder();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredPdfFolder[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(context, permissionsRequiredPdfFolder[1])) {
                    showMessagePermissionRational();
                } else {
                    Toast.makeText(getBaseContext(), R.string.msg__unable_to_get_permission, Toast.LENGTH_LONG).show();
                    Log.w("ccm","PdfFolder-->onRequestPermissionsResult--> Unable to get Permission EXTERNAL STORAGE");
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the settings screen, both permissions are checked again, and the screen
        // is filled only if both are now granted.
        if (requestCode == REQUEST_PERMISSION_SETTING_EXTERNAL_STORAGE) {
            Log.i("ccm","PdfFolder-->onActivityResult--> EXTERNAL STORAGE settings request");
            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[0]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[1]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionPdfFolder();
            }
        }
        // Every activity result is also passed to the billing processor, which returns false when
        // the result is not one of its own.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))

            System.out.println("onresult activity");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After a trip to settings this check runs on each resume, and it can call
        // proceedAfterPermissionPdfFolder as well as the onActivityResult check above.
        if (sentToSettingsPdfFolder) {
            Log.i("ccm","PdfFolder-->onPostResume--> EXTERNAL STORAGE settings request");
            if (ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[0]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, permissionsRequiredPdfFolder[1]) == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermissionPdfFolder();
            }
        }
    }
    /**
     * Passing true shows the click-blocking overlay and the progress container with the given
     * text; passing false hides both and clears the text, so each lock call needs a matching
     * unlock call.
     */
    public void setLockScreenUntilSync(boolean lock, String progressText) {
        if (lock) {
            // Stop the user from attempting to leave
            mDontAllowToCLick.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);
            mProgressText.setText(progressText);
        } else {
            mDontAllowToCLick.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.GONE);
            mProgressText.setText("");
        }
    }


}
