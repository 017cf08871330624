/*
 * Shows each bank record as a card with its name, total and used amounts, and handles editing,
 * deleting, renaming and topping up banks through views the caller passes in. The edit icon stores
 * the row index in adapterPosition, fills the edit card and hides the list. The update and
 * add-money buttons later read that index, look the bank up again by name and save changes. After
 * each change the code reloads every bank from the database and installs a freshly built adapter
 * on the same RecyclerView. Both update and add money also mark the "Synchronize" preferences as
 * modified and not synchronized, with a day-level timestamp.
 */
package com.jallemex.constructioncostmanager.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.FormatHelper;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * RecyclerView adapter whose rows are bank records. The dashboard's edit and add-money views live
 * outside the list and are shared by every row.
 */
public class BankAdapter extends RecyclerView.Adapter<BankAdapter.MyViewHolder> {

    BankDatabase bankDatabase;
    List<BankDatabase> bankDatabaseList;
    BankAdapter bankAdapter;
    Context context;
    AutoCompleteTextView addMoney;
    Button addMoneyButton, updateBankButton;
    LinearLayoutManager layoutManager;
    RecyclerView bankRecycler;
    /**
     * Row index chosen by the last edit click. The update and add-money handlers read it to find
     * which bank to change.
     */
    Integer adapterPosition;
    TextView noBank;
    CardView addMoneyCard, editBankCard;
    AutoCompleteTextView editBankInput, editMoneyInput;
    TextInputLayout wrapperEditMoneyInput;
    /**
     * Name of the bank picked for deletion, captured when the confirm dialog is built.
     */
    String bankName;

    //FormatHelper for amount formatting
    private FormatHelper fHelper = new FormatHelper();

    public BankAdapter() {

    }

    /**
     * Keeps references to the list data and to the dashboard's recycler, cards, inputs and
     * buttons. The add, edit and delete handlers rebuild the adapter with these same views.
     */
    public BankAdapter(List<BankDatabase> bankDatabaseList, Context context,
                       RecyclerView bankRecycler, BankAdapter bankAdapter, TextView noBank,
                       AutoCompleteTextView addMoney, Button addMoneyButton, CardView addMoneyCard,
                       CardView editBankCard, Button updateBankButton, AutoCompleteTextView editBankInput,
                       AutoCompleteTextView editMoneyInput, TextInputLayout wrapperEditMoneyInput) {
        this.bankDatabaseList = bankDatabaseList;
        this.context = context;
        this.bankRecycler = bankRecycler;
        this.bankAdapter = bankAdapter;
        this.addMoney = addMoney;
        this.addMoneyButton = addMoneyButton;
        this.addMoneyCard = addMoneyCard;
        this.noBank = noBank;
        this.editBankCard = editBankCard;
        this.updateBankButton = updateBankButton;
        this.editBankInput = editBankInput;
        this.editMoneyInput = editMoneyInput;
        this.wrapperEditMoneyInput = wrapperEditMoneyInput;
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return super.getItemId(position);
    }

