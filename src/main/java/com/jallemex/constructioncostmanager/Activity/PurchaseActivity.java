/*
 * Runs the in-app purchase screen for a one-time premium product and two cloud storage
 * subscriptions, using an anjlab BillingProcessor that reports back to this activity. onCreate
 * starts billing, binds the price labels and buttons, builds a return intent to the calling
 * activity with selected extras copied over, and shows hint dialogs chosen by boolean extras. When
 * onBillingInitialized fires, prices are filled from the store listings, the three handling
 * methods set each button's text, colour and enabled state from what is owned, and click listeners
 * start purchases. A finished purchase reloads ownership, shows a confirmation dialog, writes the
 * membership to Firebase and refreshes the buttons. Leaving by back or up starts the stored return
 * intent.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.model.UserModel;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Created in onCreate and released in onDestroy. Every price lookup, ownership check and
     * purchase here goes through it, and the listing lookups need it initialized, which is why
     * they wait for onBillingInitialized.
     */
    private BillingProcessor mBillingProcessor;
    private Toolbar mToolbar;
    /**
     * Holds this activity as the context for dialogs, the return intent and purchase calls, so the
     * anonymous listeners can use it without qualifying the outer class.
     */
    private Activity mContext = this;
    /**
     * Built by setIntentBack in onCreate before any extras are put on it, and started by
     * callIntentBack, which throws while it is still null.
     */
    private Intent mIntentBack = null;
    TextView pricePremium;
    private AppCompatButton btnPurchasePremium;
    TextView priceSubscription1Gb;
    private AppCompatButton btnPurchaseSubscription1GB;
    TextView hintPurchaseSubscription1GB;
    TextView priceSubscription5Gb;
    private AppCompatButton btnPurchaseSubscription5GB;
    TextView hintPurchaseSubscription5GB;
    /**
     * Hint flags read once from the launching intent in onCreate. Each flag that is true makes
     * showAlertDialogsBasedOnUserActions open one dialog.
     */
    private boolean bHintPremiumRequiredLimitReached = false;
    private boolean bHintPremiumRequiredNotForFree = false;
    private boolean bHintPremiumRequiredFirst = false;
    private boolean bHintCloudRequired = false;
    private boolean bHintCloudToLess = false;
    /**
     * Filled only when the too-less flag is set; otherwise they stay 0 and no dialog shows them.
     */
    private long lHintCloudAvailable = 0;
    private long lHintCloudRequired =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // The third argument registers this activity as the IBillingHandler, so
        // onBillingInitialized, onProductPurchased and onBillingError are called back on it.
        mBillingProcessor = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        mBillingProcessor.initialize();
        // Refreshes the owned purchases from the store. The same call is repeated in onResume and
        // after each purchase, so the ownership checks see current data.
        mBillingProcessor.loadOwnedPurchasesFromGoogle();

        // setupToolbar must run first because both calls after it need mToolbar. addBackButton
        // calls setSupportActionBar again itself.
        setupToolbar();
        setSupportActionBar(mToolbar);
        addBackButton();

        // These views are first filled in onBillingInitialized; until then they show their layout
        // defaults.
        pricePremium = (TextView) findViewById(R.id.text_price_premium);
        btnPurchasePremium = (AppCompatButton) findViewById(R.id.buttonPurchasePremium);
        priceSubscription1Gb = (TextView) findViewById(R.id.text_price_cloud_1gb);
        btnPurchaseSubscription1GB = (AppCompatButton) findViewById(R.id.buttonPurchaseSubScription1GB);
        hintPurchaseSubscription1GB = (TextView) findViewById(R.id.hint_subscription_cloud_1gb_premium);
        priceSubscription5Gb = (TextView) findViewById(R.id.text_price_cloud_5gb);
        btnPurchaseSubscription5GB = (AppCompatButton) findViewById(R.id.buttonPurchaseSubScription5GB);
        hintPurchaseSubscription5GB = (TextView) findViewById(R.id.hint_subscription_cloud_5gb_premium);

        //Remember the calling activity to return to it
        String strIntentCallerActivity = getIntent().getStringExtra("intent.caller.activity.class.name");
        try {
            // The caller passes its own class name, and the return intent targets that class. If
            // no class of that name is found, the dashboard is used instead.
            this.setIntentBack(Class.forName(strIntentCallerActivity));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            this.setIntentBack(DashBoard.class);
        }


        //adding properties if they are passed to the activity
        String prop_name = getIntent().getStringExtra("property_name");
        // Only non-empty values are copied, so the activity returned to sees the extra absent
        // rather than empty.
        if (prop_name != null && !prop_name.equals("")) {
            mIntentBack.putExtra("property_name", prop_name);
        }

        String topic_name = getIntent().getStringExtra("topic_name");
        if (topic_name != null && !topic_name.equals("")) {
            mIntentBack.putExtra("topic_name", topic_name);
        }

        // -1 marks "no position"; any other value, including 0, is forwarded.
        long positionId = getIntent().getLongExtra("position.id", -1);
        if (positionId != -1) {
            mIntentBack.putExtra("position.id", positionId);
        }

        //Passes the calling fragment on to the activity returned to
        String strIntentCallerFragment = getIntent().getStringExtra("intent.caller.fragment.class.name");
        // The fragment name is forwarded so the activity returned to can reopen the fragment the
        // user came from.
        if (strIntentCallerFragment != null && !strIntentCallerFragment.equals("")) {
            mIntentBack.putExtra("intent.caller.fragment.class.name", strIntentCallerFragment);
        }

        // restore intent values
        bHintPremiumRequiredLimitReached = getIntent().getBooleanExtra("intent.hint_premium_required.limit_reached", false);
        bHintPremiumRequiredNotForFree = getIntent().getBooleanExtra("intent.hint_premium_required.not_for_free", false);
        bHintPremiumRequiredFirst = getIntent().getBooleanExtra("intent.hint_premium_required.first_before_cloud", false);
        bHintCloudRequired = getIntent().getBooleanExtra("intent.hint_cloud_required", false);
        bHintCloudToLess = getIntent().getBooleanExtra("intent.hint_cloud_too_less", false);
        // restore cloud values for hint
        if (bHintCloudToLess) {
            lHintCloudAvailable = getIntent().getLongExtra("intent.value_cloud_available", 0);
            lHintCloudRequired = getIntent().getLongExtra("intent.value_cloud_required", 0);
        }

        // Must come after the flags are read, because it decides which dialogs to show from them.
        showAlertDialogsBasedOnUserActions();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Checks the five flags independently in a fixed order, so several true flags open several
     * dialogs one after another. Each dialog uses the same upgrade title; only the message
     * differs.
     */
    private void showAlertDialogsBasedOnUserActions() {
        String title = "";
        if(bHintPremiumRequiredLimitReached){
            title = getResources().getString(R.string.upgrade_hint_title);
            String message = getResources().getString(R.string.dialogMessagePurchasePremiumFreeLimitReached) + "\n\n" + getResources().getString(R.string.dialogMessagePurchaseWillSupportMaintenance);
            showMessageToTheUserWithOk(title, message);
        }
        if(bHintPremiumRequiredNotForFree){
            title = getResources().getString(R.string.upgrade_hint_title);
            String message = getResources().getString(R.string.dialogMessagePurchasePremiumNotForFree) + "\n\n" + getResources().getString(R.string.dialogMessagePurchaseWillSupportMaintenance);
            showMessageToTheUserWithOk(title, message);
        }
        if(bHintPremiumRequiredFirst){
            title = getResources().getString(R.string.upgrade_hint_title);
            String message = getResources().getString(R.string.dialogMessagePurchasePremiumBeforeCloud);
            showMessageToTheUserWithOk(title, message);
        }
        if(bHintCloudRequired){
            title = getResources().getString(R.string.upgrade_hint_title);
            String message = getResources().getString(R.string.dialogMessagePurchaseCloud) + "\n\n" + getResources().getString(R.string.dialogMessagePurchaseWillSupportMaintenance);
            showMessageToTheUserWithOk(title, message);
        }
        if(bHintCloudToLess){
            title = getResources().getString(R.string.upgrade_hint_title);
            // The two long values fill the string resource's format placeholders in order,
            // available first and required second.
            String message = getResources().getString(R.string.dialogMessagePurchaseCloudUpgradeStorageNoSpace,lHintCloudAvailable, lHintCloudRequired);
            showMessageToTheUserWithOk(title, message);
        }

    }

    /**
     * Builds a titled message dialog whose single button has an empty listener, so pressing it
     * only dismisses the dialog.
     */
    private void showMessageToTheUserWithOk( String title, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(mContext.getResources().getString(R.string.action__ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if(!isFinishing()){
            alert.show();
        }

    }


    /**
     * Only looks up the toolbar; installing it as the action bar is left to the caller.
     */
    protected void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads ownership whenever the screen returns to the foreground, for example after the
        // store's purchase screen closes.
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
        Log.d("ccm", getClass().getName() + ">>onResume: done");
    }

    //Back button pressed
    @Override
    public void onBackPressed() {
        // The activity is finished, then the caller is started as a new activity through the
        // return intent rather than revealed by popping the back stack.
        finish();
        functionBack();
    }

    //Up button pressed
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        functionBack();
        return true;
    }

    /**
     * Hides the soft keyboard only when some view has focus, then always starts the return intent.
     */
    private void functionBack() {
        /** Force the hiding of the input panel when exiting the activity **/
        View view = this.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        callIntentBack();
    }

    protected void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }


    /**
     * Needs mToolbar from setupToolbar, because the up arrow enabled here is shown on the action
     * bar set from it.
     */
    protected void addBackButton() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Replaces any earlier return intent together with its extras, so it must be called before
     * onCreate puts extras on it.
     */
    protected void setIntentBack(Class _class) {
        this.mIntentBack = new Intent(mContext, _class);
    }

    /**
     * Throws instead of silently staying on this screen when no return target was set.
     */
    protected void callIntentBack() {
        if (mIntentBack == null)
            throw new NullPointerException(this.getClass().getName() + ">>callIntentBack: intent is null");
        else
            mContext.startActivity(mIntentBack);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a billing flow. Only other
        // results go on to super and are logged.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.d("ccm", this.getClass().getName() + ">onActivityResult: called");
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Reloading first lets the PaidContentHelper checks below see the product just bought.
        mBillingProcessor.loadOwnedPurchasesFromGoogle();

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.upgrade_successful_title);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        alert.setView(inflater.inflate(R.layout.dialog_purchase_done, null));
        // Yes finishes this screen and returns to the caller. No leaves the user here to buy more.
        alert.setPositiveButton(getResources().getString(R.string.action__yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
                callIntentBack();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.action__no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        if(!isFinishing()){
            alert.show();
        }

        /**
         * store the new membership values of the purchase in firebase
         */
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference mDatabaseRef = FirebaseDatabase.getInstance().getReference();
        List<UserModel> users = UserModel.find(UserModel.class, "user_id = ?", uid);
        // Only the first matching local row is updated. With no local row, nothing is written.
        if (users.size() != 0) {
            Log.i("ccm", this.getClass().getName() + ">initData > local UserModel data available and update it.");
            UserModel userModel = users.get(0);
            // The membership is always set from the owned packages, but it is written to Firebase
            // only when at least one of the four paid products is owned.
            userModel.setMembership(PaidContentHelper.getPurchasedPackage(mContext, mBillingProcessor));
            if(PaidContentHelper.isPurchasedPremium2018(mBillingProcessor)
                    || PaidContentHelper.isPurchasedPremium2019(mBillingProcessor)
                    || PaidContentHelper.isPurchasedSubscriptionOneGb2019(mBillingProcessor)
                    || PaidContentHelper.isPurchasedSubscriptionFiveGb2019(mBillingProcessor)){
                userModel.writeToFirebase(mDatabaseRef);
            }

        }

        /**
         *Enable buttons when purchases are active
         */
        handlingBtnPremiumDesignAndVisibility();
        handlingBtnSubscription1GbDesignAndVisibility();
        handlingBtnSubscription5GbDesignAndVisibility();


    }

    /**
     * Three states. Old 2018 premium: the text marks it as part of the old package and the enabled
     * state is left as the layout set it. 2019 premium: success background and purchased text.
     * Neither: the button is enabled so premium can be bought.
     */
    private void handlingBtnPremiumDesignAndVisibility(){
        if (PaidContentHelper.isPurchasedPremium2018(mBillingProcessor)) {
            btnPurchasePremium.setText(getResources().getString(R.string.action__purchased_part_of_old_package));
        }else {
            if (PaidContentHelper.isPurchasedPremium2019(mBillingProcessor)) {
                btnPurchasePremium.setBackground(getResources().getDrawable(R.drawable.button_success));
                btnPurchasePremium.setText(getResources().getString(R.string.action__purchased));
            }else {
                btnPurchasePremium.setEnabled(true);
            }
        }
    }

    /**
     * 2018 premium: labelled as part of the old package and the hint is hidden. 2019 premium:
     * enabled with the hint hidden, and an active 1 GB subscription switches it to the success
     * style with active text and disables it. No premium: disabled with the hint shown.
     */
    private void handlingBtnSubscription1GbDesignAndVisibility(){
        if (PaidContentHelper.isPurchasedPremium2018(mBillingProcessor)) {
            btnPurchaseSubscription1GB.setText(getResources().getString(R.string.action__purchased_part_of_old_package));
            hintPurchaseSubscription1GB.setVisibility(View.GONE);
        }else {
            if (PaidContentHelper.isPurchasedPremium2019(mBillingProcessor)) {
                btnPurchaseSubscription1GB.setEnabled(true);
                hintPurchaseSubscription1GB.setVisibility(View.GONE);

                if(PaidContentHelper.isPurchasedSubscriptionOneGb2019(mBillingProcessor)){
                    btnPurchaseSubscription1GB.setBackground(getResources().getDrawable(R.drawable.button_success));
                    btnPurchaseSubscription1GB.setText(getResources().getString(R.string.action__subscription_active));
                    btnPurchaseSubscription1GB.setEnabled(false);
                }
            }else {
                btnPurchaseSubscription1GB.setEnabled(false);
                hintPurchaseSubscription1GB.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same three-state structure as the 1 GB handler, using the 5 GB button, hint and subscription
     * check.
     */
    private void handlingBtnSubscription5GbDesignAndVisibility(){
        if (PaidContentHelper.isPurchasedPremium2018(mBillingProcessor)) {
            btnPurchaseSubscription5GB.setText(getResources().getString(R.string.action__purchased_part_of_old_package));
            hintPurchaseSubscription5GB.setVisibility(View.GONE);
        }else {
            if (PaidContentHelper.isPurchasedPremium2019(mBillingProcessor)) {
                btnPurchaseSubscription5GB.setEnabled(true);
                hintPurchaseSubscription5GB.setVisibility(View.GONE);

                if(PaidContentHelper.isPurchasedSubscriptionFiveGb2019(mBillingProcessor)){
                    btnPurchaseSubscription5GB.setBackground(getResources().getDrawable(R.drawable.button_success));
                    btnPurchaseSubscription5GB.setText(getResources().getString(R.string.action__subscription_active));
                    btnPurchaseSubscription1GB.setEnabled(false);
                }

            }else {
                btnPurchaseSubscription5GB.setEnabled(false);
                hintPurchaseSubscription5GB.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restoring purchase history changes nothing on this screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Maps billing response codes to log lines. Codes 0 and 1 are logged as info and the rest
        // as errors. Code 1, user canceled, also records an analytics event for the abandoned
        // purchase. Codes not listed are logged with their number.
        switch (errorCode){
            case 0:
                Log.i("ccm",this.getClass().getName() + ">>onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(this, "PurchaseActivity");
                Log.i("ccm",this.getClass().getName() + ">>onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.e("ccm",this.getClass().getName() + ">>onBillingError> Unknown error code - " + errorCode);
        }



    }


    /**
     * Runs once billing setup is done, so listing and ownership lookups made from here can return
     * data.
     */
    @Override
    public void onBillingInitialized() {
        /**
         * Premium section
         */
        SkuDetails details = mBillingProcessor.getPurchaseListingDetails("ccm_premium_2019");
        // A null listing hides the price with INVISIBLE, which keeps its space in the layout.
        if (details != null) {
            pricePremium.setText(details.priceText);
            pricePremium.setVisibility(View.VISIBLE);
        }else{
            pricePremium.setVisibility(View.INVISIBLE);
        }

        // The button state is set before its listener is attached, so a premium button left
        // disabled ignores clicks.
        handlingBtnPremiumDesignAndVisibility();
        //add on click listener
        btnPurchasePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.startPurchase(mContext);
                mBillingProcessor.purchase(mContext, "ccm_premium_2019");
            }
        });

        /**
         * Subscription section
         */
        //show the subscription price if available
        SkuDetails subscrDetails1 = mBillingProcessor.getSubscriptionListingDetails("ccm_cloud_1gb_abo");
        if (subscrDetails1 != null) {
            priceSubscription1Gb.setText(subscrDetails1.priceText);
            priceSubscription1Gb.setVisibility(View.VISIBLE);
        }else{
            priceSubscription1Gb.setVisibility(View.INVISIBLE);
        }


        // Same order as premium: the button state is set first, then the subscribe listener.
        handlingBtnSubscription1GbDesignAndVisibility();
        //set onclick listener
        btnPurchaseSubscription1GB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseLogEvent.startPurchase(mContext);
                mBillingProcessor.subscribe(mContext, "ccm_cloud_1gb_abo");
            }
        });

        //show the subscription price if available
        SkuDetails subscrDetails2 = mBillingProcessor.getSubscriptionListingDetails("ccm_cloud_5gb_abo");
        if (subscrDetails2 != null) {
            priceSubscription5Gb.setText(subscrDetails2.priceText);
            priceSubscription5Gb.setVisibility(View.VISIBLE);
        } else {
            priceSubscription5Gb.setVisibility(View.INVISIBLE);
        }

        handlingBtnSubscription5GbDesignAndVisibility();
        //set onclick listener, upgrading an active 1 GB subscription
        btnPurchaseSubscription5GB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an active 1 GB subscription, updateSubscription replaces it with the 5 GB
                // plan. Otherwise a new 5 GB subscription is started.
                if(mBillingProcessor.isSubscribed("ccm_cloud_1gb_abo")){
                    FirebaseLogEvent.startPurchase(mContext);
                    mBillingProcessor.updateSubscription(mContext, "ccm_cloud_1gb_abo", "ccm_cloud_5gb_abo");
                }else {
                    FirebaseLogEvent.startPurchase(mContext);
                    mBillingProcessor.subscribe(mContext, "ccm_cloud_5gb_abo");
                }
            }
        });
    }



    @Override
    public void onDestroy() {
        // Releases the billing connection before super.onDestroy. The null check covers an
        // onCreate that stopped before the processor was created.
        if ( mBillingProcessor != null ) mBillingProcessor.release();
        super.onDestroy();
    }

}
