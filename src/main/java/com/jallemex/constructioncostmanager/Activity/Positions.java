/*
 * Lists the positions of one property and topic, deletes a position together with its payment
 * records and images, and opens either the position editor or the purchase screen from the add
 * button. onCreate reads the two names from the intent, starts a BillingProcessor and loads owned
 * purchases, queries positions by both names, then sets up the toolbar, button listener and
 * adapter before attaching drag support to that adapter. The adapter reports item actions through
 * a listener; the delete action asks for confirmation, subtracts each payment's amount from its
 * bank's used total, and removes the records. The billing processor is shared by the add-button
 * check and released in onDestroy.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.jallemex.constructioncostmanager.Adapter.PositionAdapter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.helper.touch.OnStartDragListener;
import com.jallemex.constructioncostmanager.helper.touch.SimpleItemTouchHelperCallback;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.util.ArrayList;
import java.util.List;

public class Positions extends AppCompatActivity implements View.OnKeyListener, BillingProcessor.IBillingHandler, OnStartDragListener {
    Toolbar toolbar;
    /**
     * The activity itself, used as the Context for intents, dialogs and the adapter.
     */
    Activity context=this;
    CardView viewAddUpdatePosition;
    TextView noPosition;
    FloatingActionButton add_positions_float;
    RecyclerView positionRecycler;
    PositionAdapter positionAdapter;
    AutoCompleteTextView positionNameNew,addEstimateCostNew;
    Button btnAddPosition;
