/*
 * Builds the navigation drawer menu shown inside the DashBoard activity and wires each entry
 * (privacy policy, cloud sync, upgrade, settings, feedback, sign out, PDF folder) to a click
 * handler. Most handlers close the drawer and start another activity. It reads the billing
 * processor owned by DashBoard to show the purchased package and, for 1 GB or 5 GB subscriptions,
 * a bar of cloud space used against the plan limit. The sync entry checks the purchase state and
 * compares used megabytes with the plan limit. It then either starts SyncDataWithFirebaseTask on
 * the thread pool or opens PurchaseActivity with extras explaining why. As billing handler, it
 * refreshes the purchase label after initialization, a purchase or a restored history.
 */
package com.jallemex.constructioncostmanager.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.FlashScreen;
import com.jallemex.constructioncostmanager.Activity.PdfFolder;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.tasks.SyncDataWithFirebaseTask;
import com.jallemex.constructioncostmanager.utils.CommunicationHelper;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.ImageHelper;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

/**
 * This fragment represents list of navigation drawer menu options and
 * their respective on click listeners.
 */
public class FragmentNavigationDrawer extends BaseFragment implements BillingProcessor.IBillingHandler{

    /**
     * The view references are static, so every instance of this fragment shares them. Each
     * initViews call replaces them with the newest inflated layout, and the update methods write
     * into whichever layout that is.
     */
    private static LinearLayout sign_out, upgrade, synchronize, pdf;
    private static View view;
    private static TextView appPurchase, appVersion, appCloudSpace;
    private static LinearLayout settings, feedback, wrapperSettings, policy;

