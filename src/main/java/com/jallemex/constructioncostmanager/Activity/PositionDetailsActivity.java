/*
 * Shows one saved position's name and estimated cost, lists the payment records filed under its
 * property, topic and position, and lets the user add a payment. onCreate reads the property name,
 * topic name and position id from the launching intent, loads the position by id, fills the two
 * text fields, then queries payment records by the three names. If any records exist they feed a
 * RecyclerView; otherwise a message view is shown instead. Both back paths finish this screen,
 * hide the keyboard and start the intent prepared by setIntentBack, which carries the property and
 * topic names back to the positions list.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.jallemex.constructioncostmanager.Adapter.BankForParticularPropertyAdapter;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FormatHelper;
import com.jallemex.constructioncostmanager.utils.Log;

import java.util.List;

public class PositionDetailsActivity extends AppCompatActivity {
    PhotoView photoView;
    /**
     * Turns the position's estimated cost, a double, into the display string put in the cost
     * field.
     */
    private FormatHelper fHelper=new FormatHelper();
     private TextInputLayout inputPositionName;
     private TextInputLayout inputCostEstimation;
     private Activity mContext = this;
     private Toolbar mToolbar;
     /**
      * Stays null until setIntentBack runs in onCreate; callIntentBack throws if it is still null
      * when a back action fires.
      */
     private Intent mIntentBack = null;
     private String propertyName;
     private String topicName;
     /**
      * Loaded from the id extra; left null when the intent carries no id, because -1 is the
      * default read for that key.
      */
     private PositionDatabase mPosition = null;
     private RecyclerView paymentRecyclerView = null;
     List<BankForparticularPropertyDatabase> mPaymentDatabaseList;
     BankForParticularPropertyAdapter mPaymentAdapter;
     private TextView textViewMessageToUser;

      @Override
      protected void onCreate( Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             setContentView(R.layout.activity_position_details);

             // setupToolbar has to come first, since setSupportActionBar and addBackButton both
             // use mToolbar, which it assigns.
             setupToolbar();
             setSupportActionBar(mToolbar);
             addBackButton();

             propertyName = getIntent().getStringExtra("property_name");
             topicName = getIntent().getStringExtra("topic_name");
             // -1 marks an absent id and skips the database lookup below.
             long pPositionId = getIntent().getLongExtra("position.id", -1);

             if (pPositionId != -1) {
                 mPosition = PositionDatabase.findById(PositionDatabase.class, pPositionId);
             }

              Log.d("ccm", getClass().getName() + ">>onCreate: done with propertyName=" + propertyName + " and topicName=" + topicName + " and id=" + pPositionId);
             setToolbarTitle(topicName);
             // Must run before the two putExtra calls, which write into the intent this creates.
             setIntentBack(Positions.class);
             mIntentBack.putExtra("property_name", propertyName);
             mIntentBack.putExtra("topic_name", topicName);

             //----------------------------------------------------
             inputPositionName= findViewById(R.id.textInputLayoutPositionName);
             inputPositionName.getEditText().setText(mPosition.getPositionName());


             inputCostEstimation= findViewById(R.id.textInputLayoutEstimatedCost);
             inputCostEstimation.getEditText().setText(fHelper.parseDoubleToStringAmount(mPosition.getEstimateCost()));

             //-----------------------------------------------------
             paymentRecyclerView = findViewById(R.id.recycler_payment_list);
             // Payments are matched to the position by its name together with the property and
             // topic names, not by the position id.
             mPaymentDatabaseList = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? and position_Name = ? and topic_Name = ?", propertyName, mPosition.getPositionName(), topicName);

         textViewMessageToUser= findViewById(R.id.textViewMessageToUser);
         // The adapter and layout manager are set up only when there is at least one record; with
         // none, the message view is shown and the RecyclerView gets no adapter.
         if (mPaymentDatabaseList.size()> 0){
              textViewMessageToUser.setVisibility(View.GONE);
          // The adapter gets the list, this activity, the RecyclerView, the message view and the
          // photoView field along with the current adapter field, which is still null at this
          // point.
          mPaymentAdapter = new BankForParticularPropertyAdapter(mPaymentDatabaseList, mContext, paymentRecyclerView, mPaymentAdapter, textViewMessageToUser, photoView);
             paymentRecyclerView.setHasFixedSize(true);
          RecyclerView.LayoutManager mPaymentLayoutManager = new LinearLayoutManager(mContext);
             paymentRecyclerView.setLayoutManager(mPaymentLayoutManager);
             paymentRecyclerView.setAdapter(mPaymentAdapter);
          }else {
                 textViewMessageToUser.setVisibility(View.VISIBLE);
         }
         //-----------------------------------------------------
         FloatingActionButton btnAdd = findViewById(R.id.fab);
         btnAdd.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                 inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); // to display soft-keyboard
              Intent mIntentAddEdit = new Intent(mContext, AddEditPaymentActivity.class);
                 // The position's own property and topic names and its id go to the payment
                 // editor, using the same keys this screen reads in onCreate.
                 mIntentAddEdit.putExtra("property_name", mPosition.getPropertyName());
                 mIntentAddEdit.putExtra("topic_name", mPosition.getTopicName());
                 mIntentAddEdit.putExtra("position.id", mPosition.getId());
                 mContext.startActivity(mIntentAddEdit);
             }
         });


            }

      protected void setupToolbar(){
          mToolbar = findViewById(R.id.toolbar);
      }


        @Override
        public void onResume() {
          super.onResume();
          Log.d("ccm", getClass().getName() + ">>onResume: done");
      }


     //---------------------------------------------------------------------------
        /**
         * when Android Back button is pushed
         */
        @Override
        public void onBackPressed() {
            // finish runs first and functionBack then starts the positions screen through
            // mIntentBack; the same pair is used for the toolbar Up action.
            finish();
            functionBack();
        }

        /**
         * when Toolbar back button is pushed
         */
        @Override
        public boolean onSupportNavigateUp() {
            finish();
            functionBack();
            return true;
        }


     //---------------------------------------------------------------------------
        private void functionBack(){
            // getCurrentFocus returns null when no view has focus, in which case hiding the
            // keyboard is skipped but navigation still happens.
            View view = this.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(view != null){
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            callIntentBack();
        }


     //---------------------------------------------------------------------------
        /**
         * set toolbar title
         * @param pToolbarTitel title for toolbar
         */
        protected void setToolbarTitle(String pToolbarTitel){
            mToolbar.setTitle(pToolbarTitel);
        }


     //---------------------------------------------------------------------------
        /**
         * add back button to toolbar
         */
        protected void addBackButton(){
            // Registers the toolbar again before enabling the Up arrow, so getSupportActionBar
            // returns the action bar backed by mToolbar.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


     /**
     * set intent to call when back button is pressed
     * @param pBackToClass class to call
     */
     protected void setIntentBack(Class pBackToClass){
         // Only creates the target intent; extras are added by the caller afterwards.
         mIntentBack = new Intent(mContext, pBackToClass);
        }

        protected void callIntentBack(){
            if (mIntentBack == null) {
                // Fails loudly with the class name when setIntentBack was never called, rather
                // than silently staying on this screen.
                throw new NullPointerException(getClass().getName() + ">>callIntentBack: intent is null");
            } else {
                mContext.startActivity(mIntentBack);
            }
     }

        }
