/*
 * Shows the bill images stored for one payment of one position as a vertical list, then returns to
 * PositionDetailsActivity. onCreate reads the property name, topic name, position id and payment
 * id from the launching intent and loads the position and payment records.
 * setupRecyclerForBillImages then uses both records to select matching image rows; without a
 * payment id the list stays empty and the toolbar shows the empty title. Back, up navigation and
 * the OK button all finish this screen and start PositionDetailsActivity with the same three
 * extras it received. Those intents are built at the end of onCreate, and callIntentBack and
 * callIntentOk throw while their intent is still null.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jallemex.constructioncostmanager.Adapter.BillShowAdapter;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ShowPaymentImagesActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for the return intents and the list's layout
     * manager.
     */
    private Activity mContext = this;

    private String propertyName;
    private String topicName;

    //helper variables
    private Intent mIntentBack = null;
    /**
     * Both return intents stay null until the end of onCreate fills them in.
     */
    private Intent mIntentOk = null;
    /**
     * Stays null when no position id arrives; mPayment stays null without a payment id, and a null
     * mPayment selects the empty image list.
     */
    private PositionDatabase mPosition = null;
    private BankForparticularPropertyDatabase mPayment = null;

    //GUI references
    private Toolbar mToolbar;
    private RecyclerView recyclerViewBillImages;
    private AppCompatButton btnOk;

    //Bill Adapter
    private List<PositionImageDatabase> billList;
    BillShowAdapter billAdapter;

    // GUI
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find references to views in the layout.
        setContentView(R.layout.activity_show_payment_images);

        // Link variable model reference to the view.
        setupToolbar();
        // Needs mToolbar, which setupToolbar has just looked up; addBackButton sets the same
        // toolbar again before enabling the up arrow.
        setSupportActionBar(mToolbar);
        addBackButton();
        setupBtnOk();

        // Get outsourced vars from intent, if any
        propertyName = getIntent().getStringExtra("property_name");
        topicName = getIntent().getStringExtra("topic_name");
        // -1 marks a missing id because getLongExtra returns the given default when the extra is
        // absent.
        long lngId = getIntent().getLongExtra("position.id", -1L);
        if (lngId != -1L) {
            mPosition = PositionDatabase.findById(PositionDatabase.class, lngId);
        } else {
            //no position id handed over -> should be impossible !!!
            Log.e("ccm", getClass().getName()+">> No position id was handover to the class!");
        }
        Log.d("ccm", getClass().getName()+ ">>onCreate: done with propertyName=" + propertyName + " and topicName=" + topicName + " and id=" + lngId);

        // The payment id decides both the toolbar title and whether any images are queried.
        long lngPaymentId = getIntent().getLongExtra("payment.id", -1L);
        if (lngPaymentId != -1L) {
            mPayment = BankForparticularPropertyDatabase.findById(BankForparticularPropertyDatabase.class, lngPaymentId);
            setToolbarTitle(getResources().getString(R.string.title__bill_images));
            Log.i("ccm", getClass().getName()+">> Payment id was handover -> show payment images");
        } else {
            //no payment id handed over
            setToolbarTitle(getResources().getString(R.string.title__bill_images_empty));
            Log.e("ccm", getClass().getName()+">> No Payment id was handover --> show payment images");
        }

        // Load recycler view with all bills for a specific topic and position if so
        setupRecyclerForBillImages();

        // get call back intent
        this.setIntentBack(PositionDetailsActivity.class);
        // The details screen gets the same property, topic and position id back, including -1 when
        // none was handed over.
        this.mIntentBack.putExtra("property_name", propertyName);
        this.mIntentBack.putExtra("topic_name",topicName);
        this.mIntentBack.putExtra("position.id", lngId);

        // get call ok intent
        this.setIntentOk(PositionDetailsActivity.class);
        this.mIntentOk.putExtra("property_name", propertyName);
        this.mIntentOk.putExtra("topic_name",topicName);
        this.mIntentOk.putExtra("position.id", lngId);
    }

    protected void setupToolbar() {
        // Link variable model reference to the view.
        mToolbar = findViewById(R.id.toolbar);
    }

    protected void setupBtnOk() {
        // Link variable model reference to the view.
        this.btnOk = findViewById(R.id.buttonOk);

        // set listener
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ccm", getClass().getName()+">>btnOk>>onClick: done");
                // The new activity still starts after finish, and this screen is removed so it is
                // not shown again when leaving the details screen.
                finish();
                callIntentOk();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ccm", getClass().getName()+ ">>onResume: done");
    }

    // Datalogics

    // Define Back functionality
    @Override
    public void onBackPressed() {
        finish();
        functionBack();
    }

    // Define Up navigation functionality
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        functionBack();
        return true;
    }

    // General function to handle both - onBackPressed and onSupportNavigateUp
    private void functionBack() {
        // Hides the soft keyboard only if some view currently has focus.
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        callIntentBack();
    }

    // set toolbar title
    protected void setToolbarTitle(String strTitle){
        this.mToolbar.setTitle(strTitle);
    }

    // set a back button into action bar --> on press it will navigate to up
    protected void addBackButton() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // define backbutton intent
    protected void setIntentBack(Class aClass) {
        this.mIntentBack = new Intent(this.mContext, aClass);
    }

    // call backbutton intent
    protected void callIntentBack() {
        // Throws if called before setIntentBack has built the intent, which only happens near the
        // end of onCreate.
        if (this.mIntentBack == null ) {
            throw new NullPointerException(getClass().getName()+">>callIntentBack: intent is null");
        } else {
            this.mContext.startActivity(this.mIntentBack);
        }
    }

    // define Ok intent
    protected void setIntentOk(Class aClass) {
        this.mIntentOk = new Intent(this.mContext, aClass);
    }

    // call Ok intent
    protected void callIntentOk() {
        // Same guard as callIntentBack, for the intent built by setIntentOk.
        if (this.mIntentOk == null ) {
            throw new NullPointerException(getClass().getName()+">>callIntentOk: intent is null");
        } else {
            this.mContext.startActivity(this.mIntentOk);
        }
    }

    // setup RecyclerView for Bills
    private void setupRecyclerForBillImages() {
        recyclerViewBillImages = findViewById(R.id.recyclerViewBillImages);

        if (mPayment != null) {
            // A row matches only if all five columns match: property, topic, the position's name,
            // the payment's permanent bill id as text and its bank name; e.g. images saved for
            // bill 42 at another bank are not shown.
            billList = PositionImageDatabase.find(PositionImageDatabase.class,
                    "property_Name = ?  and topic_Name = ? and position_Name = ? and position_Bank_Id = ? and bank_Name = ? ",
                    new String[]{propertyName, topicName, mPosition.getPositionName(), String.valueOf(mPayment.getBillIdPermanent()), mPayment.getBankName()});
            billAdapter = new BillShowAdapter(billList);
        } else {
            billList = new ArrayList<>();
        }
        billAdapter = new BillShowAdapter(billList);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerViewBillImages.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerViewBillImages.setLayoutManager(linearLayoutManager);
        recyclerViewBillImages.setAdapter(billAdapter);
    }

}
