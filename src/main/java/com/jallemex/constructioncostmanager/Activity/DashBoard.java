/*
 * Hosts the main screen: it swaps a property or bank fragment into the dashboard container and
 * wires a bottom navigation bar, a toolbar and a side drawer. It also holds an in-app billing
 * processor whose purchase state decides whether cloud writes happen and which sync hints appear.
 * onCreate starts InitDataTask, and on first run, or when both local property and bank tables are
 * empty, it also starts a delayed RetrieveDataFromFirebaseTask. initData and updateUserUsageData
 * keep a local UserModel current and push it to Firebase only when the previous usage is at least
 * a day old and a premium or subscription purchase is owned. onStart launches the usage service
 * and a delayed sync check, and onStop stops the service. The selected tab survives restarts
 * through a static field and the saved-instance bundle, while dialog and billing results come back
 * through onDialogResult, onActivityResult and the IBillingHandler callbacks.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Fragment.Bank;
import com.jallemex.constructioncostmanager.Fragment.FragmentNavigationDrawer;
import com.jallemex.constructioncostmanager.Fragment.Property;
import com.jallemex.constructioncostmanager.Interface.BackPressedDashboard;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.dialog_fragment.HintTestPhaseDialogFragment;
import com.jallemex.constructioncostmanager.dialog_fragment.WikiQuestionDialogFragment;
import com.jallemex.constructioncostmanager.model.UserModel;
import com.jallemex.constructioncostmanager.services.UpdateUsageDataService;
import com.jallemex.constructioncostmanager.tasks.InitDataTask;
import com.jallemex.constructioncostmanager.tasks.RetrieveDataFromFirebaseTask;
import com.jallemex.constructioncostmanager.tasks.ShowHintTestPhaseDialogTask;
import com.jallemex.constructioncostmanager.utils.DateHelper;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesDialog;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesFirebaseUserModel;
import com.jallemex.constructioncostmanager.utils.Survey;

import java.util.Date;
import java.util.List;

public class DashBoard extends AppCompatActivity implements BillingProcessor.IBillingHandler, WikiQuestionDialogFragment.Callback, HintTestPhaseDialogFragment.Callback {

    /**
     * Preference key set to true in onDialogResult once the wiki survey answer has been written;
     * it lives in the package-named preferences opened in onCreate.
     */
    private static final String SHARED_PREF_KEY_SURVEY_WIKI_DONE = "survey_wiki_done";

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Public and static, so other classes can reach the drawer without holding the activity; it is
     * reassigned in setupNavigationDrawerLayout, so it holds the layout of the most recently
     * created instance.
     */
    public static DrawerLayout mDrawerLayout;

    private Toolbar mToolbar;
    public ProgressBar progress_bar;
    /**
     * dontAllowToCLick and progressContainer are shown and hidden together by
     * setLockScreenUntilSync; while the first is visible, its click listener answers taps with a
     * please-wait toast.
     */
    public RelativeLayout dontAllowToCLick, progressContainer;
    /**
     * The last toast is kept so the next tap on the lock overlay can cancel it before showing a
     * new one, which stops rapid taps from queueing a long row of toasts.
     */
    public Toast cancelToast;
    public TextView progress_text;
    /**
     * Both fields are overwritten on every fragment swap and only ever hold the most recent
     * manager and transaction.
     */
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    /**
     * Captured at construction; used as the dialog context in onBackPressed and as the caller
     * class name handed to PurchaseActivity.
     */
    private Context mContext=this;
    //using shared preference for saving boolean variable and for allowing to run only once when app starts
    SharedPreferences prefs =null;
    final long secondsInMilli = 1000;
    final long minutesInMilli = secondsInMilli * 60;
    final long hoursInMilli = minutesInMilli * 60;
    /**
     * daysInMilli works out to 1000·60·60·24 = 86,400,000; checkForLastSync divides a millisecond
     * gap by it, so integer division truncates a gap of 13.9 days to 13.
     */
    final long daysInMilli = hoursInMilli * 24;

    /**
     * Built once in onStart and then reused, so stopService in onStop targets the same service
     * component that startService launched.
     */
    private Intent updateUsageDataIntent;

    /**
     * BillingProcessor Object Initialization
     */
    public BillingProcessor billingProcessor;

    /**
     * manage fragment based on navigation
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Home and bank swap the fragment and record the id so onResume and
            // onSaveInstanceState can restore the same tab; returning true lets the bar mark the
            // item selected, while any other id returns false and leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    callPropertyFragment();
                    mActiveMenuItem = item.getItemId();
                    return true;
                case R.id.navigation_bank:
                    callBankFragment();
                    mActiveMenuItem = item.getItemId();
                    return true;
            }

            return false;
        }
    };

    /**
     * Class for BackPressedDashboard Interface object
     */
    BackPressedDashboard backPressedDashboard;

    /**
     * A fragment registers itself here; onBackPressed then asks it whether the close-app dialog
     * should appear.
     */
    public void backPressedHandled(BackPressedDashboard backPressedDashboard) {

        this.backPressedDashboard = backPressedDashboard;

    }

    /**
     * Setting up OnBackPressed dialog
     */
    @Override
    public void onBackPressed() {

        // The soft keyboard is hidden first so it does not stay open under the dialog or over the
        // fragment after the press is handled.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        try {

            // Until a fragment registers, the field is null, so the call throws
            // NullPointerException, the catch only logs it and nothing else happens.
            // super.onBackPressed is never called here, so the activity is left only through the
            // dialog's finish.
            if (backPressedDashboard.backPressedDashboard()) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                builder.setTitle(R.string.close_app_header);
                builder.setMessage(getResources().getString(R.string.do_you_want_to_close_the_app));
                builder.setPositiveButton(getResources().getString(R.string.close_app), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.action__cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }

        } catch (Exception e) {
            Log.e("ccm", getClass().getName() + ">onBackPressed>Exception: " + e.toString());
        }
    }

    /**
     * Mange Bank Fragment
     */
    private void callBankFragment() {

        // A new Bank instance is created on every call. commitAllowingStateLoss lets the swap run
        // even after onSaveInstanceState without an IllegalStateException, and the isFinishing
        // check skips the commit for a closing activity.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        Bank bank = new Bank();
        FirebaseLogEvent.currentScreenByFragmentClass(this, this.getBaseContext(), bank.getClass());
        fragmentTransaction.replace(R.id.container_dashboard, bank);
        if (!isFinishing()) fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Mange property Fragment
     */
    public void callPropertyFragment() {

        // Mirrors callBankFragment with a fresh Property; it is the fallback chosen by onCreate,
        // onResume and the navigation listener whenever nothing selects the bank tab.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        Property property = new Property();
        FirebaseLogEvent.currentScreenByFragmentClass(this, this.getBaseContext(), property.getClass());
        fragmentTransaction.replace(R.id.container_dashboard, property);
        if (!isFinishing()) fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Static, so the selected tab outlives recreation of the activity within the same process,
     * besides being written to the saved bundle; its default 0 matches neither tab and falls into
     * the default branch of onResume.
     */
    private static int mActiveMenuItem;

    /**
     * Initialize object for FragmentNavigationDrawer class
     */
    private FragmentNavigationDrawer fragmentNavDrawer;

    private DatabaseReference mDatabase;
    private InitDataTask initDataTask;
    private RetrieveDataFromFirebaseTask retrieveDataFromFirebaseTask;
    private ShowHintTestPhaseDialogTask showHintTestPhaseDialogTask;
    protected FirebaseAnalytics mFirebaseAnalytics;
    private UserModel userModel =null;
    private SharedPreferencesFirebaseUserModel sharedPrefUserModel;
    private SharedPreferencesDialog sharedPrefDialog;
    /**
     * Request codes passed to showForResult so onDialogResult can tell the wiki survey result from
     * the hint-dialog result.
     */
    public static final int REQUEST_WIKI_QUESTION_DIALOG = 100; public static final int REQUEST_HINT_TEST_PHASE_DIALOG = 200;
    /**
     * Survey holds the wiki answer that onDialogResult writes under the root "survey" node through
     * mSurveyReference.
     */
    private Survey survey = new Survey();
    private DatabaseReference mSurveyReference; ValueEventListener mSurveyListener;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: billing is set up before the layout so billingProcessor exists when
        // the drawer opens or updateUserUsageData checks purchases. The window feature is
        // requested before setContentView, and the toolbar is built before the drawer toggle that
        // reads mToolbar.
        super.onCreate(savedInstanceState);

        /**
         * Create an instance of FirebaseAnalytics to support Firebase Analytics
         */
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        /**
         * Check the shared preference if data already retrieved from firebase
         */
        sharedPrefUserModel = new SharedPreferencesFirebaseUserModel(this);
        sharedPrefDialog = new SharedPreferencesDialog(this);

        setupBillingProcessor();

        // Android requires requestWindowFeature before any content is added; called after
        // setContentView it throws an AndroidRuntimeException.
        setupWindowFeatureTitleHidden(true);
        setContentView(R.layout.activity_dash_board);
        setupBottomNavigationView();

        // Must run before setupNavigationDrawerLayout because the ActionBarDrawerToggle
        // constructor takes mToolbar, which is still null until here.
        setupToolbar(R.string.jallemex, R.color.colorAccent);

        progressContainer = findViewById(R.id.progress_container);
        progress_bar = findViewById(R.id.progress_bar);
        progress_text = findViewById(R.id.progress_text);

        setupNavigationDrawerLayout();

        dontAllowToCLick = findViewById(R.id.dont_allow_to_click);
        dontAllowToCLick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelToast != null) {
                    cancelToast.cancel();
                }
                cancelToast = Toast.makeText(DashBoard.this, R.string.please_wait, Toast.LENGTH_SHORT);
                cancelToast.show();
            }

        });

        // Package-named private preferences hold the "firstrun" flag and the wiki survey flag.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Assumes a signed-in user: getCurrentUser returns null when nobody is signed in, and the
        // chained getUid would then throw. onStart relies on the same assumption.
        String firebaseUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        this.initDataTask = new InitDataTask(DashBoard.this, mDatabase, firebaseUserId);
        final Handler handler = new Handler();
        // Even with a 0 ms delay, the task starts only after onCreate returns and the main looper
        // reaches this runnable. THREAD_POOL_EXECUTOR lets it run alongside the retrieval and hint
        // tasks instead of waiting behind them on the serial executor.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 0);

        // The flag is cleared before the retrieval runs, so this branch fires only once per
        // install. If that retrieval leaves nothing local, the else branch below retries on later
        // launches whenever both tables are empty.
        if (prefs.getBoolean("firstrun", true)) {
            Log.i("ccm", getClass().getName() + ">onCreate> first run.");
            System.out.println("its in first run  ");
            prefs.edit().putBoolean("firstrun", false).apply();
            this.retrieveDataFromFirebaseTask = new RetrieveDataFromFirebaseTask(DashBoard.this, mDatabase, firebaseUserId);
            final Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retrieveDataFromFirebaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 1000); //retrieve with delay of 1 sec.

        } else {
            //check if data available
            List<PropertyDatabase> listProperty = PropertyDatabase.listAll(PropertyDatabase.class);
            // Example: 0 properties and 3 banks opens the property fragment; 0 and 0 schedules
            // another retrieval and commits no fragment here, although onResume still commits one.
            if (listProperty.size() == 0) {
                //list Bank contain zero elements
                List<BankDatabase> listBank = BankDatabase.listAll(BankDatabase.class);
                if (listBank.size() == 0) {
                    Crashlytics.log("Resync with firebase tried again after first run.");
                    Log.w("ccm", getClass().getName() + ">onCreate> Resync with firebase tried again after first run.");
                    this.retrieveDataFromFirebaseTask = new RetrieveDataFromFirebaseTask(DashBoard.this, mDatabase, firebaseUserId);
                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retrieveDataFromFirebaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 1000); //retrieve with delay of 1 sec.
                } else {
                    callPropertyFragment();
                }
            } else {
                // The caller's intent picks the starting tab: only the exact class name of Bank
                // selects the bank fragment, while null, empty or any other name falls back to
                // property.
                String fragmentName = getIntent().getStringExtra("intent.caller.fragment.class.name");
                if (fragmentName == null || fragmentName.equals("")) {
                    callPropertyFragment();
                } else {
                    if (fragmentName.equals(Bank.class.getName())) {
                        callBankFragment();
                    } else {
                        callPropertyFragment();
                    }
                }
            }
        }

        // The hint dialog is shown only while the dialog preferences report it as required;
        // onDialogResult marks it done after an OK result.
        if (sharedPrefDialog.getDialogRequiredHintTestPhase()) {
            this.showHintTestPhaseDialogTask = new ShowHintTestPhaseDialogTask(this);
            final Handler handler3 = new Handler();
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHintTestPhaseDialogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 1000); //show with delay of 1 sec.
        }

        // Stored so onDialogResult can write the survey there and onStop can detach a survey
        // listener from the same node.
        this.mSurveyReference = FirebaseDatabase.getInstance().getReference()
                .child("survey");

    }

    /**
     * Setup Billing Process
     */
    private void setupBillingProcessor() {
        // Availability is only logged; the processor is built and initialised whether or not the
        // service is available.
        Log.d("ccm", getClass().getName() + ">onCreate: mBillingProcessor is available = " + BillingProcessor.isIabServiceAvailable(this) + "");
        // Passing this as the handler routes onBillingInitialized, onProductPurchased,
        // onPurchaseHistoryRestored and onBillingError to this activity once initialize has bound
        // the billing service.
        this.billingProcessor = new BillingProcessor(this, "YOUR_BILLING_LICENSE_KEY", this);
        this.billingProcessor.initialize();
    }

    /**
     * Setup Window feature title
     * @param titleHidden
     */
    private void setupWindowFeatureTitleHidden(boolean titleHidden) {

        // With false, no feature is requested and the window keeps its default title.
        if (titleHidden) requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Setup Bottom navigation view
     */
    private void setupBottomNavigationView() {
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Setup Toolbar
     * @param titleResourceID
     * @param titleColorResourceID
     */
    private void setupToolbar(int titleResourceID, int titleColorResourceID) {

        //creating toolbar and setting it as the toolbar for the activity
        mToolbar = findViewById(R.id.action_bar);
        setSupportActionBar(mToolbar);
        // The action bar's own title is switched off and the text is set directly on the toolbar
        // instead.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setTitle(titleResourceID);                 //calling title from strings.xml
        mToolbar.setTitleTextColor(getResources().getColor(titleColorResourceID));
    }

    /**
     * Setup Navigation Drawer Layout
     */
    private void setupNavigationDrawerLayout() {

        //setting up drawer from left - start
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The drawer fragment is created here, and only its two update methods are used, each time
        // the drawer opens.
        fragmentNavDrawer = new FragmentNavigationDrawer();

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely open state.
             *
             * @param drawerView
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if(fragmentNavDrawer != null) {
                    // Purchases are reloaded before the drawer reads them, so the purchase and
                    // space info also reflects buys made after the activity started.
                    billingProcessor.loadOwnedPurchasesFromGoogle();
                    fragmentNavDrawer.updateAppPurchaseInfo(getApplicationContext(), billingProcessor);
                    fragmentNavDrawer.updateAppSpaceInfo(getApplicationContext(), billingProcessor);
                }
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             *
             * @param drawerView
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

        };

        // Registering the toggle as a listener keeps its hamburger/arrow icon in step with drawer
        // slides.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // syncState is posted so it runs after the current setup pass, once the drawer's open or
        // closed state is known, and the indicator matches it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Context.getColor(int) exists only from API 23 (M); older devices go through
        // Resources.getColor(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDrawerToggle.getDrawerArrowDrawable().setColor(getColor(R.color.colorAccent));
        } else {
            mDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorAccent));
        }
        //setting up drawer from left - end
    }

    /**
     * Public and taking the same reference and user id that onCreate hands to InitDataTask. It
     * first deletes the user's "LastSignInDate" child, then prefers a local UserModel row and
     * reads Firebase only when no local row exists.
     */
    public void initData(DatabaseReference databaseReference, String firebaseUserId) {
        // init user model with data from firebase

        databaseReference.child(firebaseUserId).child("LastSignInDate").removeValue();
        List<UserModel> UserModelsLocal = UserModel.find(UserModel.class, "user_id = ?", firebaseUserId);
        // When rows match, the first one is used and Firebase is not read at all; the usage data
        // is refreshed straight away.
        if (UserModelsLocal.size() != 0) {
            Log.i("ccm", getClass().getName() + ">initData > local UserModel data available and update it.");
            userModel = UserModelsLocal.get(0);

            updateUserUsageData();
        } else {

            DatabaseReference userModelReference = UserModel.getFirebaseReferenceForRead(databaseReference);
            // The retrieval flag moves from required to running to done inside the callback; if
            // the read is cancelled, only a warning is logged and the flag stays at required.
            sharedPrefUserModel.setRetrieveRequired();

            // A single-value listener fires once and then detaches, so later remote changes do not
            // rerun this block.
            userModelReference.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("ccm", getClass().getName() + ">initData> Start Thread at time " + DateHelper.getDateCurrent());

                    sharedPrefUserModel.setRetrieveRunning();

                    // value will be null if not exists
                    userModel = dataSnapshot.getValue(UserModel.class);
                    // getValue yields null when nothing exists at the reference, so a brand-new
                    // model keyed by the current user is created instead.
                    if (userModel == null) {
                        // UserModel don't exist on firebase
                        userModel = new UserModel(FirebaseAuth.getInstance().getCurrentUser().getUid());
                        Log.i("ccm", getClass().getName() + ">initData > new userModel was created.");
                    }

                    // The user id is set in both cases, so a model read from Firebase always
                    // carries the current user's id before it is saved locally.
                    userModel.setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());

                    Log.i("ccm", getClass().getName() + ">initData > update user model usage data.");
                    updateUserUsageData();

                    sharedPrefUserModel.setRetrieveDone();

                    Log.d("ccm", getClass().getName() + ">initData> End Thread at time " + DateHelper.getDateCurrent());
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    Log.w("ccm", getClass().getName() + ">onCancelled", error.toException());
                }
            });
        }

    }

    /**
     * update all information about usage i.e. Versions Number, Build Number
     */
    private void updateUserUsageData() {
        // check if last usage date is at least 12min - 720sec ago
        Log.d("ccm", getClass().getName() + ">initData > difference: " + DateHelper.getDifferenceSeconds(userModel.getLastUsageDateFormat(), DateHelper.getDateCurrent()) + " sec");

        // diff is computed once, before setLastUsageDate, so both thresholds compare against the
        // previous usage. Example: last use 13 min ago gives 780 s ≥ 720, so the date is
        // refreshed, but 780 < 86,400 means no Firebase write; last use 2 days ago gives 172,800 s
        // and passes both.
        long diff = DateHelper.getDifferenceSeconds(userModel.getLastUsageDateFormat(), DateHelper.getDateCurrent());

        if (diff >= 12 * 60) {
            //usage time is 12 min or older from now.
            Log.d("ccm", getClass().getName() + ">initData > update LastUsageDate");
            userModel.setLastUsageDate();
        }

        // The stored version and build are overwritten with the literals whenever they are missing
        // or differ, so the saved model always carries these values after this point.
        if (userModel.getVersionNumber() == null || !(userModel.getVersionNumber().equals("1.1.10"))) {
            //version number changed or not set at all.
            userModel.setVersionNumber("1.1.10");
        }

        if (userModel.getBuildNumber() == null || !(userModel.getBuildNumber().equals(String.valueOf(72)))) {
            //build number changed or not set at all.
            userModel.setBuildNumber(String.valueOf(72));
        }

        // Saved locally on every call, even when nothing above changed.
        userModel.save();

        if (diff >= 24 * 60 * 60) {
            //usage time is now or older than 24 hours from now.
            Log.i("ccm", getClass().getName() + ">initData > write userModel to firebase");
            // Owning any one of the four premium or subscription products is enough for the model
            // to be written to Firebase; without one, only the local save happens.
            if (PaidContentHelper.isPurchasedPremium2018(this.billingProcessor) || PaidContentHelper.isPurchasedPremium2019(this.billingProcessor) || PaidContentHelper.isPurchasedSubscriptionOneGb2019(this.billingProcessor) || PaidContentHelper.isPurchasedSubscriptionFiveGb2019(this.billingProcessor)) {
                userModel.writeToFirebase(mDatabase);
            }
        }
    }

    /**
     * Start #setLockScreenUntilSync
     * @param isLock
     * @param text
     */
    public void setLockScreenUntilSync(boolean isLock, String text) {

        // Locking shows the overlay and progress box with the given text; unlocking hides both and
        // clears the text, so a stale message cannot reappear on the next lock.
        if (isLock == true) {
            dontAllowToCLick.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            progress_text.setText(text);
        } else {
            dontAllowToCLick.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            progress_text.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // start the UpdateUsageDataService
        if (updateUsageDataIntent == null) {
            // The Firebase uid travels to the service as the "firebaseUid" extra.
            updateUsageDataIntent = new Intent(this, UpdateUsageDataService.class);
            String firebaseUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            updateUsageDataIntent.putExtra("firebaseUid", firebaseUserId);
        }
        Log.i("ccm", getClass().getName() + ">onStart()> start service");
        // Started on every onStart and paired with stopService in onStop, so the service runs only
        // while the activity is visible.
        startService(updateUsageDataIntent);

        // check for last sync
        Handler handler4 = new Handler();
        // The 1 s delay gives onCreate's posted tasks and the billing setup time to run before
        // checkForLastSync reads purchase state.
        handler4.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForLastSync();
            }
        }, 1000); // wait 1 second until other initialization done.

    }

    /**
     * set Active menu Item
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this between onStart and onResume, so the restored id is already in place
        // when onResume chooses the fragment.
        mActiveMenuItem = savedInstanceState.getInt("mActiveMenuItem");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume commits a fresh fragment, replacing whatever onCreate committed, so
        // returning from another activity rebuilds the current tab. An unset or unknown id (such
        // as the initial 0) loads property and records home.
        switch (mActiveMenuItem) {
            case R.id.navigation_home:
                callPropertyFragment();

                Log.d("ccm", getClass().getName() + ">onResume()> callPropertyFragment was called");
                break;
            case R.id.navigation_bank:
                callBankFragment();

                Log.d("ccm", getClass().getName() + ">onResume()> callBankFragment was called");
                break;
            default:
                callPropertyFragment();
                mActiveMenuItem = R.id.navigation_home;
                Log.d("ccm", getClass().getName() + ">onResume()> nothing called because ActiveMenuItem=" + mActiveMenuItem);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // The id is also kept in the static field, but the bundle covers a restart in a new
        // process, where that static starts again at 0.
        super.onSaveInstanceState(savedInstanceState);

        // save the current active menu
        savedInstanceState.putInt("mActiveMenuItem", mActiveMenuItem);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The survey listener is detached only when one was attached; the reference itself is
        // kept.
        if (mSurveyListener != null) {
            this.mSurveyReference.removeEventListener(mSurveyListener);
        }

        // stop updating the usage data service
        if (updateUsageDataIntent != null) {
            Log.i("ccm", getClass().getName() + ">onStop()> stop service");
            stopService(updateUsageDataIntent);
        }
    }

    /*
     * Need to release purchase resource
     * */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the processor unbinds it from the billing service; the null check covers a
        // destroy that happens before setupBillingProcessor ran.
        if (this.billingProcessor != null)
            this.billingProcessor.release();
    }

    private void askQuestionSurvey() {

        // Any fragment still registered under the wiki tag is removed before a new dialog is
        // created; the answer arrives in onDialogResult under REQUEST_WIKI_QUESTION_DIALOG.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_fragment_wiki_question");
        if(fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        WikiQuestionDialogFragment wikiQuestionDialog = new WikiQuestionDialogFragment();
        wikiQuestionDialog.showForResult(this, REQUEST_WIKI_QUESTION_DIALOG);
        Log.d("ccm", getClass().getName() + ">askQuestionSurvey>dialog started");

    }

    /**
     * start hint and test phase dialog
     */
    public void showHintTestPhaseDialog() {

        // Same remove-then-show pattern as the survey dialog, with the result routed back under
        // REQUEST_HINT_TEST_PHASE_DIALOG. Public, and reachable from outside the class.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_fragment_hint_test_phase");
        if(fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        HintTestPhaseDialogFragment hintTestPhaseDialogFragment = new HintTestPhaseDialogFragment();
        hintTestPhaseDialogFragment.showForResult(this, REQUEST_HINT_TEST_PHASE_DIALOG);
        Log.d("ccm", getClass().getName() + ">showHintTestPhaseDialog>dialog started");
    }

    private void checkForLastSync() {
        // Sync hints are considered only when the launching intent carries FromSignIn=true; any
        // other start skips the whole check.
        Boolean fromSignIn = getIntent().getBooleanExtra("FromSignIn", false);
        if (fromSignIn) {

            SharedPreferencesCommon sharedCommon = new SharedPreferencesCommon(this);
            boolean databaseSynchronized = sharedCommon.isDatabaseSynchronized();
            boolean databaseModified = sharedCommon.isDatabaseModified();
            long hintNotNowDate = sharedCommon.getDatabaseModifiedTime();
            long databaseSynchronizedTime = sharedCommon.getDatabaseSynchronizedTime();
            long timeElapsedDays = sharedCommon.getDatabaseTimeElapsedDays();

            // A hint appears only when local data was modified and is not yet synchronized;
            // otherwise the method ends silently.
            if ((databaseModified == true) && (databaseSynchronized == false)) {
                // When no purchase is needed for cloud sync, the plain reminder branch runs;
                // otherwise the upgrade prompt with its back-off runs.
                if (PaidContentHelper.rqPurchaseForCloudSync(this.billingProcessor) == false) {
                    // No purchase required
                    if ((databaseSynchronizedTime == 0) && (hintNotNowDate!=0l)) {
                        // Never-synced data with a stored not-now date gets the generic reminder
                        // once at least one day has elapsed.
                        if (timeElapsedDays >= 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.synchronize);
                            builder.setMessage(getResources().getString(R.string.not_sync__you_have_not_synchronized_yet));
                            builder.setPositiveButton(getResources().getString(R.string.action__ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing but close the dialog
                                        }
                                    }
                            );
                            if (!isFinishing()) builder.show();
                        }
                    } else if (timeElapsedDays >= 1) {
                        // Otherwise the message embeds the elapsed day count between two strings.
                        // Example: timeElapsedDays 3 yields the first string, then "3", then the
                        // days string; 0 days shows nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.synchronize);
                        builder.setMessage(getResources().getString(R.string.not_sync__you_have_not_synchronize) + timeElapsedDays + getResources().getString(R.string.not_sync__days));
                        builder.setPositiveButton(getResources().getString(R.string.action__ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing but close the dialog
                                    }
                                }
                        );
                        if (!isFinishing()) builder.show();
                    }
                } else {
                    // Purchase required
                    long databaseHintNotNowClickTimeStamp = sharedCommon.getDatabaseHintNotNowClickTimeStamp();
                    // The stored week interval controls how long the upgrade prompt stays quiet
                    // after the user's last "not now".
                    final int showSyncUpgradeHintAgainInWeeks = sharedCommon.getDatabaseSyncUpgradeHintAgainInWeeks();

                    Date currentDate = DateHelper.getDateCurrent();
                    // Example: not-now pressed 10 days ago with an interval of 1 gives 10 ≥ 7, so
                    // the prompt shows; with an interval of 2, 10 < 14 keeps it hidden. A stored
                    // timestamp of 0 measures from the epoch and passes any threshold.
                    long diffInDays = ((currentDate.getTime() - databaseHintNotNowClickTimeStamp)/daysInMilli);
                    if(diffInDays >= (showSyncUpgradeHintAgainInWeeks*7)){
                        // A final copy is needed because the anonymous click listener below can
                        // only capture final locals.
                        final SharedPreferencesCommon sharedCommonFin = sharedCommon;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.upgrade);
                        Resources res = getResources();
                        builder.setMessage(res.getString(R.string.not_sync__you_have_not_synchronized_yet)
                                + "\n\n" + res.getString(R.string.dialogMessagePurchaseRequiredForCloud)
                        );
                        builder.setPositiveButton(res.getString(R.string.action__goto_payment), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FirebaseLogEvent.showPurchaseOffer(DashBoard.this, "checkForLastSync", PaidContentHelper.getProductIdForPremium(), 1L);
                                Intent purchaseIntent = new Intent(getApplicationContext(), PurchaseActivity.class);
                                purchaseIntent.putExtra("intent.caller.activity.class.name", mContext.getClass().getName());

                                // The extra is added only when the 2019 premium product is not
                                // owned.
                                if (PaidContentHelper.isPurchasedPremium2019(billingProcessor) == false) {
                                    purchaseIntent.putExtra("intent.hint_premium_required.first_before_cloud", true);
                                }
                                startActivity(purchaseIntent);
                            }

                        });
                        builder.setNegativeButton(res.getString(R.string.action__not_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // ESCAPE mode; do not ask on every start this area
                                switch (showSyncUpgradeHintAgainInWeeks) {
                                    // Each "not now" stores the current time and lengthens the
                                    // interval: 0→1, 1→2 and 2→4 weeks, while any other value,
                                    // such as 4, is stored unchanged. Later prompts therefore
                                    // settle at four weeks apart.
                                    case 0:
                                        sharedCommonFin.setDatabaseHintNotNowClicked(DateHelper.getDateCurrent().getTime(), 1);
                                        break;
                                    case 1:
                                        sharedCommonFin.setDatabaseHintNotNowClicked(DateHelper.getDateCurrent().getTime(), 2);
                                        break;
                                    case 2:
                                        sharedCommonFin.setDatabaseHintNotNowClicked(DateHelper.getDateCurrent().getTime(), showSyncUpgradeHintAgainInWeeks * 2);
                                        break;
                                    default:
                                        sharedCommonFin.setDatabaseHintNotNowClicked(DateHelper.getDateCurrent().getTime(), showSyncUpgradeHintAgainInWeeks);
                                        break;
                                }
                            }
                        });
                        // The dialog is not shown when the activity is finishing, since its window
                        // may already be going away.
                        if (!isFinishing()) builder.show();
                    }
                }
            }
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // A missing survey object is recreated. Yes or no sets the answer, and any other code
        // writes the survey unchanged; in every case the wiki-done flag is set.
        if (requestCode == REQUEST_WIKI_QUESTION_DIALOG) {
            if (survey == null) {
                survey = new Survey();
            }
            if (resultCode == WikiQuestionDialogFragment.RESULT_CODE_YES) {
                FirebaseLogEvent.buttonWikiQuestionAnswer(this, true);

                survey.setAnswerWiki(true);
            } else if (resultCode == WikiQuestionDialogFragment.RESULT_CODE_NO) {
                FirebaseLogEvent.buttonWikiQuestionAnswer(this, false);

                survey.setAnswerWiki(false);
            }
            // setValue replaces the whole "survey" node at the root with this object.
            mSurveyReference.setValue(survey);
            prefs.edit().putBoolean(SHARED_PREF_KEY_SURVEY_WIKI_DONE, true).apply();
        }
        // Only an OK result marks the hint as done; dismissing it any other way leaves it
        // required, so it is shown again on the next onCreate.
        if(requestCode == REQUEST_HINT_TEST_PHASE_DIALOG && resultCode == HintTestPhaseDialogFragment.RESULT_CODE_OK){
            sharedPrefDialog.setDialogHintTestPhaseDone();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the graph item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.dash_board_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The graph item logs an event and opens Graph, then falls through to super. Other items,
        // including the drawer toggle's home button, go straight to super.
        switch (item.getItemId()) {
            case R.id.graph:
                FirebaseLogEvent.buttonGraph(this);
                Intent intent = new Intent(this, Graph.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**---------------------------------------------------------------------------------------------------**
     *----------------------------------------------------------------------------------------------------*
     *-----------------------------Overriding abstract methods in IBillingHandler-------------------------*
     *----------------------------------------------------------------------------------------------------*/

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // A toast confirms every purchase reported here, whatever the product id.
        Toast.makeText(this, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
        Log.d("ccm", getClass().getName() + ">onProductPurchased: ccm_full");
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Reloads the owned purchases after a restore and logs whether the load succeeded.
        boolean isOwned = this.billingProcessor.loadOwnedPurchasesFromGoogle();
        Log.d("ccm", getClass().getName() + ">onPurchaseHistoryRest: loadOwnedPurchasesFromGoogle = " + Boolean.toString(isOwned));
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

        // Only code 1, a user cancel, sends an analytics event; every other code is only logged.
        switch (errorCode) {
            case 0: // Success
                Log.d("ccm", getClass().getName() + ">onBillingError> Success - " + "BILLING_RESPONSE_RESULT_OK");
                break;
            case 1: // User pressed back or canceled a dialog
                FirebaseLogEvent.terminationPurchase(DashBoard.this, "fragments");
                Log.d("ccm", getClass().getName() + ">onBillingError> User pressed back or canceled a dialog - " + "BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3: // Billing API version is not supported for the type requested
                Log.d("ccm", getClass().getName() + ">onBillingError> Billing API version is not supported for the type requested - " + "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4: // Requested product is not available for purchase
                Log.d("ccm", getClass().getName() + ">onBillingError> Requested product is not available for purchase - " + "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5: // Invalid arguments provided to the API
                Log.d("ccm", getClass().getName() + ">onBillingError> Invalid arguments provided to the API. This error can also indicate " +
                        "that the application was not correctly signed or properly set up for In-app Billing " +
                        "in Google Play, or does not have the necessary permissions in its manifest - " +
                        "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6: // Fatal error during the API action
                Log.d("ccm", getClass().getName() + ">onBillingError> Fatal error during the API action - " + "BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7: // Failure to purchase since item is already owned
                Log.d("ccm", getClass().getName() + ">onBillingError> Failure to purchase since item is already owned - " + "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8: // Failure to consume since item is not owned
                Log.d("ccm", getClass().getName() + ">onBillingError> Failure to consume since item is not owned - " + "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.d("ccm", getClass().getName() + ">onBillingError> Unknown error code - " + Integer.toString(errorCode));
                break;
        }
    }

    @Override
    public void onBillingInitialized() {

        Log.d("ccm", String.valueOf(DashBoard.this.getClass()) + ">onBillingInitialized: Started");

        // Owned purchases are loaded as soon as billing is ready; the results here are only
        // logged, and purchase checks elsewhere query the processor again.
        boolean isOwned = this.billingProcessor.loadOwnedPurchasesFromGoogle();
        if (isOwned) {
            if (PaidContentHelper.isPurchasedPremium2018(this.billingProcessor) || PaidContentHelper.isPurchasedPremium2019(this.billingProcessor)) {
                Log.d("ccm", getClass().getName() + ">onBillingInitialized: Product is already purchased");
            } else {
                Log.d("ccm", getClass().getName() + ">onBillingInitialized: Product is not purchased");
            }
        } else {
            Log.d("ccm", getClass().getName() + ">onBillingInitialized: Not able to load purchases from google");
        }
        Log.d("ccm", getClass().getName() + ">onBillingInitialized: Ended");

        Log.d("ccm", getClass().getName() + ">onBillingInitialized:: mBillingProcessor is initialized = " + Boolean.toString(this.billingProcessor.isInitialized()));

    }

    /**---------------------------------------------------------------------------------------------------**
     *----------------------------------------------------------------------------------------------------*
     *-----------------------------BEGINS onActivityResult Method-----------------------------------------*
     *----------------------------------------------------------------------------------------------------*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first look; only results it does not consume reach the
        // superclass, which can forward them to fragments.
        if(!this.billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.d("ccm", getClass().getName() + ">onActivityResult: called");
        }
    }

}