    /**
     * Inflates a bank card and attaches the row's edit and delete handlers. It also attaches the
     * handlers for the shared update and add-money buttons.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bank_card, parent, false);
        // create ViewHolder
        final MyViewHolder recyclerViewHolder = new MyViewHolder(v);

        //Edit Bank Onclick
        recyclerViewHolder.edit_bank_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forces the soft keyboard open so the user can type into the edit card right
                // away.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // Stored in a field because the update and add-money handlers need this row later,
                // after the list is hidden.
                adapterPosition = recyclerViewHolder.getAdapterPosition();
                //Initializing the data
                List<BankDatabase> getData = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankDatabaseList.get(adapterPosition).getBankName());
                editBankInput.setText(getData.get(0).getBankName());
                editMoneyInput.setText(fHelper.parseDoubleToStringAmountForEdit(getData.get(0).getTotalAmount()));
                //Set text for edit Bank Amount
                String editAmount = editMoneyInput.getText().toString().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
                editMoneyInput.setText(editAmount );

                //Settings Visibility
                bankRecycler.setVisibility(View.GONE);
                editBankCard.setVisibility(View.VISIBLE);



            }
        });


        //Delete Bank Onclick
        recyclerViewHolder.delete_bank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder deleteBankPopup = new AlertDialog.Builder(context);
                deleteBankPopup.setTitle(R.string.delete_this_bank);
                deleteBankPopup.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete_this_bank));
                // The name is read when the dialog opens. The confirm handler then deletes that
                // bank even if row positions change while the dialog is showing.
                bankName = bankDatabaseList.get(recyclerViewHolder.getAdapterPosition()).getBankName();
                deleteBankPopup.setPositiveButton(context.getResources().getString(R.string.action__delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // A bank that any property payment still refers to by name cannot be
                        // deleted. The user only gets a toast.
                        List<BankForparticularPropertyDatabase> getDataParticular = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "bank_Name = ?", bankName);
                        //if the bank used
                        if (getDataParticular.size() > 0){
                            Toast.makeText(context, R.string.this_bank_can_not_be_deteleted, Toast.LENGTH_SHORT).show();
                        }else {
                            //delete
                            List<BankDatabase> deleteBankList = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankName);
                            // Removes the first record with the captured name.
                            deleteBankList.get(0).delete();


                            //Loading the database
                            List<BankDatabase> bankList = BankDatabase.listAll(BankDatabase.class);
                            // Only shows the empty-state text. It is not hidden again here when
                            // banks remain.
                            if (bankList.size() <= 0){noBank.setVisibility(View.VISIBLE);} //no bank

                            // The list is refreshed by building a new adapter over a fresh
                            // database query rather than by notifying the current one.
                            bankAdapter = new BankAdapter(bankList,
                                    context, bankRecycler, bankAdapter, noBank, addMoney, addMoneyButton,
                                    addMoneyCard, editBankCard, updateBankButton, editBankInput, editMoneyInput,
                                    wrapperEditMoneyInput);
                            bankRecycler.setHasFixedSize(true);
                            layoutManager = new LinearLayoutManager(context);
                            bankRecycler.setLayoutManager(layoutManager);
                            bankRecycler.setAdapter(bankAdapter);

                            //Settings Visibility
                            bankRecycler.setVisibility(View.VISIBLE);
                            addMoneyCard.setVisibility(View.GONE);

                        }


                    }
                });
                deleteBankPopup.show();
            }
        });

        //Update Onclick
        updateBankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Hides the keyboard only when some view in the dashboard has focus.
                View viewUpdate = ((DashBoard)context).getCurrentFocus();
                if (viewUpdate != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewUpdate.getWindowToken(), 0);
                }

                List<BankDatabase> getData = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankDatabaseList.get(adapterPosition).getBankName());
                // The amount already spent from this bank. A new total must not go below it.
                Double usedAmount = getData.get(0).getUsedAmount();
                String getTotalCost = editMoneyInput.getText().toString();
                // Rejects input with two of the same separator, or with both ',' and '.'. "1,2,3"
                // and "1.234,5" are refused, while "10,5" and "10.5" pass.
                if ((countChar(getTotalCost, ',') > 1 || countChar(getTotalCost, '.') > 1) || (countChar(getTotalCost, ',') > 0 && countChar(getTotalCost, '.') > 0))
                {
                    Toast.makeText(context, "Please use only one Separator!", Toast.LENGTH_LONG).show();
                }
                else {



                    //Checking if the bank name is less than 3 letters
                    if (editBankInput.getText().length() < 3) {
                        Toast.makeText(context, R.string.message_bank_name_to_short, Toast.LENGTH_SHORT).show();
                    }
                    //if the money field is empty
                    else if (editMoneyInput.getText().length() == 0) {

                        wrapperEditMoneyInput.setError(context.getResources().getString(R.string.hint__value_left_empty));
                    }

                    //If the amount is greater than the max allowed
                    else if(Double.parseDouble(editMoneyInput.getText().toString().replace(',', '.'))> Double.MAX_VALUE){
                        wrapperEditMoneyInput.setError(context.getResources().getString(R.string.hint__max_allowed_value) + " " +Double.MAX_VALUE );
                    }

                    //if the bank name field is not empty and the amount is not below the used amount
                    else if (editBankInput.getText().length() != 0 && !(Double.parseDouble(editMoneyInput.getText().toString().replace(',','.')) < usedAmount )) {
                        wrapperEditMoneyInput.setErrorEnabled(false);

                        //updating the bank name in the payments and their bill images
                        List<BankForparticularPropertyDatabase> paymentList = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "bank_Name = ?", getData.get(0).getBankName());
                        for (int i = 0; i < paymentList.size(); i++) {
                            paymentList.get(i).setBankName(editBankInput.getText().toString());
                            paymentList.get(i).save();
                        }
                        // Bill images are linked to banks by name too, so they are renamed in the
                        // same way.
                        List<PositionImageDatabase> billList = PositionImageDatabase.find(PositionImageDatabase.class, "bank_Name = ?", getData.get(0).getBankName());
                        for (int i = 0; i < billList.size(); i++) {
                            billList.get(i).setBankName(editBankInput.getText().toString());
                            billList.get(i).save();
                        }

                        getData.get(0).setBankName(editBankInput.getText().toString());
                        // The total is stored as a double after converting any ',' to '.'.
                        getData.get(0).setTotalAmount(Double.parseDouble(editMoneyInput.getText().toString().replace(',','.')));
                        getData.get(0).save();



                        //Putting the DateTime for synchronization
                        //Getting current date
                        java.util.Date currentTime = Calendar.getInstance().getTime();
                        System.out.println("Current time => " + currentTime);

                        //Converting date to millisec

                        DateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy", context.getResources().getConfiguration().locale);
                        String strDate = dateformat.format(currentTime);
                        java.util.Date date = null;
                        try {
                            date = dateformat.parse(strDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // These three keys tell the sync code that local data changed and when.
                        // commit() writes them before the method returns.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putBoolean("DatabaseModified", true); //Database is modified
                        editor.putBoolean("Synchronized", false); //Not synchronized yet
                        editor.putLong("DatabaseTime", date.getTime()); //Setting time for synchronization
                        editor.commit();



                        //Loading the database
                        List<BankDatabase> bankList = BankDatabase.listAll(BankDatabase.class);

                        //For set text amount
                        String editAmount = editMoneyInput.getText().toString().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
                        editMoneyInput.setText(editAmount );

                        // Reloads all banks and replaces the adapter. The edit card is then hidden
                        // and the list shown.
                        bankAdapter = new BankAdapter(bankList,
                                context, bankRecycler, bankAdapter, noBank, addMoney,
                                addMoneyButton, addMoneyCard, editBankCard, updateBankButton, editBankInput,
                                editMoneyInput, wrapperEditMoneyInput);
                        bankRecycler.setHasFixedSize(true);
                        layoutManager = new LinearLayoutManager(context);
                        bankRecycler.setLayoutManager(layoutManager);
                        bankRecycler.setAdapter(bankAdapter);

                        //Settings Visibility
                        bankRecycler.setVisibility(View.VISIBLE);
                        editBankCard.setVisibility(View.GONE);
                    } else {
                        // The toast adds the used amount so the user sees the lowest total
                        // allowed.
                        Toast.makeText(context, context.getResources().getString(R.string.message_bank_increase_reduce_amount_limits) + usedAmount.toString(), Toast.LENGTH_LONG).show();
                        //For set text amount
                        String editAmount = editMoneyInput.getText().toString().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
                        editMoneyInput.setText(editAmount );

                    }
                }

            }
        });

        //Buttons at add money card
        addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addMoney.getText().length() > 0) {
                    View viewUpdate = ((DashBoard)context).getCurrentFocus();
                    if (viewUpdate != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewUpdate.getWindowToken(), 0);
                    }
                    // Looks the bank up again by name and uses the first match, like the edit and
                    // update handlers.
                    List<BankDatabase> getData = BankDatabase.find(BankDatabase.class, "bank_Name = ?", bankDatabaseList.get(adapterPosition).getBankName());
                    double getTotalCost = getData.get(0).getTotalAmount();
                    // The added amount is read like the other amount fields, with ',' or '.' as
                    // the decimal point: "10.5" and "10,5" both add 10.5.
                    Double getAddedMoney = getTotalCost + fHelper.parseStringToDoubleAmount(addMoney.getText().toString());
                    // The total only grows by the entered amount. The used amount is left as it
                    // was.
                    getData.get(0).setTotalAmount(getAddedMoney);



                    getData.get(0).save();

                    //Putting the DateTime for synchronization
                    //Getting current date
                    java.util.Date currentTime = Calendar.getInstance().getTime();
                    System.out.println("Current time => " + currentTime);

                    //Converting date to millisec

                    DateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy", context.getResources().getConfiguration().locale);
                    String strDate = dateformat.format(currentTime);
                    java.util.Date date = null;
                    try {
                        date = dateformat.parse(strDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Sets the same sync flags and day-level timestamp as the update handler.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Synchronize", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putBoolean("DatabaseModified", true); //Database is modified
                    editor.putBoolean("Synchronized", false); //Not synchronized yet
                    editor.putLong("DatabaseTime", date.getTime()); //Setting time for synchronization
                    editor.commit();

                    //Loading the database
                    List<BankDatabase> bankList = BankDatabase.listAll(BankDatabase.class);
                    // Rebuilds the adapter from a fresh query, then hides the add-money card and
                    // shows the list again.
                    bankAdapter = new BankAdapter(bankList,
                            context, bankRecycler, bankAdapter, noBank, addMoney, addMoneyButton,
                            addMoneyCard, editBankCard, updateBankButton, editBankInput, editMoneyInput,
                            wrapperEditMoneyInput);
                    bankRecycler.setHasFixedSize(true);
                    layoutManager = new LinearLayoutManager(context);
                    bankRecycler.setLayoutManager(layoutManager);
                    bankRecycler.setAdapter(bankAdapter);

                    //Settings Visibility
                    bankRecycler.setVisibility(View.VISIBLE);
                    addMoneyCard.setVisibility(View.GONE);

                } else {
                    Toast.makeText(context, R.string.please_add_money, Toast.LENGTH_SHORT).show();
                }

            }
        });



        return recyclerViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each bind overwrites this shared field with the record for the position being drawn.
        bankDatabase = bankDatabaseList.get(position);

        // Both amounts go through FormatHelper so the cards use the same amount format as the rest
        // of the app.
        holder.totalCost.setText(fHelper.parseDoubleToStringAmount(bankDatabase.getTotalAmount()));
        holder.bankName.setText(bankDatabase.getBankName());
        holder.used.setText(fHelper.parseDoubleToStringAmount(bankDatabase.getUsedAmount()));
    }

    @Override
    public int getItemCount() {
        return bankDatabaseList.size();
    }

    /**
     * Holds the text and image views of one bank card. The adapter attaches its click handlers to
     * edit_bank_button and delete_bank.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView totalCost, bankName, used;
        CardView bankCard;
        ImageView edit_bank_button, delete_bank;


        public MyViewHolder(View view) {
            super(view);
            // Replaces the adapter's context with the context of the inflated view.
            context = view.getContext();

            bankName = view.findViewById(R.id.bank_id);
            totalCost = view.findViewById(R.id.total_balance);
            used = view.findViewById(R.id.used);
            bankCard = view.findViewById(R.id.bank_card);
            edit_bank_button = view.findViewById(R.id.edit_bank_button);
            delete_bank = view.findViewById(R.id.delete_bank);
        }
    }





    /**
     * Counts how many times c appears in str. "1,2,3" has 2 commas, so the update handler refuses
     * it. An empty string returns 0.
     */
    public int countChar(String str, char c)
    {
        int count = 0;

        for(int i=0; i < str.length(); i++)
        {    if(str.charAt(i) == c)
            count++;
        }

        return count;
    }

}
