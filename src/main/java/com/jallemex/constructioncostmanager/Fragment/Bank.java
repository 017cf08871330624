/*
 * Runs a list of banks and three input cards (add bank, edit bank, add money) that take the list's
 * place one at a time. onCreateView finds every view, wires the buttons, fills the list and
 * registers a back handler with the hosting DashBoard. BankAdapter receives the edit and add-money
 * views, so the rows drive those two cards while this class drives the add card. showList is the
 * common way back: it hides the keyboard and all cards and shows the list again. createBank
 * validates the inputs, saves a BankDatabase record, marks the database as modified and rebuilds
 * the adapter so the new row appears.
 */
package com.jallemex.constructioncostmanager.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Adapter.BankAdapter;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Interface.BackPressedDashboard;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FirebaseLogEvent;
import com.jallemex.constructioncostmanager.utils.Log;
import com.jallemex.constructioncostmanager.utils.PaidContentHelper;
import com.jallemex.constructioncostmanager.utils.SharedPreferencesCommon;

import java.util.List;

/**
 * The funding tab of the dashboard. Lists the banks through BankAdapter, which edits, deletes and
 * adds money with the cards of this layout. Adding a bank is free up to the limit of
 * PaidContentHelper.rqPurchaseForBank.
 */
public class Bank extends BaseFragment {

    private static final String LOG_TAG = "ccm";