List<String> list=new ArrayList<>();
    /**
     * Backing list shared with the adapter; the delete handler removes an item from it and then
     * refreshes through addPositions.
     */
    private List<PositionDatabase> mPositionDataset;
    LayoutInflater inflater;
    RecyclerView.LayoutManager layoutManager;
    String propertyName, topicName;
    private ItemTouchHelper mItemTouchHelper;
    BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_positions);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        add_positions_float = findViewById(R.id.add_positions_float);

        propertyName = getIntent().getStringExtra("property_name");
        topicName = getIntent().getStringExtra("topic_name");

        noPosition = findViewById(R.id.no_position);

        positionRecycler = findViewById(R.id.positions_recycler);

        positionNameNew = findViewById(R.id.position_name_new);
        positionNameNew.setOnKeyListener(this);

        addEstimateCostNew = findViewById(R.id.estimate_cost_new);
        addEstimateCostNew.setOnKeyListener(this);

        btnAddPosition = findViewById(R.id.add_position_new);

        viewAddUpdatePosition = findViewById(R.id.add_new_position);



        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // This activity is both the context and the IBillingHandler, so billing callbacks arrive
        // in the methods at the end of this class.
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY",this);
        billingProcessor.loadOwnedPurchasesFromGoogle();

        // Positions are selected by property and topic names; the result order is whatever the
        // query returns.
        mPositionDataset = PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", propertyName, topicName);
        positionRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        positionRecycler.setLayoutManager(layoutManager);
        // Has to run before setupRecyclerViewSwipe, because that method passes positionAdapter to
        // the touch callback and addPositions is where the adapter is created.
        activityRecall();
        setupRecyclerViewSwipe();

    }

    /**
     * setup Drag&Swipe for recycler view items
     */

    private void setupRecyclerViewSwipe() {

        // Initialize a new instance of our SimpleItemTouchHelperCallback, passing in our RecyclerView's Adapter
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(positionAdapter);
        // Pass our ItemTouchHelper.Callback into a new ItemTouchHelper
        mItemTouchHelper = new ItemTouchHelper(callback);
        // From here on the helper handles swipe and drag gestures on the list; onStartDrag relies
        // on this field being set.
        mItemTouchHelper.attachToRecyclerView(positionRecycler);
    }

    /**
     * Sets the toolbar title and Up arrow, the add-button listener, then the adapter, in that
     * order.
     */
    private void activityRecall() {
        addBackButton();
        onClickListener();
        addPositions();
    }

    /**
     * Shows the empty message when the list is empty, creates the adapter only on the first call,
     * and notifies it on every call so a later call after a deletion refreshes both list and
     * message.
     */
    private void addPositions() {
        if (mPositionDataset.size() > 0) {
            noPosition.setVisibility(View.GONE);
        } else {
            noPosition.setVisibility(View.VISIBLE);
        }
        if (positionAdapter == null) {
            // The adapter receives the shared list, the RecyclerView, the empty-message view, an
            // item-action listener and this activity as its OnStartDragListener.
            positionAdapter = new PositionAdapter(mPositionDataset, context, positionRecycler, noPosition, new PositionAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final PositionDatabase item, int action) {

                    // 3 = delete button of the item
                    if (action == 3) {
                      // A dialog with only a confirm button; dismissing it leaves every record
                      // untouched.
                      AlertDialog.Builder builder = new AlertDialog.Builder(Positions.this.context);
                        builder.setTitle(R.string.delete_this_position);
                        builder.setMessage(Positions.this.context.getResources().getString(R.string.do_you_really_want_to_delete_this_position));
                        builder.setPositiveButton(Positions.this.context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                             // Payment records for the position, matched by property, topic and
                             // position names.
                             List<BankForparticularPropertyDatabase> mParticularPropertyBankDelete = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? and topic_Name = ? and position_Name = ?", item.getPropertyName(), item.getTopicName(), item.getPositionName());
                              if (mParticularPropertyBankDelete.size() > 0) {
                                  for (int i=0 ; i<mParticularPropertyBankDelete.size(); i++){
                                      String sBankName = mParticularPropertyBankDelete.get(i).getBankName();
                                      Double mAmount = mParticularPropertyBankDelete.get(i).getUsedAmount();
                                      List<BankDatabase> mBankName = BankDatabase.find(BankDatabase.class, "bank_Name = ?", sBankName);
                                      // The bank is looked up by name and the first match is used;
                                      // its used amount is lowered by the payment, e.g. 5000 used
                                      // minus a 1200 payment gives 3800, saved before the payment
                                      // record is deleted.
                                      Double newCredit = mBankName.get(0).getUsedAmount();
                                      newCredit  = newCredit  - mAmount;
                                      mBankName.get(0).setUsedAmount(newCredit);
                                      BankDatabase bank = mBankName.get(0);
                                      bank.save();
                                      BankForparticularPropertyDatabase bankRecordDelete = mParticularPropertyBankDelete.get(i);
                                      bankRecordDelete.delete();
                                  }
                              }
                              // Images of the position are removed in one call using the same
                              // three-name match.
                              PositionImageDatabase.deleteAll(PositionImageDatabase.class, "property_Name = ? and topic_Name = ? and position_Name = ?", item.getPropertyName(), item.getTopicName(), item.getPositionName());
                              // The position row is fetched again by its names and the first match
                              // is deleted from the database, while the in-memory item is removed
                              // from the list separately.
                              PositionDatabase positionDelete = PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ? and position_Name = ?", item.getPropertyName(), item.getTopicName(), item.getPositionName()).get(0);
                                positionDelete.delete();
                                mPositionDataset.remove(item);
                                // Recomputes the empty-message visibility and notifies the adapter
                                // after the removal.
                                addPositions();
                            }
                        });
                        builder.show();

                    }
                }
            }, this);
            positionRecycler.setAdapter(positionAdapter);
        }
        positionAdapter.notifyDataSetChanged();
    }


    private void onClickListener() {
        add_positions_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the helper reports that a purchase is required, an offer event is logged
                // and the purchase screen opens; otherwise the position editor opens and this
                // screen finishes.
                if (PaidContentHelper.rqPurchaseForPosition(billingProcessor)){
                    //log.event
                    FirebaseLogEvent.showPurchaseOffer(context, "limitPositions", PaidContentHelper.getProductIdForPremium(), 1L);
                    //call purchase Activity
                    Intent mIntentPurchase = new Intent(context, PurchaseActivity.class);
                    // The purchase screen gets this class name, both names and a limit-reached
                    // flag.
                    mIntentPurchase.putExtra("intent.caller.activity.class.name", context.getClass().getName());
                    mIntentPurchase.putExtra("property_name", propertyName);
                    mIntentPurchase.putExtra("topic_name", topicName);
                    mIntentPurchase.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivity(mIntentPurchase);

                } else {
                    Log.d("ccm", getClass().getName() + ">>btnAddPosition>>onClick: done with propertyName=" + propertyName + " and topicName=" + topicName);

                    Intent intent = new Intent(context, AddEditPositionActivity.class);
                    // Only the property and topic names are passed, no position id.
                    intent.putExtra("property_name", propertyName);
                    intent.putExtra("topic_name", topicName);
                    context.startActivity(intent);
                    //close current Activity
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Up and the system back button both finish this screen and start Topics with just the
        // property name; no topic name is passed.
        Intent top = new Intent(context, Topics.class);
        top.putExtra("property_name", propertyName);
        context.startActivity(top);


        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        Intent top = new Intent(context, Topics.class);
        top.putExtra("property_name", propertyName);
        context.startActivity(top);
    }


    private void addBackButton() {
        // The title is tinted with the accent color and reads as property then topic joined by an
        // arrow, e.g. "House -> Roof".
        toolbar.setTitleTextColor(context.getResources().getColor(R.color.colorAccent));
        toolbar.setTitle(propertyName.concat(" -> ").concat(topicName));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    /**
     * When Enter Key is pressed in Text Field
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {


        // && binds tighter than ||, so the test reads (SEARCH or DONE or (key down and Enter)) and
        // not shift; keyCode is compared with editor action constants here, and Enter with shift
        // pressed is not consumed.
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH
                || keyCode == EditorInfo.IME_ACTION_DONE
                || event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && !event.isShiftPressed()) {
            // Hides the keyboard for whichever of the two input fields received the key; any other
            // view only gets the true return.
            switch (v.getId()) {
                case R.id.position_name_new:
                    InputMethodManager inputManagerPos = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManagerPos.hideSoftInputFromWindow(positionNameNew.getWindowToken(), 0);
                    break;
                case R.id.estimate_cost_new:
                    InputMethodManager inputManagerCost = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManagerCost.hideSoftInputFromWindow(addEstimateCostNew.getWindowToken(), 0);
                    break;
            }
            // Returning true marks the key as handled, so it is not passed on to the field.
            return true;
        }

        // Every other key goes on to the field's default handling.
        return false;
    }

    /**
     * method for Drag&Swipe of recycler view items
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called back by the adapter, which received this activity as its drag listener;
        // mItemTouchHelper is set in setupRecyclerViewSwipe.
        mItemTouchHelper.startDrag(viewHolder);

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only a confirmation toast is shown; nothing on this screen is refreshed after a
        // purchase.
        Toast.makeText(context, R.string.upgraded_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
          // Each known code is written to the log; only code 1, user cancel, also sends an
          // analytics event tagged with this screen's name, and any code without a case, including
          // 2, goes to the default branch.
          switch (errorCode){
              case 0:
                  Log.d("ccm", "onBillingError> Success - BILLING_RESPONSE_RESULT_OK");
                  break;
              case 1:
                  //for Firebase Log Events
                  FirebaseLogEvent.terminationPurchase(this, "Positions");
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

//---------------------------------------------------------------------------------------


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The billing processor gets the result first; handleActivityResult returns false when the
      // result is not its own.
      if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity's own teardown; the null check
        // covers the case where onCreate did not get as far as creating it.
        if (billingProcessor != null)
            billingProcessor.release();

        super.onDestroy();
    }


}
