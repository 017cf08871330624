/*
 * Lists properties in a RecyclerView and adds new ones either from a manual name-and-address card
 * or from a wizard that walks through name, type, buy yes/no, direct or over-market, and funding
 * cards before seeding topics and positions from string arrays. A card is closed by a YoYo fade
 * plus a Handler that hides it 250 ms later, and the next card shows at once. Earlier answers are
 * kept in fields that bankButtonCLicked reads at the end, so the cards must be passed in order.
 * Every completed add marks the "Synchronize" preferences as modified and rebuilds the list
 * through addPropertyFromDatabase, which recomputes each property's totals from its topics.
 */
package com.jallemex.constructioncostmanager.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Adapter.PropertyAdapter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.Interface.BackPressedDashboard;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.FormatHelper;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that holds every card of both add flows as fields, so any listener can hide or show any
 * card. It is its own OnKeyListener, which lets the four name and address fields share onKey for
 * their Enter handling.
 */
public class Property extends BaseFragment implements View.OnKeyListener {

    View view;
    FloatingActionButton addProperty;
    CardView addPropertyCard;
    AutoCompleteTextView propertyName, propertyAddress;
    Button addPropertyButton;
    RecyclerView propertyRecycler;
    TextView noProperty;
    /**
     * Rebuilt on each call of addPropertyFromDatabase; the instance from the previous call, null
     * on the first, is handed to the new adapter's constructor.
     */
    PropertyAdapter propertyAdapter;
    LinearLayoutManager layoutManager;
    RelativeLayout parentLayoutProperty;
    CardView popupImageCardview;
    ImageView capturedImage;
    Button addThisImage;
    AutoCompleteTextView updatePropertyName;
    AutoCompleteTextView updatePropertyAddress;
    CardView updatePropertyCard;
    Button updatePropertyButton;
    CardView emptyTopicListCard;
    Button addHouseTopicsButton, addRenovationButton, doNotAddTopicButton;
    CardView emptyPropertyListCard;
    Button wizardButton, manuallyButton;
    CardView wizardPropertyNameCard;
    Button wizardCreateProperty;
    AutoCompleteTextView wizardPropertyName, wizardPropertyAddress;
    /**
     * Name and address of the wizard property, copied from the wizard fields in the delayed run
     * 250 ms after the create button passes its checks. bankButtonCLicked names the new property,
     * its topics and its positions with these copies, not with the live fields.
     */
    String wizardPropertyNameString, wizardPropertyAddressString;
    CardView propertyTypeCard;
    Button propertyTypeButton;
    CheckBox redevelopmentCheckBox, massiveHouseCheckBox, prefabricatedHouseCheckBox;
    /**
     * Set by the type card to the redevelopment, massive-house or prefabricated-house resource
     * string. bankButtonCLicked compares it with equals to pick the topic array, so it has to be
     * set before the wizard reaches its last step.
     */
    String propertyTypeName;
    CardView buyPropertyCard;
    Button buyPropertyButton;
    CheckBox yesCheckBox, noCheckBox;
    /**
     * True when the buy card was answered yes. For the two house types it decides whether the
     * property topic and its positions are created. The redevelopment path never sets it, so it
     * keeps whatever value an earlier wizard run left until the buy card is answered again.
     */
    boolean yesCheckBoxClicked;
    CardView bankCard;
    Button bankButton;
    CheckBox privateMoneyCheckBox, stateFundingCheckBox, bankCreditCheckBox;
    FirebaseAuth firebaseAuth;
    CardView buyPropertyTypeCard;
    CheckBox directCheckBox, overMarketBox;
    Button buyPropertyTypeButton;
    /**
     * True when the direct box was ticked on the buy-type card and false for over market. When
     * yesCheckBoxClicked is true it picks property_cost_list_two (direct) or
     * property_cost_list_one (over market) for the property topic.
     */
    boolean directCheckBoxClicked;
    AutoCompleteTextView privateBankMoneyText, stateBankMoneyText, creditBankMoneyText;
    TextInputLayout wrapperPrivateBankMoneyText, wrapperStateBankMoneyText, wrapperCreditBankMoneyText;
    RelativeLayout stateBankMoneyTextLayout, privateBankMoneyTextLayout, creditBankMoneyTextLayout;
    private LayoutInflater inflater;
    /**
     * Parses the typed amounts. The bank button uses it for its limit checks and bankButtonCLicked
     * for the saved amounts, so the checked value and the stored value come from the same parse.
     */
    private FormatHelper fHelper = new FormatHelper();

