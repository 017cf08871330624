/*
 * Shows the settings screen: the stored tax rate, and paid local backup and restore of a JSON file
 * in the Downloads folder. Taps on the backup and restore rows pass the same gate, purchase check
 * first and then the storage permission check, before any file work starts. Backup starts a
 * BackupLocalTask at once. Restore first opens the file, reads its backup date and asks for
 * confirmation in RestoreLocalStartDialogFragment; only onDialogResult starts the
 * RestoreLocalTask. The BillingProcessor is created in onCreate, consulted by
 * isRequiredPackagePurchased, given activity results and released in onDestroy, and
 * setLockScreenUntilSync covers the screen while a task runs.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.dialog_fragment.RestoreLocalStartDialogFragment;
import com.jallemex.constructioncostmanager.helper.backup.RestoreHelper;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.tasks.BackupLocalTask;
import com.jallemex.constructioncostmanager.tasks.RestoreLocalTask;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Implements the dialog callback so the restore confirmation reports back here, and the billing
 * handler so purchase events and billing errors arrive on this activity.
 */
public class SettingsActivity extends AppCompatActivity implements RestoreLocalStartDialogFragment.Callback, BillingProcessor.IBillingHandler{
    private Context mContext = SettingsActivity.this;
    private ConstraintLayout sectionTaxRateLayout, sectionBackupLayout, sectionRestoreLayout;
    private SettingsModel mSettingsModel;
    LayoutInflater mInflater;

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private RelativeLayout mProgressContainer;

    private RelativeLayout mDontAllowToCLick;
    /**
     * Holds the last "please wait" toast so the next tap can cancel it first; without this,
     * repeated taps on the overlay would queue toasts that keep showing long after tapping stops.
     */
    private Toast mCancelToast;

    /**
     * Request code for the app details settings screen; that result reaches onActivityResult,
     * which only passes it to the billing processor and the superclass.
     */
    private static final int REQUEST_PERMISSION_SETTING_EXTERNAL_STORAGE = 101;
    /**
     * Its keys are the permission names, and a true value means a request was already made once.
     * This lets requestPermissionExternalStorageReadWrite tell a first request apart from a
     * permanent denial.
     */
    private SharedPreferences mPermissionStatus;   // Declare a variable to store status of permission before Checking if the user has allowed (Granted) or Denied
    // the requested permissions
    private static final int PERMISSION_CALLBACK_EXTERNAL_STORAGE_CONSTANT = 100;
    /**
     * Index 0 is read and index 1 is write; both click handlers check each index on its own and
     * treat the pair as missing if either one is not granted.
     */
    String[] mPermissionsRequired = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Set by openRestoreStream to the expected backup file, then read by the restore handler's
     * IOException branch to name the file in the error dialog.
     */
    private File mFile;
    /**
     * Keeps the latest backup task so another tap can cancel it before a new one is created.
     */
    private BackupLocalTask mBackupLocalTask;
    private RestoreLocalTask mRestoreLocalTask;
    /**
     * Request code the restore confirmation dialog returns in onDialogResult; results with other
     * codes are ignored there.
     */
    public static final int REQUEST_RESTORE_LOCAL_START_DIALOG = 200;