    private static ProgressBar progressBarCloudSpace;
    /**
     * Application context is used for the resource lookups in the sync check and the purchase and
     * space labels. It stays null if onCreate runs without an activity, because that exception is
     * caught and only logged.
     */
    private Context mContext;
    private SyncDataWithFirebaseTask syncDataWithFirebaseTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.mContext = getActivity().getApplicationContext();
        }catch (NullPointerException e){
            Log.e("ccm", getClass().getName() + ">>onCreate>> context could not be initialized: " + e.getMessage());
        }
    }

    /**
     * Initializes composite elements of this fragment.
     *
     * @param inflater used to deploy layout as view.
     * @param container used for preparing layout for deployment as view.
     */
    public void initViews(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because onCreateView returns this view and the container attaches
        // it itself.
        view = inflater.inflate(R.layout.fragment_navigation_drawer,container,false);

        sign_out = view.findViewById(R.id.sign_out);
        upgrade = view.findViewById(R.id.upgrade);
        synchronize = view.findViewById(R.id.synchronize);
        pdf = view.findViewById(R.id.pdf);
        appPurchase = view.findViewById(R.id.appPurchase);
        wrapperSettings = view.findViewById(R.id.wrapper_settings);
        settings = view.findViewById(R.id.settings);
        feedback = view.findViewById(R.id.feedback);
        policy = view.findViewById(R.id.policy);
        appVersion = view.findViewById(R.id.appVersion);
        appCloudSpace = view.findViewById(R.id.appCloudSpace);
        progressBarCloudSpace = view.findViewById(R.id.appProgressBarCloudSpace);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run first, since every listener and update call below uses the static view fields
        // it fills.
        initViews(inflater,container);

        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.policy_link)));

                startActivity(myIntent);


            }
        });
        updateAppVersionInfo();
        // Both update calls cast the host activity to DashBoard to reach its billingProcessor, so
        // hosting this fragment elsewhere would throw ClassCastException.
        updateAppPurchaseInfo(mContext, ((DashBoard)getActivity()).billingProcessor);
        updateAppSpaceInfo(mContext, ((DashBoard)getActivity()).billingProcessor);

        synchronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DashBoard.mDrawerLayout.closeDrawers();

                // The root database reference and the signed-in user's uid are handed to the sync
                // task. A signed-in user is a precondition, since getCurrentUser is dereferenced
                // directly.
                DatabaseReference initialFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
                FirebaseUser initialCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
                String uid = initialCurrentUser.getUid();


                // When this returns false, syncing may go ahead subject to the space check below.
                // When it returns true, the else branch sends the user to PurchaseActivity
                // instead.
                if (!PaidContentHelper.rqPurchaseForCloudSync(((DashBoard)getActivity()).billingProcessor)) {

                    long cloudUsedMB = ImageHelper.getUsedCloudSpaceInMByte();
                    // Starts at 0. If none of the three purchase checks below match, it stays 0:
                    // with 12 MB used the check fails and the user goes to purchase, while with 0
                    // MB used, 0 <= 0 passes and sync starts.
                    long cloudSpaceAvailable = 0;
                    int maxValueCloudSpace;
                    if (PaidContentHelper.isPurchasedSubscriptionFiveGb2019(((DashBoard) getActivity()).billingProcessor)) {
                         // Subscription = premium + Cloud 5GB
                        maxValueCloudSpace = mContext.getResources().getInteger(R.integer.cloud_space_max_5gb_in_mb);
                        cloudSpaceAvailable = maxValueCloudSpace;

                    } else if (PaidContentHelper.isPurchasedSubscriptionOneGb2019(((DashBoard) getActivity()).billingProcessor)) {
                         // Subscription = premium + Cloud 1GB
                        maxValueCloudSpace = mContext.getResources().getInteger(R.integer.cloud_space_max_1gb_in_mb);
                        cloudSpaceAvailable = maxValueCloudSpace;

                    } else if (PaidContentHelper.isPurchasedPremium2018(((DashBoard) getActivity()).billingProcessor)) {

                        // A Premium 2018 purchase gets the same 5 GB limit as the 5 GB
                        // subscription here, although updateAppSpaceInfo shows no space bar for
                        // it.
                        maxValueCloudSpace = mContext.getResources().getInteger(R.integer.cloud_space_max_5gb_in_mb);
                        cloudSpaceAvailable = maxValueCloudSpace;
                    }

                    // --- check pre-conditions
                    if(cloudUsedMB <= cloudSpaceAvailable){

                        syncDataWithFirebaseTask = new SyncDataWithFirebaseTask((DashBoard)getActivity(), initialFirebaseDatabaseReference, uid);
                        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
                        // instead of waiting on the default serial executor.
                        syncDataWithFirebaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }else{

                        // The event tag records which entry point showed the purchase offer, so it
                        // is distinguishable from "MenuSync" and "MenuUpgrade".
                        FirebaseLogEvent.showPurchaseOfferSpecific(getContext(), ((DashBoard)getActivity()).billingProcessor, "MenuSync-TooLessStorage");

                        Intent purchaseActivityIntent = new Intent(getActivity(), PurchaseActivity.class);
                        purchaseActivityIntent.putExtra("intent.caller.activity.class.name", getActivity().getClass().getName());
                        // Extras mark this as the too-little-space case and carry the available
                        // and required megabytes along with the caller's class name.
                        purchaseActivityIntent.putExtra("intent.hint_cloud_too_less", true);
                        purchaseActivityIntent.putExtra("intent.value_cloud_available", cloudSpaceAvailable);
                        purchaseActivityIntent.putExtra("intent.value_cloud_required", cloudUsedMB);

                        // go to PurchaseActivity to purchase cloud space
                        startActivity(purchaseActivityIntent);

                    }

                } else {

                    FirebaseLogEvent.showPurchaseOfferSpecific(getContext(), ((DashBoard)getActivity()).billingProcessor, "MenuSync");

                    Intent intentWantTooBuyPremium = new Intent(getActivity(), PurchaseActivity.class);

                    // The second condition is the negation of the first, so exactly one hint flag
                    // is set. Without Premium 2019 the user is told premium comes first; with it,
                    // only cloud space is requested.
                    if(!PaidContentHelper.isPurchasedPremium2019(((DashBoard)getActivity()).billingProcessor)){
                        intentWantTooBuyPremium.putExtra("intent.hint_premium_required.first_before_cloud", true);

                    }else if (PaidContentHelper.isPurchasedPremium2019(((DashBoard)getActivity()).billingProcessor)){
                        intentWantTooBuyPremium.putExtra("intent.hint_cloud_required", true);
                    }
                    intentWantTooBuyPremium.putExtra("intent.caller.activity.class.name", getActivity().getClass().getName());
                    startActivity(intentWantTooBuyPremium);
                }
            }
        });

        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashBoard.mDrawerLayout.closeDrawers();

                FirebaseLogEvent.showPurchaseOfferSpecific(getContext(), ((DashBoard)getActivity()).billingProcessor, "MenuUpgrade");

                Intent intentWantTooBuyPremium = new Intent(getActivity(), PurchaseActivity.class);
                intentWantTooBuyPremium.putExtra("intent.caller.activity.class.name", getActivity().getClass().getName());
                startActivity(intentWantTooBuyPremium);

            }
        });

        wrapperSettings.setVisibility(View.VISIBLE);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashBoard.mDrawerLayout.closeDrawers();

                Intent intentSetting = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intentSetting);

            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommunicationHelper communicationHelper = new CommunicationHelper();
                communicationHelper.onFeedbackClick(getActivity(), null);
            }
        });

        sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the billing library to reload owned purchases before signing out; the
                // boolean result is only logged.
                final boolean success = ((DashBoard)getActivity()).billingProcessor.loadOwnedPurchasesFromGoogle();

                Log.d("ccm", getClass().getName()+">sign_out>onCLick: loadOwnedPurchasesFromGoogle = "+success);

                DashBoard.mDrawerLayout.closeDrawers();

                // Signs out, opens FlashScreen and finishes DashBoard, so back navigation does not
                // return to the signed-out dashboard.
                FirebaseAuth.getInstance().signOut();
                Intent intentLogin = new Intent(getActivity(), FlashScreen.class);
                startActivity(intentLogin);
                getActivity().finish();

            }
        });
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashBoard.mDrawerLayout.closeDrawers();
                Intent intent = new Intent(getActivity(), PdfFolder.class);
                startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Refreshes only the package label; the cloud space bar is set once in onCreateView.
        updateAppPurchaseInfo(mContext, ((DashBoard)getActivity()).billingProcessor);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Same refresh as after a purchase, so restored purchases appear in the label.
        updateAppPurchaseInfo(mContext, ((DashBoard)getActivity()).billingProcessor);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Each case logs the Play Billing response name given in its message. Only code 1, the
        // user cancelling, also records an analytics event, and unlisted codes fall to the default
        // log line.
        switch (errorCode) {

            case 0:
                Log.d("ccm", getClass().getName()+">onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(getContext(), "NavigationDrawer");
                Log.d("ccm", getClass().getName()+">onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.d("ccm", getClass().getName()+">onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4:
                Log.d("ccm", getClass().getName()+">onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5:
                Log.d("ccm", getClass().getName()+">onBillingError> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.d("ccm", getClass().getName()+">onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.d("ccm", getClass().getName()+">onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.d("ccm", getClass().getName()+">onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.d("ccm", getClass().getName()+">onBillingError> Unknown error code - " + errorCode);
                break;
        }
    }

    @Override
    public void onBillingInitialized() {
        // Refreshes the label once the billing processor is ready, since owned purchases may not
        // be known when onCreateView first sets it.
        updateAppPurchaseInfo(mContext, ((DashBoard)getActivity()).billingProcessor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Overwrites the purchase label with the package text from PaidContentHelper; initViews must
     * have filled appPurchase before this runs.
     */
    public void updateAppPurchaseInfo(Context context, BillingProcessor billingProcessor){
        // show app status
        String purchasedPackage = PaidContentHelper.getPurchasedPackage(context, billingProcessor);
        appPurchase.setText(purchasedPackage);
    }

    private void updateAppVersionInfo() {
        String version = getResources().getString(R.string.app_version_current);
        // A fixed version literal is appended after the prefix text from resources.
        version += "1.1.10";
        appVersion.setText(version);
    }

    /**
     * A 5 GB subscription uses the 5 GB limit and a 1 GB subscription the 1 GB limit. Any other
     * state, including Premium 2018, formats with the 1 GB limit but passes false, so the text and
     * bar stay hidden.
     */
    public void updateAppSpaceInfo(Context context, BillingProcessor billingProcessor){
        //* Cloud Space Info *//
        long cloudSpaceUsedMB = ImageHelper.getUsedCloudSpaceInMByte();
        int cloudSpaceMaxMB;
        boolean hasSubscriptionGb;


        if(PaidContentHelper.isPurchasedSubscriptionFiveGb2019(billingProcessor)){

            cloudSpaceMaxMB = context.getResources().getInteger(R.integer.cloud_space_max_5gb_in_mb);

            hasSubscriptionGb = true;
        }else if(PaidContentHelper.isPurchasedSubscriptionOneGb2019(billingProcessor)){

            cloudSpaceMaxMB = context.getResources().getInteger(R.integer.cloud_space_max_1gb_in_mb);

            hasSubscriptionGb = true;
        } else {
            cloudSpaceMaxMB = context.getResources().getInteger(R.integer.cloud_space_max_1gb_in_mb);

            hasSubscriptionGb = false;
        }


        // The format resource receives the used megabytes first and the maximum second.
        String cloudSpaceInfo = context.getResources().getString(R.string.app_cloud_storage_used, cloudSpaceUsedMB, cloudSpaceMaxMB);

        // ProgressBar takes int values, so the long used megabytes are narrowed with a cast here.
        setCloudSpaceInfoVisibilityAndText(hasSubscriptionGb, cloudSpaceInfo, cloudSpaceMaxMB, (int)cloudSpaceUsedMB);

    }

    private void setCloudSpaceInfoVisibilityAndText(boolean hasSubscription,  String visibleInfo, int progressMax, int progressValue ){
        if(!hasSubscription){ // premium or free
            // INVISIBLE rather than GONE keeps the space these views occupy in the drawer layout.
            appCloudSpace.setVisibility(View.INVISIBLE);
            progressBarCloudSpace.setVisibility(View.INVISIBLE);

        }else{ // subscription 1 / 5 gb
            appCloudSpace.setVisibility(View.VISIBLE);
            progressBarCloudSpace.setVisibility(View.VISIBLE);
            // The maximum is set before the progress because ProgressBar clamps progress to the
            // current max; the reverse order could cut the value to a stale limit.
            progressBarCloudSpace.setMax(progressMax);
            progressBarCloudSpace.setProgress(progressValue);
            appCloudSpace.setText(visibleInfo);
        }
    }
}// end class [FragmentNavigationDrawer]