    /**
     * Inflates property_container and binds every view by id. Then, in this order, it wires the
     * listeners, starts hiding the add card, fills the list and registers the back callback. The
     * casts to DashBoard here and in the listeners mean the fragment works only inside that
     * activity; any other host throws a ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for bankButtonCLicked, which stores the current user's email on new bank records;
        // the other saves call FirebaseAuth.getInstance() again. All of them need a signed-in
        // user, because getCurrentUser() returns null when nobody is signed in.
        firebaseAuth = FirebaseAuth.getInstance();
        Property.this.inflater = inflater;
        view = inflater.inflate(R.layout.property_container, container, false);
        addProperty = view.findViewById(R.id.property_add);
        addPropertyCard = view.findViewById(R.id.add_property);
        propertyName = view.findViewById(R.id.property_name);
        // The four name and address fields all route key events to onKey. There, Enter in either
        // address field submits its card, while Enter in a name field only hides the keyboard.
        propertyName.setOnKeyListener(this);
        propertyAddress = view.findViewById(R.id.property_address);
        propertyAddress.setOnKeyListener(this);
        addPropertyButton = view.findViewById(R.id.create_property);
        propertyRecycler = view.findViewById(R.id.property_recycler);
        noProperty = view.findViewById(R.id.no_property);
        parentLayoutProperty = view.findViewById(R.id.parent_layout_property);
        popupImageCardview = view.findViewById(R.id.popup_image_cardview);
        capturedImage = view.findViewById(R.id.captured_image);
        addThisImage = view.findViewById(R.id.add_this_image);
        updatePropertyAddress = view.findViewById(R.id.update_property_address);
        updatePropertyName = view.findViewById(R.id.update_property_name);
        updatePropertyCard = view.findViewById(R.id.update_property_card);
        updatePropertyButton = view.findViewById(R.id.update_property_button);
        emptyTopicListCard = view.findViewById(R.id.empty_topic_list_card);
        addHouseTopicsButton = view.findViewById(R.id.add_house_topic_button);
        addRenovationButton = view.findViewById(R.id.add_renovation_topic_button);
        doNotAddTopicButton = view.findViewById(R.id.do_not_add_topic_button);
        emptyPropertyListCard = view.findViewById(R.id.empty_property_list_card);
        wizardButton = view.findViewById(R.id.wizard_button);
        manuallyButton = view.findViewById(R.id.manually_button);
        wizardPropertyNameCard = view.findViewById(R.id.wizard_property_name_layout);
        wizardCreateProperty = view.findViewById(R.id.wizard_create_property);
        wizardPropertyName = view.findViewById(R.id.wizard_property_name);
        wizardPropertyName.setOnKeyListener(this);
        wizardPropertyAddress = view.findViewById(R.id.wizard_property_address);
        wizardPropertyAddress.setOnKeyListener(this);
        propertyTypeCard = view.findViewById(R.id.property_type_card);
        propertyTypeButton = view.findViewById(R.id.property_type_button);
        redevelopmentCheckBox = view.findViewById(R.id.redevelopment_check_box);
        massiveHouseCheckBox = view.findViewById(R.id.massive_house_check_box);
        prefabricatedHouseCheckBox = view.findViewById(R.id.prefabricated_house_check_box);
        buyPropertyCard = view.findViewById(R.id.buy_property_card);
        buyPropertyButton = view.findViewById(R.id.buy_property_button);
        yesCheckBox = view.findViewById(R.id.yes_check_box);
        noCheckBox = view.findViewById(R.id.no_check_box);
        bankCard = view.findViewById(R.id.bank_card);
        bankButton = view.findViewById(R.id.bank_button);
        privateMoneyCheckBox = view.findViewById(R.id.private_money_check_box);
        stateFundingCheckBox = view.findViewById(R.id.state_funding_check_box);
        bankCreditCheckBox = view.findViewById(R.id.bank_credit_check_box);
        buyPropertyTypeCard = view.findViewById(R.id.buy_property_type_card);
        directCheckBox = view.findViewById(R.id.direct_check_box);
        overMarketBox = view.findViewById(R.id.over_market_box);
        buyPropertyTypeButton = view.findViewById(R.id.buy_property_type_button);
        privateBankMoneyText = view.findViewById(R.id.add_money_for_private);
        wrapperPrivateBankMoneyText = view.findViewById(R.id.wrapper_add_money_for_private);
        stateBankMoneyText = view.findViewById(R.id.add_money_for_state);
        wrapperStateBankMoneyText = view.findViewById(R.id.wrapper_add_money_for_state);
        creditBankMoneyText = view.findViewById(R.id.add_money_for_credit);
        wrapperCreditBankMoneyText = view.findViewById(R.id.wrapper_add_money_for_credit);
        stateBankMoneyTextLayout = view.findViewById(R.id.add_money_for_state_layout);
        privateBankMoneyTextLayout = view.findViewById(R.id.add_money_for_private_layout);
        creditBankMoneyTextLayout = view.findViewById(R.id.add_money_for_credit_layout);
        onClickListerer();
        // Run after the listeners are wired, so the add card starts hidden whatever the layout
        // sets, before the list is filled.
        hideAddNewPropertyCard();
        addPropertyFromDatabase();
        backPressedHandled();
        return view;
    }

    /**
     * Registers a callback that DashBoard calls on back. It first unticks every wizard checkbox.
     * It then closes the first visible card in this order: add/popup/update, empty topic list,
     * empty property list, wizard name, type, buy, buy type, bank. Only that card fades, and the
     * delayed run hides a set of cards and shows the list. The callback returns false when it
     * started a close and true when none of those cards was visible.
     */
    private void backPressedHandled() {
        ((DashBoard) getActivity()).backPressedHandled(new BackPressedDashboard() {
            @Override
            public boolean backPressedDashboard() {
                // Unticking fires the checkbox listeners. Each exclusive pair does nothing on
                // false. Each money box with no bank record under its name hides its amount layout
                // and clears the amount. A back press therefore drops every wizard answer, even
                // when the visible card is only the first one.
                redevelopmentCheckBox.setChecked(false);
                massiveHouseCheckBox.setChecked(false);
                prefabricatedHouseCheckBox.setChecked(false);
                yesCheckBox.setChecked(false);
                noCheckBox.setChecked(false);
                privateMoneyCheckBox.setChecked(false);
                stateFundingCheckBox.setChecked(false);
                bankCreditCheckBox.setChecked(false);
                directCheckBox.setChecked(false);
                overMarketBox.setChecked(false);
                // Here the fade always plays on addPropertyCard, even when the visible card is the
                // popup or the update card. The delayed run hides all three anyway and shows the
                // recycler again.
                if (addPropertyCard.getVisibility() == View.VISIBLE || popupImageCardview.getVisibility() == View.VISIBLE || updatePropertyCard.getVisibility() == View.VISIBLE) {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(addPropertyCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            popupImageCardview.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.VISIBLE);
                            updatePropertyCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            wizardPropertyNameCard.setVisibility(View.GONE);
                            buyPropertyCard.setVisibility(View.GONE);
                            bankCard.setVisibility(View.GONE);
                        }
                    }, 250);
                } else {
                    // Reached only when none of the add, popup or update cards is visible. The
                    // empty topic card is checked next, then the remaining cards one at a time.
                    if (emptyTopicListCard.getVisibility() == View.VISIBLE) {
                        YoYo.with(Techniques.FadeOutRight)
                                .duration(250)
                                .playOn(emptyTopicListCard);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emptyTopicListCard.setVisibility(View.GONE);
                                propertyRecycler.setVisibility(View.VISIBLE);
                            }
                        }, 250);
                    } else {
                        if (emptyPropertyListCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(emptyPropertyListCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    addPropertyCard.setVisibility(View.GONE);
                                    popupImageCardview.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                    updatePropertyCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    buyPropertyCard.setVisibility(View.GONE);
                                    bankCard.setVisibility(View.GONE);
                                    buyPropertyTypeCard.setVisibility(View.GONE);
                                }
                            }, 250);
                        } else if (wizardPropertyNameCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(wizardPropertyNameCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    addPropertyCard.setVisibility(View.GONE);
                                    popupImageCardview.setVisibility(View.GONE);
                                    updatePropertyCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    buyPropertyCard.setVisibility(View.GONE);
                                    bankCard.setVisibility(View.GONE);
                                    buyPropertyTypeCard.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                }
                            }, 250);

                        } else if (propertyTypeCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(propertyTypeCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    addPropertyCard.setVisibility(View.GONE);
                                    popupImageCardview.setVisibility(View.GONE);
                                    updatePropertyCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    propertyTypeCard.setVisibility(View.GONE);
                                    buyPropertyCard.setVisibility(View.GONE);
                                    bankCard.setVisibility(View.GONE);
                                    buyPropertyTypeCard.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                }
                            }, 250);

                        } else if (buyPropertyCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(buyPropertyCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    addPropertyCard.setVisibility(View.GONE);
                                    popupImageCardview.setVisibility(View.GONE);
                                    updatePropertyCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    propertyTypeCard.setVisibility(View.GONE);
                                    buyPropertyCard.setVisibility(View.GONE);
                                    bankCard.setVisibility(View.GONE);
                                    buyPropertyTypeCard.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                }
                            }, 250);
                        } else if (buyPropertyTypeCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(buyPropertyTypeCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    addPropertyCard.setVisibility(View.GONE);
                                    popupImageCardview.setVisibility(View.GONE);
                                    updatePropertyCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    propertyTypeCard.setVisibility(View.GONE);
                                    buyPropertyCard.setVisibility(View.GONE);
                                    bankCard.setVisibility(View.GONE);
                                    buyPropertyTypeCard.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                }
                            }, 250);
                        } else {
                            if (bankCard.getVisibility() == View.VISIBLE) {
                                YoYo.with(Techniques.FadeOutRight)
                                        .duration(250)
                                        .playOn(bankCard);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wizardPropertyNameCard.setVisibility(View.GONE);
                                        emptyPropertyListCard.setVisibility(View.GONE);
                                        addPropertyCard.setVisibility(View.GONE);
                                        popupImageCardview.setVisibility(View.GONE);
                                        updatePropertyCard.setVisibility(View.GONE);
                                        emptyTopicListCard.setVisibility(View.GONE);
                                        propertyTypeCard.setVisibility(View.GONE);
                                        buyPropertyCard.setVisibility(View.GONE);
                                        bankCard.setVisibility(View.GONE);
                                        buyPropertyTypeCard.setVisibility(View.GONE);
                                        propertyRecycler.setVisibility(View.VISIBLE);
                                    }
                                }, 250);
                            } else {
                                // Returned only when none of the cards checked above is visible.
                                return true;
                            }
                        }
                    }
                }
                // At this point the close is only scheduled: the cards are hidden 250 ms after the
                // callback has already returned.
                return false;
            }
        });
    }

    /**
     * Recomputes every property's totals and rebuilds the list. For each property it finds the
     * topics whose property_Name equals its name, sums their budgetPlaned into estimateCost and
     * their budgetUsed into used, and saves the record. Example: topics planned at 100.0 and 250.0
     * and used at 40.0 and 0.0 give estimateCost 350.0 and used 40.0. Topics are linked only by
     * this name, so a topic stored under another spelling does not count.
     */
    private void addPropertyFromDatabase() {
        List<PropertyDatabase> propertyDatabases = PropertyDatabase.listAll(PropertyDatabase.class);
        Double viewEstimateCost = 0.0, viewUsed = 0.0;
        if (propertyDatabases.size() > 0) {
            for (int i = 0; i < propertyDatabases.size(); i++) {
                Double estimateCost = 0.0, used = 0.0;
                List<TopicDatabase> topicDatabases = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", propertyDatabases.get(i).getPropertyName());
                // A property with no topics gets the empty sums, 0.
                if (topicDatabases.size() > 0) {
                    for (int k = 0; k < topicDatabases.size(); k++) {
                        estimateCost = estimateCost + topicDatabases.get(k).getBudgetPlaned();
                        used = used + topicDatabases.get(k).getBudgetUsed();
                        // Set and saved after every topic, so a property with three topics is
                        // written three times; only the last write carries the full sums.
                        propertyDatabases.get(i).setEstimateCost(estimateCost);
                        propertyDatabases.get(i).setUsed(used);
                        propertyDatabases.get(i).save();
                    }
                } else {
                    propertyDatabases.get(i).setEstimateCost(estimateCost);
                    propertyDatabases.get(i).setUsed(used);
                    propertyDatabases.get(i).save();
                }
            }
            // Read again after all the saves, so the adapter is built from the records as stored,
            // each with its new totals.
            List<PropertyDatabase> propertyDatabases1 = PropertyDatabase.listAll(PropertyDatabase.class);
            noProperty.setVisibility(View.GONE);
            // The adapter gets the update card and its fields, and the empty-topic card and its
            // three buttons. Editing a property and the prompt for a property with no topics are
            // therefore run from the adapter, not from this fragment.
            propertyAdapter = new PropertyAdapter(propertyDatabases1, getActivity(), propertyRecycler, propertyAdapter, noProperty, updatePropertyCard, updatePropertyName, updatePropertyAddress, updatePropertyButton, emptyTopicListCard, addHouseTopicsButton, addRenovationButton, doNotAddTopicButton);
            // Tells RecyclerView that adapter changes do not change the list's own size, so it can
            // skip a full layout pass when items change.
            propertyRecycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity());
            propertyRecycler.setLayoutManager(layoutManager);
            propertyRecycler.setAdapter(propertyAdapter);
        } else {
            // With no properties only the noProperty text is shown; the recycler and any adapter
            // it already holds are left as they are.
            noProperty.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Plays a zero-length fade and posts a zero-delay hide. The add card is therefore set GONE on
     * a later pass of the main looper, after onCreateView has returned, not during it.
     */
    private void hideAddNewPropertyCard() {
        YoYo.with(Techniques.FadeOutRight)
                .duration(0)
                .playOn(addPropertyCard);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addPropertyCard.setVisibility(View.GONE);
            }
        }, 0);
    }

    /**
     * Used when BaseFragment's back handling reaches this fragment. If the add, popup or update
     * card is open, it hides those three and the empty topic card at once, with no fade, shows the
     * list and returns false. Otherwise it defers to BaseFragment. Wizard cards are left to the
     * DashBoard callback.
     */
    @Override
    public boolean onBackPressed() {
        if (addPropertyCard.getVisibility() == View.VISIBLE || popupImageCardview.getVisibility() == View.VISIBLE || updatePropertyCard.getVisibility() == View.VISIBLE) {
            addPropertyCard.setVisibility(View.GONE);
            popupImageCardview.setVisibility(View.GONE);
            propertyRecycler.setVisibility(View.VISIBLE);
            updatePropertyCard.setVisibility(View.GONE);
            emptyTopicListCard.setVisibility(View.GONE);
            return false;
        }
        return super.onBackPressed();
    }

    /**
     * Wires every button and checkbox; called once, from onCreateView. The wizard moves through
     * these listeners in order: wizardButton, wizardCreateProperty, propertyTypeButton,
     * buyPropertyButton, buyPropertyTypeButton and bankButton. Some later steps are skipped
     * depending on the answers and on whether any bank record exists.
     */
    private void onClickListerer() {
        // Closes the image popup together with the add card and shows the list, with no fade.
        addThisImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPropertyCard.setVisibility(View.GONE);
                popupImageCardview.setVisibility(View.GONE);
                propertyRecycler.setVisibility(View.VISIBLE);
            }
        });
        // A tap on the background outside the cards closes the add, popup and update cards with
        // the same fade as a back press. When none of them is visible, the tap does nothing.
        parentLayoutProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addPropertyCard.getVisibility() == View.VISIBLE || popupImageCardview.getVisibility() == View.VISIBLE || updatePropertyCard.getVisibility() == View.VISIBLE) {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(addPropertyCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            popupImageCardview.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.VISIBLE);
                            updatePropertyCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                        }
                    }, 250);
                }
            }
        });
        addPropertyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPropertyButtonClicked();
            }
        });
        // Starts the wizard from the chooser card. It logs the event, opens the keyboard and shows
        // the name card with both fields cleared, so text from an earlier run is not carried over.
        // The chooser fade runs alongside, and its delayed run hides the chooser, add and
        // empty-topic cards 250 ms later.
        wizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.buttonWizard20Used(getContext());
                YoYo.with(Techniques.FadeOutRight)
                        .duration(250)
                        .playOn(emptyPropertyListCard);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addPropertyCard.setVisibility(View.GONE);
                        emptyPropertyListCard.setVisibility(View.GONE);
                        emptyTopicListCard.setVisibility(View.GONE);
                        propertyRecycler.setVisibility(View.VISIBLE);
                    }
                }, 250);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the soft keyboard right away so the name can be typed. It
                // stays open until something hides it, as the create button does.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                YoYo.with(Techniques.FadeInRight)
                        .duration(250)
                        .playOn(wizardPropertyNameCard);
                wizardPropertyNameCard.setVisibility(View.VISIBLE);
                emptyPropertyListCard.setVisibility(View.GONE);
                addPropertyCard.setVisibility(View.GONE);
                propertyRecycler.setVisibility(View.GONE);
                popupImageCardview.setVisibility(View.GONE);
                emptyTopicListCard.setVisibility(View.GONE);
                wizardPropertyName.setText("");
                wizardPropertyAddress.setText("");
            }
        });
        // Checks the wizard name. An empty name shows one toast and an existing property with
        // exactly that name shows another; in both cases the user stays on the name card.
        // Otherwise it hides the keyboard, copies name and address into the wizard fields 250 ms
        // later and moves on to the type card. The address may be left empty.
        wizardCreateProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wizardPropertyName.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), R.string.please_fill_all_details, Toast.LENGTH_SHORT).show();
                } else {
                    // The name has to match exactly through the query's equality on property_Name;
                    // a name that differs in any character counts as new.
                    List<PropertyDatabase> propertyDatabases = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", wizardPropertyName.getText().toString());
                    if (propertyDatabases.size() > 0) {
                        Toast.makeText(getActivity(), R.string.already_you_have_property_with_this_name, Toast.LENGTH_SHORT).show();
                    } else {
                        View viewMnanually = getActivity().getCurrentFocus();
                        if (viewMnanually != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(viewMnanually.getWindowToken(), 0);
                        }
                        if (wizardPropertyNameCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(wizardPropertyNameCard);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The copies are taken here, after the fade, so
                                    // bankButtonCLicked later uses the text as it stood 250 ms
                                    // after the press.
                                    wizardPropertyNameString = wizardPropertyName.getText().toString();
                                    wizardPropertyAddressString = wizardPropertyAddress.getText().toString();
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                }
                            }, 250);
                            // The type card fades in while the name card fades out. The lines
                            // below make it visible and hide the others at once, not after the
                            // delay.
                            YoYo.with(Techniques.FadeInRight)
                                    .duration(250)
                                    .playOn(propertyTypeCard);
                            wizardPropertyNameCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            addPropertyCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.GONE);
                            popupImageCardview.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Starts the manual route. It logs the event, opens the keyboard and shows the add card
        // with empty fields. The chooser card is hidden at once, with no fade.
        manuallyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.buttonWizard20NotUsed(getContext());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                YoYo.with(Techniques.FadeInRight)
                        .duration(250)
                        .playOn(addPropertyCard);
                addPropertyCard.setVisibility(View.VISIBLE);
                propertyRecycler.setVisibility(View.GONE);
                popupImageCardview.setVisibility(View.GONE);
                emptyTopicListCard.setVisibility(View.GONE);
                emptyPropertyListCard.setVisibility(View.GONE);
                propertyName.setText("");
                propertyAddress.setText("");

            }
        });
        // The three type boxes act as a radio group: ticking one unticks the other two. Unticking
        // does nothing, so all three may end up unticked, and the type button then asks for a
        // choice. Example: with massive ticked, ticking prefabricated runs the prefabricated
        // listener and leaves only prefabricated ticked.
        redevelopmentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    massiveHouseCheckBox.setChecked(false);
                    prefabricatedHouseCheckBox.setChecked(false);
                }
            }
        });
        massiveHouseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    redevelopmentCheckBox.setChecked(false);
                    prefabricatedHouseCheckBox.setChecked(false);
                }
            }
        });
        prefabricatedHouseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    massiveHouseCheckBox.setChecked(false);
                    redevelopmentCheckBox.setChecked(false);
                }
            }
        });
        // Yes and no on the buy card exclude each other the same way. Both unticked is possible,
        // and the buy button catches it.
        yesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    noCheckBox.setChecked(false);
                }
            }
        });
        noCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    yesCheckBox.setChecked(false);
                }
            }
        });
        // Direct and over market exclude each other the same way, and the buy-type button catches
        // the case where neither is ticked.
        directCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    overMarketBox.setChecked(false);
                }
            }
        });
        overMarketBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    directCheckBox.setChecked(false);
                }
            }
        });
        // While a bank record named private_bank exists, a tick is undone at once. The nested
        // setChecked(false) runs this listener again with false, which takes the same branch and
        // does nothing. Without a record, ticking shows the amount field, and unticking hides it
        // and clears its text, so an amount left over from an earlier tick is not kept.
        privateMoneyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The record is looked up on every toggle, so a record saved by an earlier wizard
                // run takes effect without reopening the fragment.
                List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", getResources().getString(R.string.private_bank));
                if (bankList.size() > 0) {
                    if (isChecked) {
                        privateMoneyCheckBox.setChecked(false);
                    }
                } else {
                    if (isChecked) {
                        privateBankMoneyTextLayout.setVisibility(View.VISIBLE);
                    } else {
                        privateBankMoneyTextLayout.setVisibility(View.GONE);
                        wrapperPrivateBankMoneyText.getEditText().setText("");
                    }
                }
            }
        });

        // The same rule as for the private money box, applied to the state funding record and its
        // amount field.
        stateFundingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", getResources().getString(R.string.state_funding));
                if (bankList.size() > 0) {
                    if (isChecked) {
                        stateFundingCheckBox.setChecked(false);
                    }
                } else {
                    if (isChecked) {
                        stateBankMoneyTextLayout.setVisibility(View.VISIBLE);
                    } else {
                        stateBankMoneyTextLayout.setVisibility(View.GONE);
                        wrapperStateBankMoneyText.getEditText().setText("");
                    }
                }
            }
        });

        // The same rule again, applied to the bank credit record and its amount field.
        bankCreditCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", getResources().getString(R.string.bank_credit));
                if (bankList.size() > 0) {
                    if (isChecked) {
                        bankCreditCheckBox.setChecked(false);
                    }
                } else {
                    if (isChecked) {
                        creditBankMoneyTextLayout.setVisibility(View.VISIBLE);
                    } else {
                        creditBankMoneyTextLayout.setVisibility(View.GONE);
                        wrapperCreditBankMoneyText.getEditText().setText("");
                    }
                }
            }
        });

        // Moves on from the type card. Redevelopment skips the buy cards and goes to the funding
        // step. Massive or prefabricated goes to the buy card. With nothing ticked, a toast is
        // shown and the card stays. The chosen type's resource string is stored in
        // propertyTypeName.
        propertyTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (redevelopmentCheckBox.isChecked()) {
                    propertyTypeName = getResources().getString(R.string.redevelopment);
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(propertyTypeCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.GONE);
                        }
                    }, 250);

                    // If any bank record exists at all, the funding card is skipped and the
                    // property is created at once through bankButtonCLicked. The funding sources
                    // are therefore asked for only while no bank record has been saved yet.
                    List<BankDatabase> bankDatabaseList = BankDatabase.listAll(BankDatabase.class);
                    if (bankDatabaseList.size()>0){
                        bankButtonCLicked();
                    }else {
                        YoYo.with(Techniques.FadeInRight)
                                .duration(250)
                                .playOn(bankCard);
                        bankCard.setVisibility(View.VISIBLE);
                    }
                } else if (!massiveHouseCheckBox.isChecked() && !prefabricatedHouseCheckBox.isChecked()) {
                    Toast.makeText(getActivity(), R.string.please_tick_your_choice, Toast.LENGTH_SHORT).show();
                } else {
                    // The listeners allow at most one of the two to be ticked. If both were
                    // ticked, the prefabricated check runs last and wins.
                    if (massiveHouseCheckBox.isChecked()) {
                        propertyTypeName = getResources().getString(R.string.massive_house);
                    }
                    if (prefabricatedHouseCheckBox.isChecked()) {
                        propertyTypeName = getResources().getString(R.string.prefabricated_house);
                    }
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(propertyTypeCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.GONE);
                        }
                    }, 250);
                    YoYo.with(Techniques.FadeInRight)
                            .duration(250)
                            .playOn(buyPropertyCard);
                    buyPropertyCard.setVisibility(View.VISIBLE);
                }
            }
        });
        // A yes leads to the direct or over-market card. A no leads straight to the funding step,
        // which is skipped when any bank record exists. The answer is stored in yesCheckBoxClicked
        // for bankButtonCLicked.
        buyPropertyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!yesCheckBox.isChecked() && !noCheckBox.isChecked()) {
                    Toast.makeText(getActivity(), R.string.please_tick_your_choice, Toast.LENGTH_SHORT).show();
                } else {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(buyPropertyCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.GONE);
                            buyPropertyCard.setVisibility(View.GONE);
                        }
                    }, 250);
                    if (yesCheckBox.isChecked()) {
                        YoYo.with(Techniques.FadeInRight)
                                .duration(250)
                                .playOn(buyPropertyTypeCard);
                        yesCheckBoxClicked = true;
                        buyPropertyTypeCard.setVisibility(View.VISIBLE);
                    }
                    if (noCheckBox.isChecked()) {
                        yesCheckBoxClicked = false;
                        List<BankDatabase> bankDatabaseList = BankDatabase.listAll(BankDatabase.class);
                        if (bankDatabaseList.size()>0){
                            bankButtonCLicked();
                        }else {
                            YoYo.with(Techniques.FadeInRight)
                                    .duration(250)
                                    .playOn(bankCard);
                            bankCard.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // Stores direct or over market in directCheckBoxClicked, then takes the same funding step
        // as a no on the buy card.
        buyPropertyTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!directCheckBox.isChecked() && !overMarketBox.isChecked()) {
                    Toast.makeText(getActivity(), R.string.please_tick_your_choice, Toast.LENGTH_SHORT).show();
                } else {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(buyPropertyTypeCard);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addPropertyCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.GONE);
                            buyPropertyCard.setVisibility(View.GONE);
                            buyPropertyTypeCard.setVisibility(View.GONE);
                        }
                    }, 250);
                    if (directCheckBox.isChecked()) {
                        directCheckBoxClicked = true;
                    }
                    if (overMarketBox.isChecked()) {
                        directCheckBoxClicked = false;
                    }

                    List<BankDatabase> bankDatabaseList = BankDatabase.listAll(BankDatabase.class);
                    if (bankDatabaseList.size()>0){
                        bankButtonCLicked();
                    }else {
                        YoYo.with(Techniques.FadeInRight)
                                .duration(250)
                                .playOn(bankCard);
                        bankCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Checks the funding card and stops at the first problem. The order is: no box ticked;
        // then, for each ticked box in the order private, state, credit, an empty amount or an
        // amount that parses above Integer.MAX_VALUE. Example: private ticked with "3000000000"
        // passes the empty check, parses above 2147483647 and gets the max-value error. Only when
        // every check passes are the three errors cleared and bankButtonCLicked run.
        bankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!privateMoneyCheckBox.isChecked() && !stateFundingCheckBox.isChecked() && !bankCreditCheckBox.isChecked()) {
                    Toast.makeText(getActivity(), R.string.please_tick_your_choice, Toast.LENGTH_SHORT).show();
                } else if (privateMoneyCheckBox.isChecked() && wrapperPrivateBankMoneyText.getEditText().getText().toString().length() == 0) {
                    wrapperPrivateBankMoneyText.setError(getContext().getResources().getString(R.string.hint__value_bigger_than_zero));
                } else if (privateMoneyCheckBox.isChecked() && fHelper.parseStringToDoubleAmount(wrapperPrivateBankMoneyText.getEditText().getText().toString()) > Integer.MAX_VALUE) {
                    wrapperPrivateBankMoneyText.setError(getContext().getResources().getString(R.string.hint__max_allowed_value) + " " + Integer.MAX_VALUE);
                } else if (stateFundingCheckBox.isChecked() && wrapperStateBankMoneyText.getEditText().getText().toString().length() == 0) {
                    wrapperStateBankMoneyText.setError(getContext().getResources().getString(R.string.hint__value_bigger_than_zero));
                } else if (stateFundingCheckBox.isChecked() && fHelper.parseStringToDoubleAmount(wrapperStateBankMoneyText.getEditText().getText().toString()) > Integer.MAX_VALUE) {
                    wrapperStateBankMoneyText.setError(getContext().getResources().getString(R.string.hint__max_allowed_value) + " " + Integer.MAX_VALUE);
                } else if (bankCreditCheckBox.isChecked() && wrapperCreditBankMoneyText.getEditText().getText().toString().length() == 0) {
                    wrapperCreditBankMoneyText.setError(getContext().getResources().getString(R.string.hint__value_bigger_than_zero));
                    // Only the credit case shows a toast next to the field error.
                    Toast.makeText(getActivity(), R.string.text__wizard__add_amount_in_the_bank, Toast.LENGTH_SHORT).show();
                } else if (bankCreditCheckBox.isChecked() && fHelper.parseStringToDoubleAmount(wrapperCreditBankMoneyText.getEditText().getText().toString()) > Integer.MAX_VALUE) {
                    wrapperCreditBankMoneyText.setError(getContext().getResources().getString(R.string.hint__max_allowed_value) + " " + Integer.MAX_VALUE);
                } else {
                    wrapperPrivateBankMoneyText.setErrorEnabled(false);
                    wrapperStateBankMoneyText.setErrorEnabled(false);
                    wrapperCreditBankMoneyText.setErrorEnabled(false);
                    bankButtonCLicked();
                }
            }
        });
        // The floating add button. When PaidContentHelper.rqPurchaseForProperty returns true for
        // the activity's billingProcessor, it closes any empty-list card and opens
        // PurchaseActivity instead of the add flow. Otherwise it toggles: an open add card or
        // chooser card is faded out, and when neither is open the chooser card is shown.
        addProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (PaidContentHelper.rqPurchaseForProperty(((DashBoard) getActivity()).billingProcessor)) {
                    if (emptyTopicListCard.getVisibility() == View.VISIBLE) {
                        emptyTopicListCard.setVisibility(View.GONE);
                        propertyRecycler.setVisibility(View.VISIBLE);
                    }
                    if (emptyPropertyListCard.getVisibility() == View.VISIBLE) {
                        emptyPropertyListCard.setVisibility(View.GONE);
                        wizardPropertyNameCard.setVisibility(View.GONE);
                        propertyRecycler.setVisibility(View.VISIBLE);
                    }
                    FirebaseLogEvent.showPurchaseOffer(getContext(), "limitProperty", "ccm_full", 1);
                    Intent intent = new Intent(getContext(), PurchaseActivity.class);
                    // The extras name the calling activity and fragment classes and set the
                    // limit-reached flag for PurchaseActivity.
                    intent.putExtra("intent.caller.activity.class.name", getContext().getClass().getName());
                    intent.putExtra("intent.caller.fragment.class.name", Property.class.getName());
                    intent.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivity(intent);
                } else {
                    if (addPropertyCard.getVisibility() == View.VISIBLE) {
                        YoYo.with(Techniques.FadeOutRight)
                                .duration(250)
                                .playOn(addPropertyCard);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addPropertyCard.setVisibility(View.GONE);
                                propertyRecycler.setVisibility(View.VISIBLE);
                            }
                        }, 250);
                    } else {
                        if (emptyPropertyListCard.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.FadeOutRight)
                                    .duration(250)
                                    .playOn(emptyPropertyListCard);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addPropertyCard.setVisibility(View.GONE);
                                    emptyPropertyListCard.setVisibility(View.GONE);
                                    emptyTopicListCard.setVisibility(View.GONE);
                                    wizardPropertyNameCard.setVisibility(View.GONE);
                                    propertyTypeCard.setVisibility(View.GONE);
                                    propertyRecycler.setVisibility(View.VISIBLE);
                                }
                            }, 250);
                        } else {
                            System.out.println("-------------------not purchase <1 empty add property else--------------");
                            // Shows the chooser card between wizard and manual entry and hides
                            // every other card at once, with only the chooser fading in.
                            YoYo.with(Techniques.FadeInRight)
                                    .duration(250)
                                    .playOn(emptyPropertyListCard);
                            addPropertyCard.setVisibility(View.GONE);
                            emptyPropertyListCard.setVisibility(View.VISIBLE);
                            propertyRecycler.setVisibility(View.GONE);
                            popupImageCardview.setVisibility(View.GONE);
                            emptyTopicListCard.setVisibility(View.GONE);
                            wizardPropertyNameCard.setVisibility(View.GONE);
                            propertyTypeCard.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Finishes the wizard in three stages. First it saves a bank record for each ticked funding
     * box whose name has none yet. Then it creates the property and seeds its topics and positions
     * from the stored answers. Finally it marks the preferences as modified, fades out the funding
     * card and reloads the list. It is reached from the bank button or, when any bank record
     * exists, straight from an earlier card.
     */
    private void bankButtonCLicked() {
        String bankName;
        String addPrivateMoney;
        String addStateMoney;
        String addCreditMoney;
        if (privateMoneyCheckBox.isChecked()) {
            bankName = getResources().getString(R.string.private_bank);
            addPrivateMoney = privateBankMoneyText.getText().toString();
            List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);
            // An existing record with this name is left unchanged, and the typed amount is
            // ignored.
            if (bankList.size() > 0) {

            } else {
                // The amount is read as the bank button already checked it: non-empty and at most
                // Integer.MAX_VALUE, with ',' or '.' as the decimal point. When this method is
                // reached without the bank card, a box is only checked if its record was missing.
                BankDatabase bankDatabase = new BankDatabase(bankName, fHelper.parseStringToDoubleAmount(addPrivateMoney), 0.0, firebaseAuth.getCurrentUser().getEmail());
                bankDatabase.save();
            }
        }
        if (stateFundingCheckBox.isChecked()) {
            bankName = getResources().getString(R.string.state_funding);
            addStateMoney = stateBankMoneyText.getText().toString();
            List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);
            if (bankList.size() > 0) {

            } else {
                BankDatabase bankDatabase = new BankDatabase(bankName, fHelper.parseStringToDoubleAmount(addStateMoney), 0.0, firebaseAuth.getCurrentUser().getEmail());
                bankDatabase.save();
            }
        }
        if (bankCreditCheckBox.isChecked()) {
            bankName = getResources().getString(R.string.bank_credit);
            addCreditMoney = creditBankMoneyText.getText().toString();
            List<BankDatabase> bankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);
            if (bankList.size() > 0) {

            } else {
                BankDatabase bankDatabase = new BankDatabase(bankName, fHelper.parseStringToDoubleAmount(addCreditMoney), 0.0, firebaseAuth.getCurrentUser().getEmail());
                bankDatabase.save();
            }
        }
        // A last duplicate check on the name field. On a match only a toast is shown and no
        // property is created. Bank records saved above stay, and the preference flags and list
        // reload below still run.
        List<PropertyDatabase> propertyDatabaseList = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", wizardPropertyName.getText().toString());
        if (propertyDatabaseList.size() > 0) {
            Toast.makeText(getActivity(), R.string.already_you_have_property_with_this_name, Toast.LENGTH_SHORT).show();
        } else {
            PropertyDatabase propertyDatabase = new PropertyDatabase();
            propertyDatabase.setPropertyName(wizardPropertyNameString);
            propertyDatabase.setPropertyAddress(wizardPropertyAddressString);
            propertyDatabase.setUsed(0.0);
            propertyDatabase.setEstimateCost(0.0);
            // used and estimateCost both start at 0.0; addPropertyFromDatabase recomputes them
            // from the topics when the list reloads.
            propertyDatabase.setUserId(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            propertyDatabase.save();
            // propertyTypeName picks one of three seeding paths by string equality with the same
            // resource strings the type card stored.
            if (propertyTypeName.equals(getResources().getString(R.string.redevelopment))) {
                // Redevelopment creates every topic in its array. Positions are added for topics
                // whose text matches one of eight resource strings, and a topic that matches none
                // gets no positions.
                String[] redevelopmentTopicArray = getResources().getStringArray(R.array.redevelopment_topic);
                for (int topicNumber = 0; topicNumber < redevelopmentTopicArray.length; topicNumber++) {
                    // Each topic is linked to the property through wizardPropertyNameString, the
                    // same name addPropertyFromDatabase later queries on.
                    TopicDatabase topicDatabase = new TopicDatabase(redevelopmentTopicArray[topicNumber], 0.0, 0.0, wizardPropertyNameString, FirebaseAuth.getInstance().getCurrentUser().getEmail(), -1);
                    topicDatabase.save();
                    if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.roof))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_roof_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.facade_and_bricking))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_facade_and_bricking_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.ceilings))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_ceilings_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.doors_and_windows))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_doors_and_windows_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.water_sewerage_and_sanitary_facilities))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_water_sewerage_and_sanitary_facilities_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.electrical_system))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_electrical_system_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.heating))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_heating_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    } else if (redevelopmentTopicArray[topicNumber].equals(getResources().getString(R.string.miscellaneous))) {
                        String[] positionArray = getResources().getStringArray(R.array.redevelopment_miscellaneous_cost_list);
                        createWizardPositons(wizardPropertyNameString, redevelopmentTopicArray[topicNumber], positionArray);
                    }
                }
            } else if (propertyTypeName.equals(getResources().getString(R.string.massive_house))) {
                // For a massive house, the property topic is created only when the buy card was
                // answered yes. Its positions come from property_cost_list_two for direct and
                // property_cost_list_one for over market. Every other topic is always created.
                // Example: a no on the buy card gives all topics except property, and property
                // gets no positions.
                String[] massiveHouseTopicArray = getResources().getStringArray(R.array.massive_house_topic);
                for (int topicNumber = 0; topicNumber < massiveHouseTopicArray.length; topicNumber++) {
                    if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.property))) {
                        if (yesCheckBoxClicked) {
                            TopicDatabase topicDatabase = new TopicDatabase(massiveHouseTopicArray[topicNumber], 0.0, 0.0, wizardPropertyNameString, FirebaseAuth.getInstance().getCurrentUser().getEmail(), -1);
                            topicDatabase.save();
                            if (directCheckBoxClicked) {
                                String positionArray[] = getResources().getStringArray(R.array.property_cost_list_two);
                                String propertyName = getResources().getString(R.string.property);
                                createWizardPositons(wizardPropertyNameString, propertyName, positionArray);
                            } else {
                                String positionArray[] = getResources().getStringArray(R.array.property_cost_list_one);
                                String propertyName = getResources().getString(R.string.property);
                                createWizardPositons(wizardPropertyNameString, propertyName, positionArray);
                            }
                        }
                    } else {
                        TopicDatabase topicDatabase = new TopicDatabase(massiveHouseTopicArray[topicNumber], 0.0, 0.0, wizardPropertyNameString, FirebaseAuth.getInstance().getCurrentUser().getEmail(), -1);
                        topicDatabase.save();
                    }
                    // This second chain runs for every topic, independent of the first. The
                    // property topic matches none of its strings, so its positions come only from
                    // the block above.
                    if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.planning_and_building_site_preparation))) {
                        String[] positionArray = getResources().getStringArray(R.array.massive_planning_and_building_site_preparation_cost_list);
                        createWizardPositons(wizardPropertyNameString, massiveHouseTopicArray[topicNumber], positionArray);
                    } else if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.construction_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.massive_construction_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, massiveHouseTopicArray[topicNumber], positionArray);
                    } else if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.expansion_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.massive_expansion_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, massiveHouseTopicArray[topicNumber], positionArray);
                    } else if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.outdoor_facilities))) {
                        String[] positionArray = getResources().getStringArray(R.array.massive_outdoor_facilities_cost_list);
                        createWizardPositons(wizardPropertyNameString, massiveHouseTopicArray[topicNumber], positionArray);
                    } else if (massiveHouseTopicArray[topicNumber].equals(getResources().getString(R.string.miscellaneous_additional_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.massive_miscellaneous_additional_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, massiveHouseTopicArray[topicNumber], positionArray);
                    }
                }


            } else if (propertyTypeName.equals(getResources().getString(R.string.prefabricated_house))) {
                // Prefabricated houses follow the same rules as massive houses, using their own
                // topic array and position lists.
                String[] prefabricatedHouseTopicArray = getResources().getStringArray(R.array.prefabricated_house_topic);
                for (int topicNumber = 0; topicNumber < prefabricatedHouseTopicArray.length; topicNumber++) {
                    if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.property))) {
                        if (yesCheckBoxClicked) {
                            TopicDatabase topicDatabase = new TopicDatabase(prefabricatedHouseTopicArray[topicNumber], 0.0, 0.0, wizardPropertyNameString, FirebaseAuth.getInstance().getCurrentUser().getEmail(), -1);
                            topicDatabase.save();
                            if (directCheckBoxClicked) {
                                String positionArray[] = getResources().getStringArray(R.array.property_cost_list_two);
                                String propertyName = getResources().getString(R.string.property);
                                createWizardPositons(wizardPropertyNameString, propertyName, positionArray);
                            } else {
                                String positionArray[] = getResources().getStringArray(R.array.property_cost_list_one);
                                String propertyName = getResources().getString(R.string.property);
                                createWizardPositons(wizardPropertyNameString, propertyName, positionArray);
                            }
                        }
                    } else {
                        TopicDatabase topicDatabase = new TopicDatabase(prefabricatedHouseTopicArray[topicNumber], 0.0, 0.0, wizardPropertyNameString, FirebaseAuth.getInstance().getCurrentUser().getEmail(), -1);
                        topicDatabase.save();
                    }
                    if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.planning_and_building_site_preparation))) {
                        String[] positionArray = getResources().getStringArray(R.array.prefabricated_planning_and_building_site_preparation_cost_list);
                        createWizardPositons(wizardPropertyNameString, prefabricatedHouseTopicArray[topicNumber], positionArray);
                    } else if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.construction_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.prefabricated_construction_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, prefabricatedHouseTopicArray[topicNumber], positionArray);
                    } else if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.expansion_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.prefabricated_expansion_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, prefabricatedHouseTopicArray[topicNumber], positionArray);
                    } else if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.outdoor_facilities))) {
                        String[] positionArray = getResources().getStringArray(R.array.prefabricated_outdoor_facilities_cost_list);
                        createWizardPositons(wizardPropertyNameString, prefabricatedHouseTopicArray[topicNumber], positionArray);
                    } else if (prefabricatedHouseTopicArray[topicNumber].equals(getResources().getString(R.string.miscellaneous_additional_costs))) {
                        String[] positionArray = getResources().getStringArray(R.array.prefabricated_miscellaneous_additional_costs_cost_list);
                        createWizardPositons(wizardPropertyNameString, prefabricatedHouseTopicArray[topicNumber], positionArray);
                    }
                }
            }
        }
        // Formats today as day, month and year, then parses it back, which drops the time of day.
        // At 14:35, for example, DatabaseTime becomes that day's midnight in the default time
        // zone, in milliseconds. The month uses the configured locale for both format and parse,
        // so the round trip matches.
        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);
        Locale locale = getActivity().getResources().getConfiguration().locale;
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", locale);
        String formattedDate = format.format(currentTime);
        Date convertedDate = null;
        try {
            convertedDate = format.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Sets DatabaseModified to true and Synchronized to false in the "Synchronize"
        // preferences, with the date above as DatabaseTime. commit writes them before the method
        // goes on.
        SharedPreferences synch = getActivity().getSharedPreferences("Synchronize", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = synch.edit();
        editor.putBoolean("DatabaseModified", true);
        editor.putBoolean("Synchronized", false);
        editor.putLong("DatabaseTime", convertedDate.getTime());
        editor.commit();

        // The funding card fades even when that step was skipped. The delayed run hides the wizard
        // cards and only then reloads the list, so the new property appears once the fade is over.
        YoYo.with(Techniques.FadeOutRight)
                .duration(250)
                .playOn(bankCard);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addPropertyCard.setVisibility(View.GONE);
                emptyPropertyListCard.setVisibility(View.GONE);
                emptyTopicListCard.setVisibility(View.GONE);
                propertyTypeCard.setVisibility(View.GONE);
                buyPropertyCard.setVisibility(View.GONE);
                buyPropertyTypeCard.setVisibility(View.GONE);
                bankCard.setVisibility(View.GONE);
                // The reload also recomputes the new property's totals from the topics seeded
                // above.
                addPropertyFromDatabase();
                propertyRecycler.setVisibility(View.VISIBLE);
            }
        }, 250);


    }

    /**
     * Creates one position per string in namePositions under the given property and topic. All amounts
     * start at 0.0 and all text fields start empty. An empty array creates nothing.
     */
    private void createWizardPositons(String nameProperty, String nameTopic, String[] namePositions) {
        for (int positionNumber = 0; positionNumber < namePositions.length; positionNumber++) {
            // Positions are linked to their property and topic by name only, the same way topics
            // are linked to properties. The current user's email is read for each position, so a
            // signed-in user is needed.
            PositionDatabase positionDatabase = new PositionDatabase(nameProperty, nameTopic, namePositions[positionNumber], FirebaseAuth.getInstance().getCurrentUser().getEmail(), 0.0, "", 0.0, "", -1);
            positionDatabase.save();
        }

    }

    /**
     * Manual add. It hides the keyboard, then requires a name and checks that no property has
     * exactly that name, showing a toast in either failing case. Called from the create button and
     * from Enter in the address field.
     */
    private void addPropertyButtonClicked() {
        View viewProperty = getActivity().getCurrentFocus();
        if (viewProperty != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewProperty.getWindowToken(), 0);
        }
        // An empty address is allowed; the property is then saved with an empty string as its
        // address.
        if (propertyAddress.getText().length() == 0) {
            propertyAddress.setText("");
        }
        if (propertyName.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), R.string.please_fill_all_details, Toast.LENGTH_SHORT).show();
        } else {
            // The duplicate check happens at the press, while the save follows 250 ms later.
            List<PropertyDatabase> propertyDatabases = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", propertyName.getText().toString());
            if (propertyDatabases.size() > 0) {
                Toast.makeText(getActivity(), R.string.already_you_have_property_with_this_name, Toast.LENGTH_SHORT).show();
            } else {
                // The record is saved only if the add card is visible, when the press comes and
                // when the fade ends. A press while it is hidden or already closed does nothing.
                if (addPropertyCard.getVisibility() == View.VISIBLE) {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(250)
                            .playOn(addPropertyCard);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A second press during the fade posted this again: the first run
                            // already saved the record and closed the card.
                            if (addPropertyCard.getVisibility() != View.VISIBLE) return;
                            PropertyDatabase propertyDatabase = new PropertyDatabase();
                            // Name and address are read here, when the fade ends, not at the
                            // press.
                            propertyDatabase.setPropertyName(propertyName.getText().toString());
                            propertyDatabase.setPropertyAddress(propertyAddress.getText().toString());
                            propertyDatabase.setUsed(0.0);
                            propertyDatabase.setEstimateCost(0.0);
                            propertyDatabase.setUserId(FirebaseAuth.getInstance().getCurrentUser().getEmail());
                            propertyDatabase.save();

                            // The same day-only DatabaseTime and the same flags as at the end of
                            // the wizard.
                            Date currentTime = Calendar.getInstance().getTime();
                            System.out.println("Current time => " + currentTime);
                            Locale locale = getActivity().getResources().getConfiguration().locale;
                            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", locale);
                            String formattedDate = format.format(currentTime);
                            Date convertedDate = null;
                            try {
                                convertedDate = format.parse(formattedDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            SharedPreferences synch = getActivity().getSharedPreferences("Synchronize", getActivity().MODE_PRIVATE);
                            SharedPreferences.Editor editor = synch.edit();
                            editor.putBoolean("DatabaseModified", true);
                            editor.putBoolean("Synchronized", false);
                            editor.putLong("DatabaseTime", convertedDate.getTime());
                            editor.commit();
                            // The list is rebuilt before the card is hidden, so the new property
                            // is already in the list when it shows.
                            addPropertyFromDatabase();
                            addPropertyCard.setVisibility(View.GONE);
                            propertyRecycler.setVisibility(View.VISIBLE);
                        }
                    }, 250);
                }

            }
        }
    }

    /**
     * Handles key events for the four text fields. It acts when the key code equals
     * IME_ACTION_SEARCH or IME_ACTION_DONE, or on the down event of Enter. With Shift held, or for
     * any other key, it returns false. Example: one Enter press sends a down and an up event; only
     * the down matches, so a card is submitted once per press.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == EditorInfo.IME_ACTION_SEARCH) || (keyCode == EditorInfo.IME_ACTION_DONE) || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            System.out.println("its clicked--- > ");
            if (!event.isShiftPressed()) {
                switch (v.getId()) {
                    // In the manual name field, Enter only hides the keyboard; focus stays and
                    // nothing is saved.
                    case R.id.property_name:
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(propertyName.getWindowToken(), 0);
                        break;
                    // Enter in the manual address field hides the keyboard and runs the same
                    // checks and save as the create button.
                    case R.id.property_address:
                        InputMethodManager imm_pa = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm_pa.hideSoftInputFromWindow(propertyName.getWindowToken(), 0);
                        addPropertyButtonClicked();
                        break;
                    // In the wizard name field, Enter only hides the keyboard.
                    case R.id.wizard_property_name:
                        InputMethodManager imm_wpn = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm_wpn.hideSoftInputFromWindow(wizardPropertyName.getWindowToken(), 0);
                        break;
                    // Enter in the wizard address acts as the create button: the same name checks,
                    // then the move to the type card.
                    case R.id.wizard_property_address:
                        InputMethodManager imm_wpa = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm_wpa.hideSoftInputFromWindow(wizardPropertyName.getWindowToken(), 0);
                        wizardCreateProperty.performClick();
                        break;
                }
                return true; // consume.
            }

        }

        return false; // pass on to other listeners.
    }
}
