/*
 * Lets the user create or edit one payment against a construction position. It loads the position
 * and, when a payment id arrives in the intent, the stored payment and its bill images, then fills
 * the bank spinner, amount, date and note fields. Save writes the payment first and then each bill
 * image, linked through the payment's permanent bill id, and returns to the position details
 * screen. Bill images come from camera or gallery through FilePickUtils after permission checks;
 * each picked file is resized, JPEG-compressed into a shared byte array, previewed, and added to
 * the list on confirm. When the image count sends the user to the purchase screen, form state is
 * written to shared preferences in onSaveInstanceState and read back once in onResume.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.imagepicker.FilePickUtils;
import com.imagepicker.LifeCycleCallBackManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.jallemex.constructioncostmanager.Adapter.BillAdapter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.FormatHelper;
import com.jallemex.constructioncostmanager.utils.ImageHelper;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Also acts as the billing handler for the BillingProcessor created in onCreate, so purchase,
 * error and initialization callbacks arrive in this activity.
 */
public class AddEditPaymentActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Request code for the runtime camera permission request; the next constant is the gallery
     * counterpart.
     */
    private static final int PERMISSION_CALLBACK_CAMERA_CONSTANT = 100;
    private static final int PERMISSION_CALLBACK_GALLERY_CONSTANT = 101;
    /**
     * Request codes for trips to the app settings screen; onActivityResult checks these to re-test
     * permissions and start the matching picker on return.
     */
    private static final int REQUEST_PERMISSION_SETTING_CAMERA = 102;
    private static final int REQUEST_PERMISSION_SETTING_GALLERY = 103;
    /**
     * Preferences file that holds the form while the purchase screen is open; restoreData clears
     * it on every resume, so its contents survive one round trip only.
     */
    private static String SHARED_PREF_PAYMENT_TEMP_DATA = "PaymentTemporaryData";
    /**
     * Flag key; restoreData applies the other keys only when this is stored as true.
     */
    private static String SHARED_PREF_KEY_CALL_PURCHASE_ACTIVITY = "bCallPurchaseActivity";
    private static String SHARED_PREF_KEY_BANK_SPINNER_POSITION = "Key.BankSpinnerPosition";
    private static String SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST = "Key.TextInputLayoutPaidCost";
    private static String SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_DATE = "Key.TextInputLayoutPaidDate";
    private static String SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST_NOTE = "Key.TextInputLayoutPaidCostNote";
    /**
     * Key for the bill image list, stored as Gson JSON.
     */
    private static String SHARED_PREF_KEY_LIST_BILLLIST = "Key.List.BillList";
    /**
     * Hint shown in place of the recycler while the bill list is empty.
     */
    public RelativeLayout wrapperNoBillImageHint;
    private FilePickUtils filePickUtils;
    private LifeCycleCallBackManager lifeCycleCallBackManager;
    private String propertyName;
    private String topicName;
    private Toolbar mToolbar;
    private AppCompatButton btnSave;
    private AppCompatButton btnCancel;
    private FloatingActionButton fabAddImage;
    private ConstraintLayout cardPopupCameraGalleryBackground;
    private CardView cardPopupCameraGallery;
    private ConstraintLayout btnTakeFromCamera;
    private ConstraintLayout btnTakeFromGallery;
    private ConstraintLayout cardPopupPreviewImage;
    private ImageView capturedImage;
    /**
     * Banks in the same order as the spinner entries, so a spinner position indexes directly into
     * this list.
     */
    private List<BankDatabase> mListOfBankForSpinner;
    /**
     * Bill images shown by billAdapter; the adapter holds this same list object, so additions and
     * restores change it in place and then notify the adapter.
     */
    private List<PositionImageDatabase> billList;
    private RecyclerView recyclerViewBillImages;
    /**
     * Serves both as Context and as the Activity that permission requests and dialogs need.
     */
    private Activity mContext = AddEditPaymentActivity.this;
    private FormatHelper fHelper = new FormatHelper();
    /**
     * Navigation targets built at the end of onCreate; the callIntent methods throw if they are
     * still null when called.
     */
    private Intent mIntentBack = null;
    private Intent mIntentCancel = null;
    private Intent mIntentSave = null;
    /**
     * Position the payment belongs to, loaded from the position.id extra; its property, topic and
     * position names are copied onto the payment and its images on save.
     */
    private PositionDatabase mPosition = null;
    /**
     * Stays null for a new payment until Save creates it; whether it is non-null during setup is
     * what switches the screen into edit mode.
     */
    private BankForparticularPropertyDatabase mPayment = null;
    private Spinner spinnerBankNameList;
    private TextView textPositionName;
    private TextView textBankLimitAmount;
    private TextInputLayout textInputLayoutPaidCost;
    private TextInputLayout textInputLayoutPaidDate;
    private TextInputLayout textInputLayoutPaidCostNote;
    private ProgressBar mProgressBar;
    private RelativeLayout mProgressContainer;
    private TextView mProgressText;
    private RelativeLayout mDontAllowToCLick;
    private Toast mCancelToast;
    /**
     * Last compressed JPEG from onFileChoose, read by the preview's save button; reset to null at
     * the start of each pick so a failed load does not reuse an older image.
     */
    private byte[] byteArrayImage;
    /**
     * Set when the purchase screen is launched from the add-image button; it makes
     * onSaveInstanceState persist the form and is stored so restoreData knows to apply it.
     */
    private boolean bCallPurchaseActivity = false;

    private BillAdapter billAdapter;
    private TextView textEstimateCostLeftAmount;
    private TextView textPaidExtraAmount;
    private LinearLayout wrapperTextEstimatedCostLeft;
    private LinearLayout wrapperTextPaidExtra;
    private BillingProcessor mBillingProcessor;
    /**
     * Keeps the amount field to digits with at most one decimal separator matching the device
     * locale. Typed single characters are rejected when they are the other separator or a second
     * separator; pasted or set text with several characters is normalised instead of rejected.
     */
    private InputFilter filterInputCostEstimation = (source, start, end, dest, dstart, dend) -> {
        String sInput = "";
        // check the existing text in edit text
        String sAlreadyExistingText = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
        // Read from the default locale on each call, so the rule follows the locale without
        // rebuilding the filter.
        char cDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // Returning an empty string from an InputFilter drops the inserted text; returning source
        // keeps it unchanged.
        if (source.length() == 1) {  // input is one character
            // Under a comma locale a typed dot is dropped, and under a dot locale a typed comma is
            // dropped, so the field never gets the foreign separator one key at a time.
            if (cDecimalSeparator == ',' && source.charAt(0) == '.') {
                return "";
            } else if (cDecimalSeparator == '.' && source.charAt(0) == ',') {
                return "";
            } else {
                // first check if you have dot or comma in existing text can't insert another dot or comma
                if (countChar(sAlreadyExistingText, cDecimalSeparator) > 0 && source.charAt(0) == cDecimalSeparator)
                    return "";
                // Digits and the first separator pass here; the LengthFilter placed after this
                // filter still caps the total length.
                return source;
            }
        } else if (source.length() > 1) { // input is > one character
            // Marks multi-character input that contains the separator the locale does not use.
            boolean bOnlyCommaOrDot = false;
            if (cDecimalSeparator == ',' && countChar(source.toString(), '.') > 0)
                bOnlyCommaOrDot = true;
            if (cDecimalSeparator == '.' && countChar(source.toString(), ',') > 0)
                bOnlyCommaOrDot = true;
            // result can only have 1 dot or 1 comma, also when decimal is dot it can't have comma, when comma it can't have dot
            if (!(countChar(source.toString(), cDecimalSeparator) > 1 || bOnlyCommaOrDot)) {
                return source;
            } else {
                // Reaching this branch means source holds at least one separator of either kind,
                // so the loop below always finds one to keep.
                if (countChar(source.toString(), ",.") >= 1) {
                    Boolean firstUsed = true;
                    // Walks from the end so the last separator found becomes the decimal point and
                    // earlier ones are deleted; deleting while walking backward leaves the indexes
                    // still to visit unchanged. Example with ',' as separator: "1.234,5" keeps the
                    // comma at index 5, removes the dot at index 1 and yields "1234,5"; with '.'
                    // as separator "1,234.5" becomes "1234.5".
                    for (int i = source.length() - 1; i >= 0; i--) {
                        // Any other character, such as a letter, space or minus sign, rejects the
                        // whole input by returning the empty string.
                        if (!Character.isDigit(source.charAt(i)) && (source.charAt(i) != ',') && (source.charAt(i) != '.')) {
                            return sInput;
                        }

                        if ((source.charAt(i) == ',') || (source.charAt(i) == '.')) {
                            StringBuilder builder = new StringBuilder(source);
                            if (firstUsed) {
                                // The kept separator is rewritten to the locale one, so "12.5"
                                // pasted under a comma locale becomes "12,5".
                                builder.setCharAt(i, cDecimalSeparator);
                                firstUsed = false;
                            } else {
                                builder.deleteCharAt(i);
                            }
                            source = builder.toString();
                        }
                    }
                    return source;
                } else {
                    Toast.makeText(mContext, "Illegal Input", Toast.LENGTH_SHORT).show();
                    return sInput;
                }
            }
        }
        // Reached for an empty source, which is what a deletion passes in, so deletions are never
        // blocked.
        return source;
    };
    /**
     * Receives the file path of a captured or picked image together with the request code used to
     * start the pick.
     */
    private FilePickUtils.OnFileChoose onFileChoose = new FilePickUtils.OnFileChoose() {
        @Override
        public void onFileChoose(String filePath, int requestCode) {

            Bitmap bitmapResized;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayImage = null;

            // 115 = camera, 111 = gallery
            if (requestCode == Constant.REQUEST_CODE_CAMERA || requestCode == Constant.REQUEST_CODE_GALLERY) {

                try {
                    // Decodes the full file into memory; the preview shows this full bitmap, while
                    // only the resized copy is compressed for storage.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(filePath)));

                    // The preview opens before resizing so the user sees the image; its save
                    // button later reads byteArrayImage filled below.
                    showPopupPreviewImage(true);

                    Log.d("ccm", getClass().getName() + ">FilePickUtils.OnFileChoose: image in captured size " + String.format("%.02f", (float)(bitmap.getByteCount() / 1024 / 1024)) + "Mb");

                    capturedImage.setImageBitmap(bitmap);

                    // ImageHelper shrinks images larger than its allowed maximum before
                    // compression.
                    bitmapResized = ImageHelper.resizeImageBiggerThanMaxAllowed(bitmap);

                    Log.d("ccm", getClass().getName() + ">FilePickUtils.OnFileChoose: image resize which will be used in cloud " + String.format("%.03f", (float)(bitmapResized.getByteCount() / 1024 / 1024)) + "Mb");

                    // JPEG quality 30 out of 100 trades image detail for a small byte array.
                    bitmapResized.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);

                    byteArrayImage = byteArrayOutputStream.toByteArray();

                    Log.d("ccm", getClass().getName() + ">FilePickUtils.OnFileChoose: image size compressed, which will be used in cloud " + String.format("%.03f", (float) (byteArrayImage.length / 1024)) + "kb");

                    // Lifts the overlay set by fetchImageFromCamera or fetchImageFromGallery, here
                    // on success and in the catch on failure.
                    setLockScreenUntilSync(false, "Loading...");

                } catch (IOException e) {
                    setLockScreenUntilSync(false, "Loading...");
                    // Only used to name the image source in the error log.
                    String source = (requestCode == Constant.REQUEST_CODE_CAMERA) ? "camera" : (requestCode == Constant.REQUEST_CODE_GALLERY) ? "gallery" : "unknown";
                    Log.e("ccm", getClass().getName() + ">FilePickUtils.OnFileChoose: Could not get image from " + source);
                }


            }
        }
    };

    /**
     * Counts occurrences of one character; an empty string gives 0.
     */
    public int countChar(String str, char c) {
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c)
                count++;
        }

        return count;
    }

    /**
     * Sums the counts of each character in s, so countChar("1.2,3", ",.") is 2; a character
     * repeated in s is counted once per repeat.
     */
    public int countChar(String str, String s) {
        int count = 0;

        for (int i = 0; i < s.length(); i++) {
            count += countChar(str, s.charAt(i));
        }

        return count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_payment);

        // FilePickUtils needs this activity and the choose callback; its lifecycle manager is kept
        // so activity results can be forwarded to it.
        filePickUtils = new FilePickUtils(mContext, onFileChoose);
        lifeCycleCallBackManager = filePickUtils.getCallBackManager();

        // The toolbar must be found before setSupportActionBar and addBackButton use it.
        setupToolbar();
        setSupportActionBar(mToolbar);
        addBackButton();

        setupBtnSave();
        setupBtnCancel();

        mProgressContainer = findViewById(R.id.progress_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressText = findViewById(R.id.progress_text);

        // Created here and released in onDestroy; the purchases it loads are what
        // PaidContentHelper receives when the add-image button decides whether premium is needed.
        mBillingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", AddEditPaymentActivity.this);
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
        // click here to disable it so no clicking allow
        mDontAllowToCLick = findViewById(R.id.dont_allow_to_click);
        // The overlay swallows taps while an image loads and keeps at most one please-wait toast
        // on screen by cancelling the previous one first.
        mDontAllowToCLick.setOnClickListener(v -> {
            if (mCancelToast != null) {
                mCancelToast.cancel();
            }
            mCancelToast = Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT);
            mCancelToast.show();
        });

        propertyName = getIntent().getStringExtra("property_name");
        topicName = getIntent().getStringExtra("topic_name");

        // -1 is the default returned when the extra is absent.
        final long id = getIntent().getLongExtra("position.id", -1);
        if (id != -1) {
            mPosition = PositionDatabase.findById(PositionDatabase.class, id);
        } else {
            Log.e("ccm", getClass().getName() + ">> No position id was handover to the class!");
        }

        Log.d("ccm", getClass().getName() + ">>onCreate: done with propertyName=" + propertyName + " and topicName=" + topicName + " and id=" + id);

        // Same -1 default; a real payment id switches the title to edit, otherwise the title reads
        // new payment.
        final long paymentId = getIntent().getLongExtra("payment.id", -1);
        if (paymentId != -1) {
            // load external data when a payment id was handed over (otherwise it would be an insert)
            mPayment = BankForparticularPropertyDatabase.findById(BankForparticularPropertyDatabase.class, paymentId);

            final String titleEditPayment = getResources().getString(R.string.title_edit_payment);
            setToolbarTitle(titleEditPayment);
            Log.i("ccm", getClass().getName() + ">> Payment id was handover -> Edit payment");
        } else {
            final String titleNewPayment = getResources().getString(R.string.title_new_payment);
            setToolbarTitle(titleNewPayment);

            Log.i("ccm", getClass().getName() + ">> No Payment id was handover --> Add new payment");
        }

        textPositionName = findViewById(R.id.text_position_name);
        textPositionName.setText(mPosition.getPositionName());

        wrapperTextEstimatedCostLeft = findViewById(R.id.wrapper_text_estimated_cost_left);
        textEstimateCostLeftAmount = findViewById(R.id.text_estimate_cost_left_amount);
        wrapperTextPaidExtra = findViewById(R.id.wrapper_text_paid_extra);
        textPaidExtraAmount = findViewById(R.id.text_paid_extra_amount);

        // Remaining budget of the position, shown as cost left when zero or more, or as its
        // absolute value under paid extra when negative. Example: estimate 1000 with stored
        // payments 300 and 900 gives -200, so the paid-extra row shows 200 and the cost-left row
        // is hidden.
        double dCostLeft = getCostLeft();
        if (dCostLeft >= 0.0) {
            wrapperTextEstimatedCostLeft.setVisibility(View.VISIBLE);
            wrapperTextPaidExtra.setVisibility(View.GONE);
            textEstimateCostLeftAmount.setText(fHelper.parseDoubleToStringAmount(dCostLeft));
        } else {
            double dPaidExtra = Math.abs(dCostLeft);
            wrapperTextEstimatedCostLeft.setVisibility(View.GONE);
            wrapperTextPaidExtra.setVisibility(View.VISIBLE);
            textPaidExtraAmount.setText(fHelper.parseDoubleToStringAmount(dPaidExtra));
        }

        // Runs after mPayment is loaded because the spinner preselects the payment's bank.
        setupSpinnerBankList();

        textInputLayoutPaidCost = findViewById(R.id.textInputLayoutPaidCost);
        // The locale decimal filter runs before the length cap, whose maximum comes from an
        // integer resource.
        textInputLayoutPaidCost.getEditText().setFilters(new InputFilter[]{
                filterInputCostEstimation,
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_cost_value_input))});

        textInputLayoutPaidCost = findViewById(R.id.textInputLayoutPaidCost);
        if (mPayment != null) {
            // An edited payment shows its stored used amount in edit format; a new one starts from
            // the formatted zero amount.
            textInputLayoutPaidCost.getEditText().setText(fHelper.parseDoubleToStringAmountForEdit(mPayment.getUsedAmount()));
        } else {
            textInputLayoutPaidCost.getEditText().setText(fHelper.parseDoubleToStringAmountForEdit(0.00));
        }

        textInputLayoutPaidDate = findViewById(R.id.textInputLayoutPaidDate);
        if (mPayment != null) {
            // The stored date text is shown as it was saved, without parsing.
            textInputLayoutPaidDate.getEditText().setText(mPayment.getPaidDate());
        } else {
            textInputLayoutPaidDate.getEditText().setText("");
        }
        // Tapping the date field opens a picker starting at today rather than at the stored date;
        // the picked date replaces the field text.
        textInputLayoutPaidDate.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                Date pickedDate = calendar.getTime();
                                // The display string from DateHelper is exactly what Save later
                                // stores as the paid date.
                                String sPickedDate = DateHelper.convertToStringShort(mContext, pickedDate);
                                textInputLayoutPaidDate.getEditText().setText(sPickedDate);
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );

                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        textInputLayoutPaidCostNote = findViewById(R.id.textInputLayoutPaidCostNote);
        if (mPayment != null) {
            textInputLayoutPaidCostNote.getEditText().setText(mPayment.getNote());
        } else {
            textInputLayoutPaidCostNote.getEditText().setText("");
        }

        // Loads the bill list before the add-image and preview save buttons that read and extend
        // it are wired up.
        setupRecyclerForBillImages();
        setupPopupToTakeImage();
        setupButtonTakeFromCamera();
        setupButtonTakeFromGallery();

        fabAddImage = findViewById(R.id.floatingActionButtonAddImage);
        fabAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts list entries that have no database id; this count and the billing
                // processor go to PaidContentHelper, which decides whether the purchase screen
                // comes first.
                int iNumDbBill = 0;

                for (int i = 0; i < billList.size(); i++) {
                    if (billList.get(i).getId() == null) {
                        iNumDbBill++;
                    }
                }

                if (PaidContentHelper.rqPurchaseForPaymentImages(mBillingProcessor, iNumDbBill)) {
                    // Marks that the form must be persisted, because leaving for the purchase
                    // screen triggers onSaveInstanceState.
                    bCallPurchaseActivity = true;
                    FirebaseLogEvent.showPurchaseOffer(mContext, "limitPaymentImages", PaidContentHelper.getProductIdForPremium(), 1L);
                    Intent purchaseIntent = new Intent(mContext, PurchaseActivity.class);
                    // The purchase screen gets the caller class name and the same property, topic
                    // and position extras, plus a flag that the limit was reached.
                    purchaseIntent.putExtra("intent.caller.activity.class.name", mContext.getClass().getName());
                    purchaseIntent.putExtra("property_name", propertyName);
                    purchaseIntent.putExtra("topic_name", topicName);
                    purchaseIntent.putExtra("position.id", mPosition.getId());
                    purchaseIntent.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivityForResult(purchaseIntent, Activity.RESULT_OK);
                } else {
                    // No purchase needed: the camera/gallery chooser opens.
                    showPopupCameraGallery(true);
                }

            }
        });

        // All three exits lead to position details with the same property, topic and position id
        // extras, using the id exactly as read from the intent.
        setIntentBack(PositionDetailsActivity.class);
        mIntentBack.putExtra("property_name", propertyName);
        mIntentBack.putExtra("topic_name", topicName);
        mIntentBack.putExtra("position.id", id);

        setIntentCancel(PositionDetailsActivity.class);
        mIntentCancel.putExtra("property_name", propertyName);
        mIntentCancel.putExtra("topic_name", topicName);
        mIntentCancel.putExtra("position.id", id);

        setIntentSave(PositionDetailsActivity.class);
        mIntentSave.putExtra("property_name", propertyName);
        mIntentSave.putExtra("topic_name", topicName);
        mIntentSave.putExtra("position.id", id);
    }

    protected void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar);
    }

    protected void setupBtnSave() {
        btnSave = findViewById(R.id.buttonSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ccm", getClass().getName() + ">>btnSave>>onClick: done");

                // The spinner position doubles as the index into mListOfBankForSpinner;
                // INVALID_POSITION means there is no bank to pick.
                int iIdSelectedBank = spinnerBankNameList.getSelectedItemPosition();
                if (iIdSelectedBank == AdapterView.INVALID_POSITION) {
                    Toast.makeText(mContext, R.string.please_add_bank, Toast.LENGTH_SHORT).show();
                    return;
                }
                BankDatabase bankDatabase = mListOfBankForSpinner.get(iIdSelectedBank);

                if (mPayment == null) {
                    mPayment = new BankForparticularPropertyDatabase();
                    // a new payment gets the number of stored payments minus one as permanent bill id,
                    // counted up while a stored payment holds that id
                    int iLastBillIdIndexForDb = BankForparticularPropertyDatabase.listAll(BankForparticularPropertyDatabase.class).size() - 1;
                    // Example: with 4 stored payments the search starts at 3; if a payment already
                    // holds "3" it tries 4, and so on until no stored payment holds the candidate.
                    // With an empty table the first candidate is -1.
                    while (BankForparticularPropertyDatabase.count(BankForparticularPropertyDatabase.class, "bill_Id_Permanent = ?", new String[]{String.valueOf(iLastBillIdIndexForDb)}) > 0)
                        iLastBillIdIndexForDb++;
                    // Only new payments get an id here; an edited payment keeps its id, which its
                    // stored images already reference.
                    mPayment.setBillIdPermanent(String.valueOf(iLastBillIdIndexForDb));
                }
                mPayment.setPropertyName(mPosition.getPropertyName());
                mPayment.setTopicName(mPosition.getTopicName());
                mPayment.setPositionName(mPosition.getPositionName());
                mPayment.setBankName(bankDatabase.getBankName());
                // The bank limit and the used amount both take the same parsed amount text.
                mPayment.setBankLimitForThisProperty(fHelper.parseStringToDoubleAmount(textInputLayoutPaidCost.getEditText().getText().toString()));
                mPayment.setUsedAmount(fHelper.parseStringToDoubleAmount(textInputLayoutPaidCost.getEditText().getText().toString()));

                // The paid date is stored as the displayed text, which is empty if no date was
                // picked.
                mPayment.setPaidDate(textInputLayoutPaidDate.getEditText().getText().toString());
                mPayment.setNote(textInputLayoutPaidCostNote.getEditText().getText().toString());
                mPayment.save();

                // as last before finish loop through the list and save all data since the mPayment Table has been save and has the right id
                for (int i = 0; i < billList.size(); i++) {
                    billList.get(i).setPropertyName(mPosition.getPropertyName());
                    billList.get(i).setTopicName(mPosition.getTopicName());
                    billList.get(i).setPositionName(mPosition.getPositionName());
                    billList.get(i).setBankName(mPayment.getBankName());
                    // Links each image to the payment through the permanent bill id, the same key
                    // setupRecyclerForBillImages filters on when this payment is edited later.
                    billList.get(i).setPositionBankId(String.valueOf(mPayment.getBillIdPermanent()));
                    // Images loaded from storage are saved again along with new ones, picking up a
                    // changed bank name.
                    billList.get(i).save();
                }

                // Finishes this screen before starting position details so it is not left on the
                // back stack.
                finish();
                callIntentSave();
            }
        });
    }

    protected void setupBtnCancel() {
        btnCancel = findViewById(R.id.buttonCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ccm", getClass().getName() + ">>btnCancel>>onClick: done");

                // Toggles the soft keyboard before leaving; callIntentCancel then starts position
                // details and finishes this screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                callIntentCancel();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the purchase detour persists the form; other state saves do not go through
        // saveData.
        if (bCallPurchaseActivity) {
            saveData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //set data
        restoreData();

        Log.d("ccm", getClass().getName() + ">>onResume: done");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the purchase flag, spinner position, the three field texts and the bill list as JSON;
     * apply writes the file in the background.
     */
    private void saveData() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences
                (SHARED_PREF_PAYMENT_TEMP_DATA, Context.MODE_PRIVATE).edit();

        editor.putBoolean(SHARED_PREF_KEY_CALL_PURCHASE_ACTIVITY, bCallPurchaseActivity);
        editor.putInt(SHARED_PREF_KEY_BANK_SPINNER_POSITION, spinnerBankNameList.getSelectedItemPosition());
        editor.putString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST, textInputLayoutPaidCost.getEditText().getText().toString());
        editor.putString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_DATE, textInputLayoutPaidDate.getEditText().getText().toString());
        editor.putString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST_NOTE, textInputLayoutPaidCostNote.getEditText().getText().toString());

        // bill list to JSON and store it to shared preferences
        Gson gson = new Gson();
        String jsonList = gson.toJson(billList);
        editor.putString(SHARED_PREF_KEY_LIST_BILLLIST, jsonList);

        editor.apply();
    }

    private void restoreData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREF_PAYMENT_TEMP_DATA, Context.MODE_PRIVATE);

        // Without the stored flag nothing is restored, but the file is still cleared below.
        if (sharedPreferences.getBoolean(SHARED_PREF_KEY_CALL_PURCHASE_ACTIVITY, false)) {

            // Default 0 selects the first bank if the key is missing.
            spinnerBankNameList.setSelection(sharedPreferences.getInt(SHARED_PREF_KEY_BANK_SPINNER_POSITION, 0));
            textInputLayoutPaidCost.getEditText().setText(sharedPreferences.getString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST, ""));
            textInputLayoutPaidDate.getEditText().setText(sharedPreferences.getString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_DATE, ""));
            textInputLayoutPaidCostNote.getEditText().setText(sharedPreferences.getString(SHARED_PREF_KEY_TEXT_INPUT_LAYOUT_PAID_COST_NOTE, ""));

            Gson gson = new Gson();
            // TypeToken captures the generic List type so Gson rebuilds PositionImageDatabase
            // elements instead of generic maps.
            Type type = new TypeToken<List<PositionImageDatabase>>() {
            }.getType();
            // Cleared and refilled in place because billAdapter holds this same list object.
            billList.clear();
            billList.addAll(gson.<List<PositionImageDatabase>>fromJson(sharedPreferences.getString(SHARED_PREF_KEY_LIST_BILLLIST, ""), type));
            // A full refresh is needed because every row may differ after the restore.
            billAdapter.notifyDataSetChanged();

            // Refreshes hint visibility for the restored list, which may be empty.
            switchNoBillImageHintActiveOrNotActive();

        }

        //clear data
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing every key means the snapshot is used at most once, so a later resume leaves the
        // current form untouched.
        editor.clear();
        editor.apply();
    }

    @Override
    public void onBackPressed() {

        // Back first closes the camera/gallery chooser if it is open; otherwise it leaves to the
        // back target.
        if (cardPopupCameraGallery.getVisibility() == View.VISIBLE) {
            showPopupCameraGallery(false);
        } else {
            // finish runs before functionBack so this screen is removed while the back intent
            // starts position details.
            finish();
            functionBack();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        functionBack();
        return true;
    }

    private void functionBack() {
        // close keyboard even when not used
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Throws if the back intent was never set; onCreate sets it as its last step.
        callIntentBack();
    }

    protected void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    /**
     * Calls setSupportActionBar so the action bar exists before the home-as-up settings are
     * applied to it.
     */
    protected void addBackButton() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    protected void setIntentBack(Class cls) {
        mIntentBack = new Intent(mContext, cls);
    }

    /**
     * Throws when setIntentBack has not run; unlike callIntentCancel it does not finish, so its
     * callers finish first.
     */
    protected void callIntentBack() {
        if (mIntentBack == null) {
            throw new NullPointerException(getClass().getName() + ">>callIntentBack: intent is null");
        } else {
            mContext.startActivity(mIntentBack);
        }
    }

    protected void setIntentCancel(Class cls) {
        mIntentCancel = new Intent(mContext, cls);
    }

    /**
     * Starts the cancel target and then finishes this screen.
     */
    protected void callIntentCancel() {
        if (mIntentCancel == null) {
            throw new NullPointerException(getClass().getName() + ">>callIntentCancel: intent is null");
        } else {
            mContext.startActivity(mIntentCancel);
            finish();
        }
    }

    protected void setIntentSave(Class cls) {
        mIntentSave = new Intent(mContext, cls);
    }

    /**
     * Does not finish; the save button calls finish before this.
     */
    protected void callIntentSave() {
        if (mIntentSave == null) {
            throw new NullPointerException(getClass().getName() + ">>callIntentSave: intent is null");
        } else {
            mContext.startActivity(mIntentSave);
        }
    }

    /**
     * Shows or hides the click-catching overlay and the progress container together; unlocking
     * also clears the progress text.
     */
    public void setLockScreenUntilSync(boolean lock, String message) {
        if (lock) {
            mDontAllowToCLick.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);
            mProgressText.setText(message);
        } else {
            mDontAllowToCLick.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.GONE);
            mProgressText.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return from the app settings screen: the camera starts only if both camera permissions
        // are now granted.
        if (requestCode == REQUEST_PERMISSION_SETTING_CAMERA) {
            Log.i("ccm", getClass().getName() + ">>onActivityResult>> with camera settings request");

            // Got camera permission from settings
            if (ActivityCompat.checkSelfPermission(mContext, SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[0])
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[1])
                    == PackageManager.PERMISSION_GRANTED) {
                fetchImageFromCamera();
            }
        }

        // Same recheck for the gallery, which needs only its first permission entry.
        if (requestCode == REQUEST_PERMISSION_SETTING_GALLERY) {
            Log.i("ccm", getClass().getName() + ">>onActivityResult>> with gallery settings request");

            // Got gallery permission from settings
            if (ActivityCompat.checkSelfPermission(mContext, SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_GALLERY[0])
                    == PackageManager.PERMISSION_GRANTED) {
                fetchImageFromGallery();
            }
        }

        // A cancelled result from any launched screen, such as backing out of the camera or
        // gallery, lifts the overlay that the fetch methods set.
        if (resultCode == Activity.RESULT_CANCELED) {
            setLockScreenUntilSync(false, null);
        }


        // Forwarded last so FilePickUtils receives the results of the pickers it started.
        if (lifeCycleCallBackManager != null)
            lifeCycleCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection opened in onCreate before the activity is torn down.
        if (mBillingProcessor != null) mBillingProcessor.release();
        super.onDestroy();
    }

    /**
     * Subtracts the used amount of every payment stored for the same property, topic and position
     * names from the position's estimate; when editing, this includes the stored amount of the
     * payment being edited.
     */
    private double getCostLeft() {
        double dCostLeft = mPosition.getEstimateCost();
        List<BankForparticularPropertyDatabase> mListPayment = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                "property_Name = ? and topic_Name = ? and position_Name = ?",
                mPosition.getPropertyName(), mPosition.getTopicName(), mPosition.getPositionName());
        for (int i = 0; i < mListPayment.size(); i++) {
            dCostLeft = dCostLeft - mListPayment.get(i).getUsedAmount();
        }
        return dCostLeft;
    }

    private void setupSpinnerBankList() {
        spinnerBankNameList = findViewById(R.id.spinner_bank_list);
        textBankLimitAmount = findViewById(R.id.text_bank_limit_amount);

        // Spinner entries are built in listAll order, keeping positions aligned with
        // mListOfBankForSpinner.
        mListOfBankForSpinner = BankDatabase.listAll(BankDatabase.class);
        List<String> spinnerArray = new ArrayList<>();
        int iBankSelected = -1;
        for (int i = 0; i < mListOfBankForSpinner.size(); i++) {
            spinnerArray.add(mListOfBankForSpinner.get(i).getBankName());
            // For an edited payment, the bank whose name equals the stored name is remembered;
            // with duplicate names the last match wins, and -1 means none matched, so the spinner
            // keeps its default first entry.
            if (mPayment != null && mPayment.getBankName() != null && !mPayment.getBankName().equals(""))
                if (mListOfBankForSpinner.get(i).getBankName().equals(mPayment.getBankName())) {
                    iBankSelected = i;
                }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerBankNameList.setAdapter(adapter);
        spinnerBankNameList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Shows the selected bank's remaining room as total minus used, e.g. 5000 total
                // and 1200 used gives 3800.
                double dBankLimitAmount = mListOfBankForSpinner.get(position).getTotalAmount() - mListOfBankForSpinner.get(position).getUsedAmount();

                textBankLimitAmount.setText(fHelper.parseDoubleToStringAmount(dBankLimitAmount));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (iBankSelected != -1)
            spinnerBankNameList.setSelection(iBankSelected);
    }

    private void setupRecyclerForBillImages() {
        recyclerViewBillImages = findViewById(R.id.recyclerViewBillImages);
        wrapperNoBillImageHint = findViewById(R.id.wrapperNoBillImageHint);

        // Editing loads stored images matching property and topic from the intent extras plus the
        // position name, the payment's permanent bill id and its bank name; a new payment starts
        // with an empty list.
        if (mPayment != null) {
            billList = PositionImageDatabase.find(PositionImageDatabase.class,
                    "property_Name = ? " +
                            " and topic_Name = ?" +
                            " and position_Name = ?" +
                            " and position_Bank_Id = ?" +
                            " and bank_Name = ? " ,
                    propertyName, topicName,
                    mPosition.getPositionName(),
                    String.valueOf(mPayment.getBillIdPermanent()),
                    mPayment.getBankName()
                );
        } else {
            billList = new ArrayList<PositionImageDatabase>();
        }

        switchNoBillImageHintActiveOrNotActive();

        // The adapter gets this list object itself, so later adds and restores show up after a
        // notify call.
        billAdapter = new BillAdapter(billList);

        recyclerViewBillImages.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerViewBillImages.setLayoutManager(layoutManager);
        recyclerViewBillImages.setAdapter(billAdapter);
    }

    /**
     * Shows the hint when billList is empty and the recycler otherwise.
     */
    private void switchNoBillImageHintActiveOrNotActive() {
        if (billList.size() > 0) {
            wrapperNoBillImageHint.setVisibility(View.GONE);
            recyclerViewBillImages.setVisibility(View.VISIBLE);
        } else {
            wrapperNoBillImageHint.setVisibility(View.VISIBLE);
            recyclerViewBillImages.setVisibility(View.GONE);
        }
    }

    /**
     * The dimmed background and the card are shown and hidden together; tapping the background
     * closes both.
     */
    private void showPopupCameraGallery(boolean setvisible) {
        if (setvisible) {
            cardPopupCameraGalleryBackground.setVisibility(View.VISIBLE);
            cardPopupCameraGallery.setVisibility(View.VISIBLE);
        } else {
            cardPopupCameraGalleryBackground.setVisibility(View.GONE);
            cardPopupCameraGallery.setVisibility(View.GONE);
        }
    }

    private void setupPopupToTakeImage() {
        cardPopupCameraGallery = findViewById(R.id.card_popup_camera_gallery);
        cardPopupCameraGalleryBackground = findViewById(R.id.card_popup_camera_gallery_background);
        cardPopupCameraGalleryBackground.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                showPopupCameraGallery(false);
            }
        });

        cardPopupPreviewImage = findViewById(R.id.cardPopupPreviewImage);
        capturedImage = findViewById(R.id.captured_image);

        // Scoped to the preview card because the form's own save and cancel buttons carry the same
        // ids.
        AppCompatButton btnSave = cardPopupPreviewImage.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                showPopupPreviewImage(false);

                Toast.makeText(v.getContext(), R.string.hint__image_attached, Toast.LENGTH_SHORT).show();

                // Confirming the preview creates an image record with only the position name and
                // image set here; the other link fields are filled when the payment is saved.
                PositionImageDatabase image = new PositionImageDatabase();
                image.setPositionName(mPosition.getPositionName());
                image.setBillImage(ImageHelper.convert(byteArrayImage));

                billList.add(image);
                // Notifies only the appended row, at the new last index.
                billAdapter.notifyItemInserted(billList.size() - 1);

                updateViewBasedOnItemInList();

                Log.i("ccm", getClass().getName() + " Items in billAdapter= " + billList.size());
            }
        });

        AppCompatButton btnCancel = cardPopupPreviewImage.findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                showPopupPreviewImage(false);
            }
        });
    }

    /**
     * Same hint-or-list rule as switchNoBillImageHintActiveOrNotActive, applied after an image is
     * added.
     */
    public void updateViewBasedOnItemInList() {
        if (billList.size() > 0) {
            wrapperNoBillImageHint.setVisibility(View.GONE);
            recyclerViewBillImages.setVisibility(View.VISIBLE);
        } else {
            wrapperNoBillImageHint.setVisibility(View.VISIBLE);
            recyclerViewBillImages.setVisibility(View.GONE);
        }
    }

    private void showPopupPreviewImage(boolean setvisible) {
        if (setvisible) {
            cardPopupPreviewImage.setVisibility(View.VISIBLE);
        } else {
            cardPopupPreviewImage.setVisibility(View.GONE);
        }
    }

    private boolean isVisiblePopupPreviewImage() {
        return (cardPopupPreviewImage.getVisibility() == View.VISIBLE);
    }

    private void setupButtonTakeFromCamera() {

        btnTakeFromCamera = findViewById(R.id.btnTakeFromCamera);
        btnTakeFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The camera starts at once only when permissions are already held; otherwise the
                // check asks for them, and a return from the settings screen starts it in
                // onActivityResult.
                if (checkPermissionsAndAsForItCamera()) {
                    fetchImageFromCamera();
                }
            }
        });
    }

    private void setupButtonTakeFromGallery() {
        btnTakeFromGallery = findViewById(R.id.btnTakeFromGallery);
        btnTakeFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (checkPermissionsAndAsForItGallery()) {
                    fetchImageFromGallery();
                }
            }
        });
    }

    /**
     * Returns true only when both camera permissions listed in SHARED_PREF_KEY_PERMISSION_CAMERA
     * are granted. Otherwise it takes one of three paths: a rationale dialog whose OK requests the
     * permissions, a dialog that opens the app settings when the stored flag says the user was
     * asked before and no rationale is due, or a direct request.
     */
    private boolean checkPermissionsAndAsForItCamera() {
        SharedPreferencesPermission sharedPreferencesPermission = new SharedPreferencesPermission(mContext);

        FirebaseLogEvent.buttonAddImageFromCamera(mContext);

        /* Check and ask for camera permissions */
        if (ActivityCompat.checkSelfPermission(mContext,
                SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[0]) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext,
                        SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[1]) ==
                        PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItCamera--> checked camera permissions");

            // Check if permission is already denied but still need ask user
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                    SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                            SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA[1])) {
                // If that is the case show a reason why we want the permissions
                Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItCamera--> show rational for camera permissions");

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialogTitlePermissionCamera);
                builder.setMessage(R.string.dialogMessagePermissionCamera);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(
                                mContext,
                                SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA,
                                PERMISSION_CALLBACK_CAMERA_CONSTANT
                        );
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if (sharedPreferencesPermission.isCameraGranted()) {
                Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItCamera--> redirect to settings to get camera permissions");

                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialogTitlePermissionCamera);
                builder.setMessage(R.string.dialogMessagePermissionCamera);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // REQUEST_PERMISSION_SETTING_CAMERA lets onActivityResult recheck and
                        // start the camera on return.
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_CAMERA);
                        Log.i("ccm", "positionFolder-->fromCamera-->setOnClickListener--> Go to Permissions to Grant CAMERA");
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                //just request the permission
                ActivityCompat.requestPermissions(
                        mContext,
                        SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_CAMERA,
                        PERMISSION_CALLBACK_CAMERA_CONSTANT
                );
            }
        }

        //Store information that user already checked permissions
        sharedPreferencesPermission.setCameraGranted(true);
        // Reached only when permissions are missing; the flag stored just before marks that the
        // user has been asked, which enables the settings path next time.
        return false;
    }

    /**
     * Gallery version of the camera check: tests only the first entry of
     * SHARED_PREF_KEY_PERMISSION_GALLERY and uses the gallery request and settings codes.
     */
    private boolean checkPermissionsAndAsForItGallery() {
        SharedPreferencesPermission sharedPreferencesPermission = new SharedPreferencesPermission(mContext);

        FirebaseLogEvent.buttonAddImageFromGallery(mContext);

        /* Check and ask for gallery permissions */
        if (ActivityCompat.checkSelfPermission(mContext,
                SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_GALLERY[0]) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItGallery--> checked gallery permissions");

            //Check if permission is already denied but still need ask user
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                    SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_GALLERY[0])) {
                //If that is the case show a reason why we want the permissions
                Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItGallery--> show rational for gallery permissions");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialogTitlePermissionGallery);
                builder.setMessage(R.string.dialogMessagePermissionGallery);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(
                                mContext,
                                SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_GALLERY,
                                PERMISSION_CALLBACK_GALLERY_CONSTANT
                        );
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if (sharedPreferencesPermission.isGalleryGranted()) {
                Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItGallery--> redirect to settings to get gallery permissions");

                // Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.dialogTitlePermissionGallery);
                builder.setMessage(R.string.dialogMessagePermissionGallery);
                builder.setPositiveButton(R.string.action__ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING_GALLERY);
                        Log.i("ccm", getClass().getName() + "checkPermissionsAndAsForItGallery-->> Go to Permissions to Grant GALLERY");
                    }
                });
                builder.setNegativeButton(R.string.action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                ActivityCompat.requestPermissions(
                        mContext,
                        SharedPreferencesPermission.SHARED_PREF_KEY_PERMISSION_GALLERY,
                        PERMISSION_CALLBACK_GALLERY_CONSTANT
                );
            }

            //Store information that user already checked permissions
            sharedPreferencesPermission.setGalleryGranted(true);
            // The asked-before flag is stored only on this missing-permission path, as the granted
            // path returns earlier.
            return false;
        }
    }

    /**
     * Starts the camera through FilePickUtils, closes the chooser and locks the screen until
     * onFileChoose or a cancelled result unlocks it.
     */
    private void fetchImageFromCamera() {
        Log.i("ccm", "ImageFolder-->proceedAfterPermissionFromCamera--> We got the CAMERA Permission");
        filePickUtils.requestImageCamera(Constant.REQUEST_CODE_CAMERA, false, true);
        showPopupCameraGallery(false);
        setLockScreenUntilSync(true, "Loading...");
    }

    /**
     * Gallery counterpart with the same close-and-lock steps.
     */
    private void fetchImageFromGallery() {
        Log.i("ccm", "ImageFolder-->proceedAfterPermissionFromGallery--> We got the GALLERY Permission");
        filePickUtils.requestImageGallery(Constant.REQUEST_CODE_GALLERY, false, true);
        showPopupCameraGallery(false);
        setLockScreenUntilSync(true, "Loading...");
    }

    /**
     * Only reports success with a toast; the form and bill list are not changed here.
     */
    @Override
    public void onProductPurchased(String s, TransactionDetails transactionDetails) {
        Toast.makeText(mContext, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Each known code only gets its own log message; the user-cancel code also records a
        // purchase termination event for this screen.
        switch (errorCode) {
            case 0: {
                Log.d("ccm", "onBillingError> Success - BILLING_RESPONSE_RESULT_OK" );
                break;
            }
            case 1: {
                FirebaseLogEvent.terminationPurchase(this, "AddEditPaymentActivity");
                Log.d("ccm", "onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED" );
                break;
            }
            case 3: {
                Log.d("ccm", "onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE" );
                break;
            }
            case 4: {
                Log.d("ccm", "onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE" );
                break;
            }
            case 5: {
                Log.d("ccm", "onBillingError> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR" );
                break;
            }
            case 6: {
                Log.d("ccm", "onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR" );
                break;
            }
            case 7: {
                Log.d("ccm", "onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED" );
                break;
            }
            case 8: {
                Log.d("ccm", "onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED" );
                break;
            }
            // Any other code is logged with its number.
            default:
                Log.d("ccm", "onBillingError> Unknown error code - " + errorCode);
        }    }

    /**
     * Left empty; nothing in this screen waits for initialization.
     */
    @Override
    public void onBillingInitialized() {

    }
}