    BillingProcessor mBillingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // set up in-app billing processor
        mBillingProcessor = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this);
        // Loads the owned purchases before any backup or restore tap asks PaidContentHelper
        // whether a purchase is still needed.
        mBillingProcessor.loadOwnedPurchasesFromGoogle();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        addBackButton(toolbar);

        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressText = findViewById(R.id.progress_text);

        // Private preferences file that remembers which storage permissions have been requested
        // before.
        mPermissionStatus = getSharedPreferences("mPermissionStatus", MODE_PRIVATE);

        // setTaxRateInView right after this creates and saves a default row if none exists, so the
        // tax rate click below has a saved model whose id it can pass.
        mSettingsModel = SettingsModel.first(SettingsModel.class);
        setTaxRateInView();

        ((TextView) findViewById(R.id.explainBackup)).setText(getString(R.string.explainBackup_text_part_1) + Environment.DIRECTORY_DOWNLOADS + "/" + "ccm_backup.json" + getString(R.string.explainBackup_text_part_2));
        ((TextView) findViewById(R.id.explainRestore)).setText(getString(R.string.explainRestore_text_part_1) + Environment.DIRECTORY_DOWNLOADS + "/" + "ccm_backup.json" + getString(R.string.explainRestore_text_part_2));

        // disable screen until backup or restore is finished
        mDontAllowToCLick = findViewById(R.id.dont_allow_to_click);
        // While the screen is locked this overlay lies over it and absorbs every tap; each tap
        // replaces the previous toast instead of stacking a new one.
        mDontAllowToCLick.setOnClickListener(view -> {
            if (mCancelToast != null) mCancelToast.cancel();
            mCancelToast = Toast.makeText(SettingsActivity.this, R.string.please_wait, Toast.LENGTH_SHORT);
            mCancelToast.show();
        });

        sectionTaxRateLayout = findViewById(R.id.wrapperTaxRate); // get new layout object
        sectionTaxRateLayout.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, SettingsTaxActivity.class);
            // SettingsTaxActivity looks the model up by this id; a rate saved there shows here
            // once onRestart calls setTaxRateInView.
            intent.putExtra("SettingsModel.id", mSettingsModel.getId());
            mContext.startActivity(intent);
        });

        sectionBackupLayout = findViewById(R.id.wrapperBackup); // get new layout object
        sectionBackupLayout.setOnClickListener(view -> {
            // When a purchase is required the purchase screen opens and nothing else happens, so
            // the user has to tap again after buying.
            if (!isRequiredPackagePurchased())
                return;

            // Both read and write must be granted. If either is missing, the request flow runs and
            // this tap starts no backup, even if the user then grants access, so a second tap is
            // needed.
            if ((ActivityCompat.checkSelfPermission(SettingsActivity.this, mPermissionsRequired[0]) != PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(SettingsActivity.this, mPermissionsRequired[1]) != PackageManager.PERMISSION_GRANTED)) {
                Log.i("ccm", getClass().getName() + ">>onCreate>> checked EXTERNAL_STORAGE permissions");
                requestPermissionExternalStorageReadWrite();
            } else {
                //You already have the permission, re-routing to the backup
                if (mBackupLocalTask != null) {
                    // Cancelling with interruption stops an earlier backup that may still be
                    // running before its reference is replaced.
                    mBackupLocalTask.cancel(true);
                    mBackupLocalTask = null;
                }
                mBackupLocalTask = new BackupLocalTask(SettingsActivity.this);
                // The thread pool executor keeps the task from waiting behind other AsyncTasks on
                // the default serial executor. The 50 ms post starts it after this click handler
                // has returned; of two quick taps, only the first post starts the latest task.
                new Handler().postDelayed(() -> {
                    // A task that is already running or finished is not started again, because
                    // AsyncTask throws an IllegalStateException when executed a second time.
                    if (mBackupLocalTask.getStatus() == AsyncTask.Status.PENDING)
                        mBackupLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }, 50);
            }
        });

        sectionRestoreLayout = findViewById(R.id.wrapperRestore); // get new layout object
        sectionRestoreLayout.setOnClickListener(view -> {
            if (!isRequiredPackagePurchased())
                return;

            // Same gate as for backup: the restore file is opened only once both storage
            // permissions are granted.
            if ((ActivityCompat.checkSelfPermission(SettingsActivity.this, mPermissionsRequired[0]) != PackageManager.PERMISSION_GRANTED)
                    || (ActivityCompat.checkSelfPermission(SettingsActivity.this, mPermissionsRequired[1]) != PackageManager.PERMISSION_GRANTED)) {
                Log.i("ccm", getClass().getName() + ">>onCreate>> checked EXTERNAL_STORAGE permissions");
                requestPermissionExternalStorageReadWrite();
            } else {
                //You already have the permission, re-routing to the restore
                try {
                    // Null means there is no file at the expected path, which gets a short toast;
                    // an existing file that cannot be read lands in the IOException branch
                    // instead.
                    RestoreHelper restoreHelper = openRestoreStream();
                    if (restoreHelper == null) {
                        Toast.makeText(SettingsActivity.this, getResources().getString(R.string.hint__backup_file_not_found, Environment.DIRECTORY_DOWNLOADS + "/" + "ccm_backup.json"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Reading the date needs the JSON content. A parse failure jumps to the
                    // JSONException branch, which only logs, so neither a dialog nor a message
                    // appears.
                    String backupDate = restoreHelper.readBackupDate();

                    Bundle args = new Bundle();
                    args.putString("backupDate", backupDate);

                    RestoreLocalStartDialogFragment dialog = new RestoreLocalStartDialogFragment();
                    dialog.setArguments(args);
                    // The restore does not start here; the dialog reports the chosen button
                    // through onDialogResult with this request code.
                    dialog.showForResult(SettingsActivity.this, REQUEST_RESTORE_LOCAL_START_DIALOG);
                } catch (IOException e) {
                    Log.e("ccm", getClass().getName() + ">> (1568617909) Exception: File read failed: " + e.toString());
                    Log.i("ccm", getClass().getName() + ">> task canceled because file not found at expected location.");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialog.setTitle(getResources().getString(R.string.dialog_restore_title_error_file_not_found));
                    alertDialog.setMessage(getResources().getString(R.string.dialog_restore_message_error_file_not_found_part_1) +
                            getResources().getString(R.string.dialog_restore_message_error_file_not_found_part_2) + Environment.DIRECTORY_DOWNLOADS + "/" + mFile.getName());
                    alertDialog.setPositiveButton(getResources().getString(R.string.mdtp_ok), (dialog, which) -> {
                    });
                    // A dialog shown on an activity that is finishing fails because its window is
                    // going away, so in that case the error is only logged.
                    if (!isFinishing())
                        alertDialog.show();
                } catch (JSONException e) {
                    Log.e("ccm", getClass().getName() + ">> (1568618140) Exception: JSON parsing for date failed: " + e.toString());
                }
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();

        setTaxRateInView();
    }

    /**
     * Called from onCreate and from onRestart, so returning from SettingsTaxActivity shows the
     * newly saved rate.
     */
    public void setTaxRateInView() {
        // reload the data from the database if the Android life cycle stops the process
        mSettingsModel = SettingsModel.first(SettingsModel.class);
        // show tax rate percent in view
        TextView taxRateField = findViewById(R.id.explainTaxRate);
        // When the table is empty, a default row is saved once here and later calls find it with
        // first().
        if (mSettingsModel == null) {
            Log.d("ccm", getClass().getName() + " >> setTaxRateInView >> SettingsModel was created and added to the database.");
            mSettingsModel = new SettingsModel();
            mSettingsModel.save();
        }
        // The %% in the pattern adds a literal percent sign after the text of the stored rate.
        taxRateField.setText(String.format("%s%%", mSettingsModel.getTaxRatePercent()));
    }

    /**
     * Only called while at least one permission is missing. shouldShowRequestPermissionRationale
     * is true after a plain denial, and false both before the first request and after a permanent
     * denial; the stored flag tells those two false cases apart. Example: on the first tap there
     * is no flag, so the rationale is shown and then the system prompt. If the user picks "don't
     * ask again", the next tap finds the rationale false and the flag true, so the settings
     * redirect dialog appears.
     */
    private void requestPermissionExternalStorageReadWrite() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, mPermissionsRequired[0]) ||
                ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, mPermissionsRequired[1])) {
            // 2nd and next time tapping "Export data (backup)" menu item when permission denied already
            requestPermissionExternalStorageShowRational();
        } else if (mPermissionStatus.getBoolean(mPermissionsRequired[0], false)) {
            // 3rd (or greater) time tapping "Export data (backup)" menu item when permission has been denied at least twice
            requestPermissionExternalStorageRedirectToSettingsForPermission();
        } else {
            // 1st time tapping "Export data (backup)" menu item
            requestPermissionExternalStorageShowRational();
        }

        // update the shared preference. To allow use ActivityCompat.shouldShowRequestPermissionRationale()
        SharedPreferences.Editor editor = mPermissionStatus.edit();
        // Written after every call, whether or not the system prompt was actually shown, since the
        // rationale dialog may have been cancelled. commit writes synchronously, so the flag is
        // stored before the next tap reads it.
        editor.putBoolean(mPermissionsRequired[0], true);
        editor.putBoolean(mPermissionsRequired[1], true);
        editor.commit();
    }

    /**
     * The system prompt for both permissions appears only after the user confirms this dialog with
     * OK; Cancel closes it and requests nothing.
     */
    private void requestPermissionExternalStorageShowRational() {
        Log.i("ccm", getClass().getName() + ">>sectionBackupLayout.setOnClickListener >> show rational for EXTERNAL_STORAGE permissions");
        //Show Information about why you need the permission
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.dialogTitlePermissionBackup);
        builder.setMessage(R.string.dialogMessagePermissionBackup);
        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ActivityCompat.requestPermissions(SettingsActivity.this, mPermissionsRequired, PERMISSION_CALLBACK_EXTERNAL_STORAGE_CONSTANT);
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
     * Used once the system prompt no longer appears. OK opens this app's details page in the
     * system settings, where storage access can be switched on by hand.
     */
    private void requestPermissionExternalStorageRedirectToSettingsForPermission() {
        Log.i("ccm", getClass().getName() + ">>sectionBackupLayout.setOnClickListener >> redirect to settings to get EXTERNAL_STORAGE permissions");
        // Means the user has selected "Don't allow again" in the previous Permission popup
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.dialogTitlePermissionExport);
        builder.setMessage(R.string.dialogMessagePermissionExport);
        builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" scheme with this app's package name selects the app's own details
                // page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING_EXTERNAL_STORAGE);
                Log.i("ccm", getClass().getName() + ">>requestPermissionExternalStorageRedirectToSettingsForPermission >> Go to Permissions to Grant EXTERNAL STORAGE");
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
     * Sets the title before setSupportActionBar, then turns on the up arrow, whose taps reach
     * onSupportNavigateUp.
     */
    private void addBackButton(Toolbar toolbar) {
        toolbar.setTitle(getResources().getString(R.string.activity_title_settings));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Back and up both run the same empty save hook and then close the screen without setting a
     * result.
     */
    @Override
    public void onBackPressed() {
        // save user input to storage before return to caller
        saveUserInputToStorage(); // not used here

        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // save user input to storage before return to caller
        saveUserInputToStorage(); // not used here

        finish();
        return true;
    }

    private void saveUserInputToStorage() {
    }

    /**
     * Receives the button chosen in the restore confirmation dialog. Only OK under
     * REQUEST_RESTORE_LOCAL_START_DIALOG starts a restore; any other result is only logged.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESTORE_LOCAL_START_DIALOG) {
            if (resultCode == RestoreLocalStartDialogFragment.RESULT_CODE_OK) {
                //Continue the restore
                if (mRestoreLocalTask != null) {
                    // A previous restore task is cancelled with interruption, so the field keeps
                    // only the newest task.
                    mRestoreLocalTask.cancel(true);
                    mRestoreLocalTask = null;
                }
                mRestoreLocalTask = new RestoreLocalTask(SettingsActivity.this);
                // Posted 50 ms later so it starts after this callback has returned, and on the
                // thread pool rather than the serial AsyncTask executor.
                new Handler().postDelayed(() -> mRestoreLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), 50);
            } else {
                Log.d("ccm", getClass().getName() + ">>Canceled the backup process.");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Billing gets the first look at each result. Only results it does not consume, such as
        // the return from the app settings screen, go on to the superclass.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.d("ccm", getClass().getName() + ">onActivityResult: called");
        }
    }

    @Override
    public void onBillingInitialized() {
        // Do nothing.
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Do nothing.
    }

    /**
     * The codes are Play billing response codes, as the log texts name them. Only code 1, user
     * cancelled, does more than log: it also records a FirebaseLogEvent with the source
     * "Settings".
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        switch (errorCode) {
            case 3:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 5:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            case 4:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 0:
                Log.i("ccm", getClass().getName() + ">>onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(this, "Settings");
                Log.i("ccm", getClass().getName() + ">>onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            default:
                Log.e("ccm", getClass().getName() + ">>onBillingError> Unknown error code - " + errorCode);
        }
    }

    /**
     * Releases the billing processor before the superclass teardown so its connection does not
     * outlive the activity.
     */
    @Override
    public void onDestroy() {
        if (mBillingProcessor != null)
            mBillingProcessor.release();

        super.onDestroy();
    }

    /**
     * true shows the tap-blocking overlay and the progress box with the message; false hides both
     * and clears the text. It touches views, so it must be called on the main thread.
     */
    public void setLockScreenUntilSync(boolean lock, String message) {
        if (lock) {
            mDontAllowToCLick.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE); // show progress bar
            mProgressText.setText(message);
        } else {
            mDontAllowToCLick.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.GONE);
            mProgressText.setText("");
        }
    }

    /**
     * Builds the path Download/ccm_backup.json where BackupLocalTask writes it. Returns null if the
     * file does not exist; otherwise an open stream is handed to RestoreHelper.
     */
    private RestoreHelper openRestoreStream() throws IOException {
        // From API 29 the app-specific external Downloads folder is used, which needs no storage
        // permission; older versions use the shared Downloads folder on external storage. The
        // user-facing texts show only Download/ccm_backup.json in both cases.
        File downloadsPath = android.os.Build.VERSION.SDK_INT >= 29 ? getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        mFile = new File(downloadsPath, "ccm_backup.json");

        // A missing file is reported by returning null rather than by throwing, so the caller
        // shows a toast instead of the error dialog.
        if (!mFile.exists()) {
            Log.i("ccm", getClass().getName() + ">> (1568617989) backup file was not able to be found for restore.");
            return null;
        }

        // The open stream goes to the returned RestoreHelper, and this method does not close it; a
        // file that exists but cannot be opened still throws an IOException here.
        FileInputStream fileInputStream = new FileInputStream(mFile);
        return new RestoreHelper(SettingsActivity.this, fileInputStream);
    }

    /**
     * Returns true when backup and restore may be used. When PaidContentHelper reports that a
     * purchase is required, it logs the offer and opens PurchaseActivity with the caller's class
     * name and a premium-required flag. It then returns false, so the tap goes no further.
     */
    private boolean isRequiredPackagePurchased() {
        if (PaidContentHelper.rqPurchaseForBackupRestore(mBillingProcessor)) {
            FirebaseLogEvent.showPurchaseOffer(this, "limitBackupRestoreLocal", PaidContentHelper.getProductIdForPremium(), 1L);

            Intent intent = new Intent(mContext, com.jallemex.constructioncostmanager.Activity.PurchaseActivity.class);
            intent.putExtra("intent.caller.activity.class.name", mContext.getClass().getName());
            intent.putExtra("intent.hint_premium_required.not_for_free", true);
            startActivity(intent);
            return false;
        }
        return true;
    }
}
