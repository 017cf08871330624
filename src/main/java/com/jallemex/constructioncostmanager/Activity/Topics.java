/*
 * Lists the topics of one property, recomputes each topic's planned and used budget from its
 * positions, and lets the user add new topics. onCreate looks up the views, starts the billing
 * processor, fills the list through getTopicListFromDatabase, then installs click handlers and the
 * drag helper on the adapter built there. The floating button either opens PurchaseActivity when
 * PaidContentHelper reports a purchase is required, or toggles the add card against the list.
 * addTopicFunc saves a new topic, appends it to the list the adapter shows and marks the database
 * as modified. Back and up navigation first close an open add or update card and otherwise leave
 * for DashBoard.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Adapter.TopicAdapter;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.helper.touch.OnStartDragListener;
import com.jallemex.constructioncostmanager.helper.touch.SimpleItemTouchHelperCallback;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;

import java.util.List;

/**
 * Acts as its own key listener for the add field, as billing callback handler and as the
 * drag-start listener handed to the adapter.
 */
public class Topics extends AppCompatActivity implements View.OnKeyListener, BillingProcessor.IBillingHandler, OnStartDragListener {
    Context context = this;
    RecyclerView topicsRecycler;
    TopicAdapter topicAdapter;
    /**
     * The same list object is handed to TopicAdapter, so appending to it in addTopicFunc followed
     * by notifyItemInserted updates the shown list.
     */
    private List<TopicDatabase> mTopicDataset;
    /**
     * Edit cards that overlay the list; while one is visible the recycler is hidden.
     */
    CardView addTopicsCard, updateTopicCard;
    FloatingActionButton addTopicFloatingButton;
    Button addTopicButton, updateTopicButton;
    AutoCompleteTextView topicName, updateTopicName;
    String propertyName;
    TextView noTopics;
    LayoutInflater inflater;
    Toolbar toolbar;
    RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;
    BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topics);
        toolbar = findViewById(R.id.toolbar);
        propertyName = getIntent().getStringExtra("property_name");
        noTopics = findViewById(R.id.no_topics);
        topicsRecycler = findViewById(R.id.topics_recycler);
        addTopicFloatingButton = findViewById(R.id.add_topics);
        addTopicsCard = findViewById(R.id.add_topics_card);
        updateTopicCard = findViewById(R.id.update_topics_card);
        addTopicButton = findViewById(R.id.add_topic_buttton);
        updateTopicButton = findViewById(R.id.update_topic_buttton);
        topicName = findViewById(R.id.add_topic);
        updateTopicName = findViewById(R.id.update_topic);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The activity receives the billing callbacks below; owned purchases are requested before
        // the floating button passes this processor to PaidContentHelper.rqPurchaseForTopic.
        billingProcessor = new BillingProcessor(this, "YOUR_BILLING_LICENSE_KEY", this);
        billingProcessor.loadOwnedPurchasesFromGoogle();

        topicName.setOnKeyListener(this);
        setSupportActionBar(toolbar);
        addBackButton();
        topicsRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        topicsRecycler.setLayoutManager(layoutManager);
        // Must run before setupRecyclerViewSwipe, because topicAdapter is first created here and
        // the swipe callback wraps it.
        getTopicListFromDatabase();
        onClickListener();
        setupRecyclerViewSwipe();
    }

    private void setupRecyclerViewSwipe() {
        // The touch callback works on the adapter, and onStartDrag lets the adapter start a drag
        // through mItemTouchHelper.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(topicAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(topicsRecycler);
    }

    private void onClickListener() {
        addTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTopicFunc();
            }
        });

        addTopicFloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a purchase is required, an offer event is logged and PurchaseActivity gets
                // this class name, the property and a flag that the limit was reached; the add
                // card is not touched.
                if(PaidContentHelper.rqPurchaseForTopic(billingProcessor)) {
                    FirebaseLogEvent.showPurchaseOffer(context, "limitTopics", PaidContentHelper.getProductIdForPremium(), 1L);

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    Intent intent = new Intent(context, PurchaseActivity.class);
                    intent.putExtra("intent.caller.activity.class.name", Topics.this.context.getClass().getName());
                    intent.putExtra("property_name", propertyName);
                    intent.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivity(intent);
                } else {
                    // Toggle: an open card is closed and the list shown again; otherwise the field
                    // is cleared, the keyboard forced open and the card shown instead of the list.
                    if (addTopicsCard.getVisibility() == View.VISIBLE) {
                        addTopicsCard.setVisibility(View.GONE);
                        topicsRecycler.setVisibility(View.VISIBLE);
                    } else {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        topicName.setText("");
                        addTopicsCard.setVisibility(View.VISIBLE);
                        topicsRecycler.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void getTopicListFromDatabase() {


        // Only topics whose property name equals the one from the intent are loaded.
        mTopicDataset = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", propertyName);

        Double topicBudgetPlanned = 0.0;
        Double topicBudgetUsed = 0.0;

        List<PositionDatabase> positions;

        if (mTopicDataset.size() > 0) {
            // Each topic's sums start again from 0.0; e.g. two positions paid 100 and 50 with
            // estimates 300 and 200 give used 150 and planned 500, and a topic without positions
            // gets 0.0 for both.
            for (int j = 0; j < mTopicDataset.size(); j++) {

                positions = PositionDatabase.find(PositionDatabase.class, "topic_Name = ? and property_Name = ? ", mTopicDataset.get(j).getTopicName(), propertyName);
                topicBudgetPlanned = 0.0;
                topicBudgetUsed = 0.0;
                if (positions.size() > 0) {
                    for (int i = 0; i < positions.size(); i++) {
                        topicBudgetUsed += positions.get(i).getTotalPaid();
                        topicBudgetPlanned += positions.get(i).getEstimateCost();
                    }
                }
                mTopicDataset.get(j).setBudgetPlaned(topicBudgetPlanned);
                mTopicDataset.get(j).setBudgetUsed(topicBudgetUsed);
                // Every topic is saved back, so each load of this screen writes the recomputed
                // budgets to the database.
                mTopicDataset.get(j).save();
            }
            noTopics.setVisibility(View.GONE);
        } else {

            System.out.println("topic list size " + mTopicDataset.size() + " " + propertyName);
            noTopics.setVisibility(View.VISIBLE);
        }

        // The adapter is created once, with the list, the update card, its field and button and
        // this activity as drag listener; later calls only notify it.
        if (topicAdapter == null){
            // specify an adapter
            topicAdapter = new TopicAdapter(mTopicDataset, context, topicsRecycler, noTopics, updateTopicCard, updateTopicName, updateTopicButton, this);
            topicsRecycler.setAdapter(topicAdapter);
        }
        topicAdapter.notifyDataSetChanged();
    }

    private void functionBack() {
        View view = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Order matters: an open add card closes first, then an open update card (also clearing
        // its field), and only with both closed does the screen go to DashBoard.
        if (addTopicsCard.getVisibility() == View.VISIBLE) {
            addTopicsCard.setVisibility(View.GONE);
            topicsRecycler.setVisibility(View.VISIBLE);
        } else if (updateTopicCard.getVisibility() == View.VISIBLE){
            updateTopicCard.setVisibility(View.GONE);
            topicsRecycler.setVisibility(View.VISIBLE);
            updateTopicName.setText("");
        } else {
            finish();
            Intent intent = new Intent(this, DashBoard.class);
            startActivity(intent);
            finish();
        }
    }

    // Define Back functionality
    @Override
    public void onBackPressed() {
        functionBack();
    }

    // Define Up navigation functionality
    @Override
    public boolean onSupportNavigateUp() {
        functionBack();
        return true;
    }

    private void addBackButton() {
        // set this toolbar as support actionbar and set up back button with title
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorAccent));
        toolbar.setTitle(propertyName.concat(" " + getResources().getString(R.string.topics)));
        setSupportActionBar(toolbar);
        /** Back Arrow from action bar*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Reacts to the given action codes or an Enter key-down; anything else is passed on
        // unconsumed.
        if (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE || (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            System.out.println("its clicked--- > ");
            boolean shiftPressed = keyEvent.isShiftPressed();
            // With Shift held the event is not consumed; otherwise it is consumed for any view,
            // but only the add field triggers addTopicFunc.
            if (!shiftPressed) {
                if (view.getId() == R.id.add_topic) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(topicName.getWindowToken(), 0);
                    addTopicFunc();
                }
                return true; // consume.
            }
        }
        return false; // pass on to other listeners.
    }

    private void addTopicFunc() {
        // An empty name only shows a toast, and not while the activity is finishing.
        if (topicName.getText().length() > 0) {
            // The name is checked against the topics of this property.
            List<TopicDatabase> topicExist = TopicDatabase.find(TopicDatabase.class, "property_Name = ? and topic_Name = ?", propertyName, topicName.getText().toString());

            // An exact name match within the same property counts as a duplicate; nothing is saved
            // and the card stays open.
            if (topicExist.size() > 0 ) {
                Toast.makeText(context, R.string.this_topic_is_already_added, Toast.LENGTH_SHORT).show();
            } else {
                // New topics start with zero planned and used budget, the signed-in user's email
                // and the current list size as last argument, e.g. 3 when three topics are listed.
                TopicDatabase topicDatabase = new TopicDatabase(
                        topicName.getText().toString(),
                        0.0,
                        0.0,
                        propertyName,
                        FirebaseAuth.getInstance().getCurrentUser().getEmail(),
                        mTopicDataset.size());

                topicDatabase.save();
                mTopicDataset.add(topicDatabase);
                // The new topic was appended, so its index is the last one in the list.
                topicAdapter.notifyItemInserted(mTopicDataset.size()-1);
                // Marks the local database as changed after a topic is saved.
                new SharedPreferencesCommon(this).setDatabaseModified();
                addTopicsCard.setVisibility(View.GONE);
                topicsRecycler.setVisibility(View.VISIBLE);
                if (noTopics.getVisibility() != View.GONE)
                    noTopics.setVisibility(View.GONE);
            }
            // The keyboard is hidden whether or not the topic was added.
            View view = ((Topics) this.context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.context.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else if (!isFinishing()) {
            Toast.makeText(context, R.string.please_fill_all_details, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter so a drag starts on the touched row.
        mItemTouchHelper.startDrag(viewHolder);
    }

    // on Product purchased successfully
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(this.context, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    // purchase history restored
    @Override
    public void onPurchaseHistoryRestored() {
    }

    // error occured and error code could be handed over
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every code is only logged; code 1, a user cancel, additionally logs a purchase
        // termination event for this screen.
        switch (errorCode) {
            case 0:
                Log.d("ccm", "onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                break;
            case 1:
                FirebaseLogEvent.terminationPurchase(this, "Topics");
                Log.d("ccm", "onBillingError> User pressed back or canceled a dialog - BILLING_RESPONSE_RESULT_USER_CANCELED");
                break;
            case 3:
                Log.d("ccm", "onBillingError> Billing API version is not supported for the type requested - BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                break;
            case 4:
                Log.d("ccm", "onBillingError> Requested product is not available for purchase - BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                break;
            case 5:
                Log.d("ccm", "onBillingError> Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest - BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                break;
            case 6:
                Log.d("ccm", "onBillingError> Fatal error during the API action - BILLING_RESPONSE_RESULT_ERROR");
                break;
            case 7:
                Log.d("ccm", "onBillingError> Failure to purchase since item is already owned - BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                break;
            case 8:
                Log.d("ccm", "onBillingError> Failure to consume since item is not owned - BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                break;
            default:
                Log.d("ccm", "onBillingError> Unknown error code - " + Integer.toString(errorCode));
        }
    }

    // purchase was initialized
    @Override
    public void onBillingInitialized() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the first look at each result; only results it does not
        // handle go to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The billing processor is released before the activity itself is destroyed.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        super.onDestroy();
    }
}