    /**
     * The root view, kept so the later findViewById calls and the return value use the same
     * inflated layout.
     */
    View view;
    FloatingActionButton addBank;
    RecyclerView bankRecycler;
    TextView noBank;
    BankAdapter bankAdapter;
    LinearLayoutManager layoutManager;
    CardView addBankCard, editBankCard, addMoneyCard;
    /**
     * addMoney, addMoneyButton and the edit inputs belong to cards that BankAdapter fills and
     * submits; this class only opens or clears them.
     */
    AutoCompleteTextView addBankName, addBankMoney, editBankInput, editMoneyInput, addMoney;
    TextInputLayout wrapperAddBankMoney, wrapperEditMoneyInput;
    Button createBankButton, updateBankButton, openAddMoneyButton, addMoneyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_bank, container, false);
        addBank = view.findViewById(R.id.bank_add);
        bankRecycler = view.findViewById(R.id.bank_recycler);
        noBank = view.findViewById(R.id.no_bank);
        addBankCard = view.findViewById(R.id.add_bank_card);
        addBankName = view.findViewById(R.id.add_bank_name);
        addBankMoney = view.findViewById(R.id.add_bank_money);
        wrapperAddBankMoney = view.findViewById(R.id.wrapper_add_bank_money);
        createBankButton = view.findViewById(R.id.create_bank_button);
        editBankCard = view.findViewById(R.id.edit_bank_card);
        editBankInput = view.findViewById(R.id.edit_bank_name);
        editMoneyInput = view.findViewById(R.id.edit_bank_money);
        wrapperEditMoneyInput = view.findViewById(R.id.wrapper_edit_bank_money);
        updateBankButton = view.findViewById(R.id.update_bank_button);
        openAddMoneyButton = view.findViewById(R.id.open_add_money_button);
        addMoneyCard = view.findViewById(R.id.add_money_card);
        addMoney = view.findViewById(R.id.add_money);
        addMoneyButton = view.findViewById(R.id.add_money_button);
        // Listeners, list and back handler are set up only after every field is found, because
        // each of them uses those fields.
        onClickListener();
        addBankFromDatabase();
        backPressedHandled();
        return view;
    }

    /**
     * Registers a back handler with the dashboard. It closes the open card and returns false, or
     * returns true when no card is open.
     */
    private void backPressedHandled() {
        ((DashBoard) getActivity()).backPressedHandled(new BackPressedDashboard() {
            @Override
            public boolean backPressedDashboard() {
                return onBackPressed();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // While any card is open, back only closes it and returns false, so the dashboard does not
        // go on to its own handling.
        if (addBankCard.getVisibility() == View.VISIBLE || editBankCard.getVisibility() == View.VISIBLE || addMoneyCard.getVisibility() == View.VISIBLE) {
            showList();
            return false;
        }
        // With no card open this is BaseFragment's true.
        return super.onBackPressed();
    }

    /**
     * Builds a new adapter from all bank records, as BankAdapter itself does after a change.
     */
    private void addBankFromDatabase() {
        List<BankDatabase> bankList = BankDatabase.listAll(BankDatabase.class);
        noBank.setVisibility(bankList.size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter that is current at this point is passed in before the field is replaced; on
        // the first call it is still null.
        bankAdapter = new BankAdapter(bankList, getActivity(), bankRecycler, bankAdapter, noBank,
                addMoney, addMoneyButton, addMoneyCard, editBankCard, updateBankButton, editBankInput,
                editMoneyInput, wrapperEditMoneyInput);
        // setHasFixedSize tells the RecyclerView that its own size does not change with the number
        // of rows.
        bankRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        bankRecycler.setLayoutManager(layoutManager);
        bankRecycler.setAdapter(bankAdapter);
    }

    private void showList() {
        // The keyboard goes away first, since every card it closes holds text inputs.
        hideKeyboard();
        addBankCard.setVisibility(View.GONE);
        editBankCard.setVisibility(View.GONE);
        addMoneyCard.setVisibility(View.GONE);
        bankRecycler.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        // With no focused view there is no window token to use, and nothing is done.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void onClickListener() {
        // The button toggles the add card. Beyond the free limit the purchase screen opens
        // instead; it returns to this tab through intent.caller.fragment.class.name.
        addBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from rqPurchaseForBank with the dashboard's billing processor
                // means a new bank needs a purchase. The list is restored first, so the purchase
                // screen opens over a closed card.
                if (PaidContentHelper.rqPurchaseForBank(((DashBoard) getActivity()).billingProcessor)) {
                    Log.i(LOG_TAG, "Bank-->addBank--> limit reached, call PurchaseActivity");
                    showList();
                    FirebaseLogEvent.showPurchaseOffer(getContext(), "limitBank", PaidContentHelper.getProductIdForPremium(), 1L);
                    Intent intent = new Intent(getContext(), PurchaseActivity.class);
                    // The caller class names let the purchase screen tell which screen and tab
                    // started it.
                    intent.putExtra("intent.caller.activity.class.name", getContext().getClass().getName());
                    intent.putExtra("intent.caller.fragment.class.name", Bank.class.getName());
                    intent.putExtra("intent.hint_premium_required.limit_reached", true);
                    startActivity(intent);
                } else if (addBankCard.getVisibility() == View.VISIBLE) {
                    showList();
                } else {
                    // The inputs and the error from an earlier attempt are cleared, and the other
                    // cards and the list are hidden, so only the add card shows.
                    addBankName.setText("");
                    addBankMoney.setText("");
                    wrapperAddBankMoney.setErrorEnabled(false);
                    editBankCard.setVisibility(View.GONE);
                    addMoneyCard.setVisibility(View.GONE);
                    bankRecycler.setVisibility(View.GONE);
                    addBankCard.setVisibility(View.VISIBLE);
                }
            }
        });

        createBankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBank();
            }
        });

        // BankAdapter's add-money button acts on the row whose edit button was tapped, so the
        // add-money card opens from the edit card.
        openAddMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each opening of the add-money card starts with an empty amount.
                addMoney.setText("");
                editBankCard.setVisibility(View.GONE);
                bankRecycler.setVisibility(View.GONE);
                addMoneyCard.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Saves a new bank. The name needs at least 3 letters and must be unique; the amount must not
     * be empty.
     */
    private void createBank() {
        // The name is trimmed before its length is checked, so "  ab " counts as 2 letters and is
        // rejected. The amount accepts a decimal comma, so "12,5" becomes "12.5".
        String bankName = addBankName.getText().toString().trim();
        String amount = addBankMoney.getText().toString().replace(',', '.');
        if (bankName.length() < 3) {
            Toast.makeText(getActivity(), R.string.message_bank_name_to_short, Toast.LENGTH_SHORT).show();
        } else if (BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName).size() > 0) {
            Toast.makeText(getActivity(), R.string.already_you_have_bank_with_this_name, Toast.LENGTH_SHORT).show();
        } else if (amount.length() == 0) {
            wrapperAddBankMoney.setError(getResources().getString(R.string.hint__value_left_empty));
        } else {
            double totalAmount;
            try {
                // Text such as "1.2.3" throws here; the error is shown on the amount field and
                // nothing is saved.
                totalAmount = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                wrapperAddBankMoney.setError(getResources().getString(R.string.please_check_your_input));
                return;
            }
            wrapperAddBankMoney.setErrorEnabled(false);
            // The new bank starts with the parsed total and 0.0 as its second amount, and is owned
            // by the signed-in user's email. The call needs a signed-in user.
            BankDatabase bankDatabase = new BankDatabase(bankName, totalAmount, 0.0, FirebaseAuth.getInstance().getCurrentUser().getEmail());
            bankDatabase.save();
            // The database is marked as modified only after the save succeeds.
            new SharedPreferencesCommon(getActivity()).setDatabaseModified();
            Log.i(LOG_TAG, "Bank-->createBank--> saved " + bankName);
            // The adapter is rebuilt so the new row is listed, then showList closes the add card.
            addBankFromDatabase();
            showList();
        }
    }
}
