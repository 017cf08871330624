/*
 * An Android screen for creating or editing one cost position under the property and topic named
 * in the starting intent. onCreate loads that topic's positions and, when an id is passed, the
 * position being edited, then fills the form. An input filter and a text watcher on the raw amount
 * keep the resulting cost (raw amount, plus the tax rate when the switch is on) recalculated as
 * the user types. Save validates the form, then either inserts a row or updates the list entry and
 * renames matching bank and image rows. Every exit path opens Positions with the same property and
 * topic. mInitViewWithoutCalculations stops the recalculation from overwriting a stored result
 * until onResume clears it.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.utils.FormatHelper;
import com.jallemex.constructioncostmanager.utils.Log;

import java.text.DecimalFormatSymbols;
import java.util.List;

public class AddEditPositionActivity extends AppCompatActivity {

    /**
     * Tag shared by every log call in this activity.
     */
    private static final String LOG_TAG = "ccm";

    Toolbar mToolbar;

    /**
     * Activity reference used as the context for toasts and for intents that open other screens.
     */
    Activity mContext = AddEditPositionActivity.this;

    private TextInputLayout inputPositionName;
    private TextInputLayout inputCostEstimationRaw;
    private TextInputLayout inputCostEstimationResulting;
    private TextInputLayout inputCostNote;
    private AppCompatButton btnSave, btnCancel;
    private Switch switchAddTax;
    private SettingsModel mSettingsModel;

    private FormatHelper fHelper = new FormatHelper();

    private String propertyName;
    private String topicName;
    private String hashIdTopic;
    /**
     * Stays null for a new position and is only set when the intent carries an id, so the title,
     * the form filling, the duplicate check and saving all branch on it.
     */
    private PositionDatabase mPosition = null;
    /**
     * Positions of the current property and topic; its size becomes a new position's last
     * constructor argument, and edits are written to its entries.
     */
    private List<PositionDatabase> mPositionDataset;
    /**
     * True while edit mode shows a stored resulting cost that must not be recalculated; set in
     * onCreate and cleared at the end of onResume.
     */
    private boolean mInitViewWithoutCalculations = false;

    // Keeps a single, locale-specific decimal separator in the cost input
    private InputFilter filterInputCostEstimation = (source, start, end, dest, dstart, dend) -> {
        // The field text outside the replaced range. A separator already there makes a second one
        // be refused.
        String destChar = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
        // Read on every call, so the filter follows the current locale.
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        boolean fixMistake = false;
        // A single typed character is refused by returning an empty string when it is the other
        // locale's separator or a second separator. Example with ',' as separator: typing '.'
        // inserts nothing, and typing ',' into "12,5" also inserts nothing.
        if (source.length() == 1 ) {
            if ((decimalSeparator == ',' && source.charAt(0) == '.') || (decimalSeparator == '.' && source.charAt(0) == ',')) {
                fixMistake = true;
            } else if (countChar(destChar, decimalSeparator) > 0 && source.charAt(0) == decimalSeparator) {
                fixMistake = true;
            } else {
                return source;
            }
            if (fixMistake == true) {
                return "";
            }
        } else if (source.length() > 1) {
            boolean fixMistakeComma = false;
            boolean fixMistakeDot = false;
            if (decimalSeparator == ',' && countChar(source.toString(), '.') > 0) fixMistakeComma = true;
            if (decimalSeparator == '.' && countChar(source.toString(), ',') > 0) fixMistakeDot = true;
            if (countChar(source.toString(), decimalSeparator) > 1 || fixMistakeDot || fixMistakeComma) {
                if (countChar(source.toString(), ",.") >= 1) {
                    // separators present: normalised below
                } else {
                    Toast.makeText(mContext, "Illegal Input", Toast.LENGTH_SHORT).show();
                    return "";
                }
            } else {
                return source;
            }
        } else {
            // An empty source, as in a deletion, always passes.
            return source;
        }
        // Keep only the last separator (as the locale one) and reject non-numeric input
        Boolean removeDecimalFlag = true;
        // Walks backwards so deleting a character never shifts the indices still to visit. The
        // last separator becomes the locale one, earlier ones are dropped, and any other
        // non-digit empties the whole insertion. Example with ',': "1.234.5" becomes "1234,5".
        for (int i = source.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(source.charAt(i)) && (source.charAt(i) != ',' && source.charAt(i) != '.')) {
                source = "";
                break;
            } else if (source.charAt(i) == ',' || source.charAt(i) == '.') {
                StringBuilder builder = new StringBuilder(source);
                if (removeDecimalFlag) {
                    builder.setCharAt(i, decimalSeparator);
                    removeDecimalFlag = false;
                } else {
                    builder.deleteCharAt(i);
                }
                source = builder.toString();
            }
        }
        return source;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_position);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        addBackButton();
        mSettingsModel = SettingsModel.first(SettingsModel.class);
        propertyName = getIntent().getStringExtra("property_name");
        topicName = getIntent().getStringExtra("topic_name");
        // -1 means no position id was passed, so the screen creates a new position.
        long positionId = getIntent().getLongExtra("position.id",-1 /*None*/);
        mPositionDataset = PositionDatabase.getPositionList(propertyName,topicName);
        if (positionId != -1 /*None*/){
            mPosition = PositionDatabase.findById(PositionDatabase.class,positionId);
        }

        Log.d(LOG_TAG,getClass().getName()+">>onCreate: done with propertyName="+propertyName+" and topicName="+topicName+" and id="+positionId);
        setToolbarTitle();
        inputPositionName = findViewById(R.id.textInputLayoutPositionName);
        inputCostEstimationRaw = findViewById(R.id.textInputLayoutEstimatedCost);

        // The separator filter runs before the length limit taken from resources.
        inputCostEstimationRaw.getEditText().setFilters(new InputFilter[] {filterInputCostEstimation,
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_cost_value_input))});
        switchAddTax = findViewById(R.id.switchAddTax);
        // Turning the switch on with no settings row, or with a tax rate of 0, first creates and
        // saves a settings row if needed, then opens the tax settings screen with its id; onResume
        // reloads the settings afterwards. The resulting cost is recalculated in every case.
        switchAddTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (switchAddTax.isChecked()){
                    if ( mSettingsModel == null || mSettingsModel.getTaxRatePercent() == 0){
                        if (mSettingsModel == null) {
                            mSettingsModel = new SettingsModel();
                            mSettingsModel.save();
                            Log.i(LOG_TAG,getClass().getName()+">>switchAddTax>>onClick: SettingsModel was not found and is created"+String.valueOf(mSettingsModel));
                        }
                        Intent mIntent = new Intent(mContext,SettingsTaxActivity.class);
                        mIntent.putExtra("SettingsModel.id",mSettingsModel.getId());
                        mIntent.putExtra("SettingsModel.ShowVatHint", true);
                        mContext.startActivity(mIntent);
                        Log.d(LOG_TAG,getClass().getName()+">>switchAddTax>>onClick: Update SettingsModel="+String.valueOf(mSettingsModel));
                    }
                }
                setCostEstimationResulting(inputCostEstimationRaw.getEditText().getText().toString());
            }
        });
        inputCostEstimationResulting = findViewById(R.id.textInputLayoutEstimatedCostResulting);
        inputCostNote = findViewById(R.id.textInputLayoutEstimationCostNote);
        // Recomputed on every change of the text, typed by keys or committed by a soft keyboard.
        inputCostEstimationRaw.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setCostEstimationResulting(editable.toString());
            }
        });

        btnSave = findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old errors are cleared first, and each check runs on its own so all failing
                // fields are marked at once.
                inputPositionName.setErrorEnabled(false);
                inputCostEstimationRaw.setErrorEnabled(false);
                boolean validationFailed = false;
                if (inputPositionName.getEditText().getText().length() == 0){
                    inputPositionName.setError(getResources().getString(R.string.please_fill_all_details));
                    inputPositionName.setErrorEnabled(true);
                    validationFailed = true;
                }
                if (inputCostEstimationRaw.getEditText().getText().length() == 0){
                    inputCostEstimationRaw.setError(getResources().getString(R.string.please_fill_all_details));
                    inputCostEstimationRaw.setErrorEnabled(true);
                    validationFailed = true;
                }
                // isSamePositionNameAvailable returns true when the name clashes with another
                // position.
                if (isSamePositionNameAvailable(inputPositionName.getEditText().getText().toString())){
                    inputPositionName.setError(getResources().getString(R.string.this_position_is_already_added));
                    inputPositionName.setErrorEnabled(true);
                    validationFailed = true;
                }
                if (validationFailed){
                    Toast.makeText(mContext,R.string.please_check_your_input,Toast.LENGTH_SHORT).show();
                    return;

                }
                // Saving happens only after every check has passed; the list screen is then opened
                // and this screen finished.
                saveOrUpdateData();
                Log.d(LOG_TAG,getClass().getName()+">>btnSave>>onClick: done");
                Intent mIntent = new Intent(mContext, Positions.class);
                mIntent.putExtra("property_name",propertyName);
                mIntent.putExtra("topic_name",topicName);
                mContext.startActivity(mIntent);
                finish();

            }
        });
        btnCancel = findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(LOG_TAG,getClass().getName()+">>btnCancel>>onClick: done");
                // Toggles the soft keyboard before leaving for the list screen.
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                Intent mIntent = new Intent(mContext, Positions.class);
                mIntent.putExtra("property_name",propertyName);
                mIntent.putExtra("topic_name",topicName);
                mContext.startActivity(mIntent);
                finish();

            }
        });

        if (mPosition != null){
            inputPositionName.getEditText().setText(mPosition.getPositionName());
            // A row with no raw amount but a resulting cost gets that cost as its raw input, and
            // the watcher recalculates from it. Otherwise the flag is set first so the watcher
            // keeps the stored resulting cost.
            if (mPosition.getEstimateCostRaw() == 0 && mPosition.getEstimateCost() != 0) {
                inputCostEstimationRaw.getEditText().setText(fHelper.parseDoubleToStringAmountForEdit(mPosition.getEstimateCost()));
                inputCostEstimationResulting.getEditText().setText(fHelper.parseDoubleToStringAmount(mPosition.getEstimateCost()));
            } else {
                mInitViewWithoutCalculations = true;
                inputCostEstimationRaw.getEditText().setText(fHelper.parseDoubleToStringAmountForEdit(mPosition.getEstimateCostRaw()));
                inputCostEstimationResulting.getEditText().setText(fHelper.parseDoubleToStringAmount(mPosition.getEstimateCost()));

            }
            inputCostNote.getEditText().setText(mPosition.getNote());
            // The switch is set after the amounts, so the watcher's earlier calculations used its
            // default state.
            switchAddTax.setChecked(mPosition.isSwitchTaxEnabled());
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open when the form is shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloaded because the tax settings screen opened from the switch may have created or
        // changed the rate.
        mSettingsModel = SettingsModel.first(SettingsModel.class);
        // Converts any '.' in the raw amount to the locale separator before recalculating.
        String costInputAmount = inputCostEstimationRaw.getEditText().getText().toString().replace(
                '.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
        inputCostEstimationRaw.getEditText().setText(costInputAmount);
        if (switchAddTax.isChecked()){
            // If tax is on but still no rate exists, an edited position's switch goes back to its
            // stored state; for a new position it stays on.
            if ( mSettingsModel == null || mSettingsModel.getTaxRatePercent() == 0){
                Log.d(LOG_TAG,getClass().getName()+">>onResume: SettingsModel="+mSettingsModel);
                if (mPosition != null) switchAddTax.setChecked(mPosition.isSwitchTaxEnabled());
            }
        }
        setCostEstimationResulting(inputCostEstimationRaw.getEditText().getText().toString());
        // Cleared only after the first recalculation attempt, so edit mode shows the stored result
        // until the user changes the amount or the switch.
        mInitViewWithoutCalculations = false;
    }

    @Override
    public void onBackPressed() {
        finish();
        functionBack();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        functionBack();
        return true;
    }

    /**
     * Hides the keyboard only when a view has focus, then starts Positions with the current
     * property and topic.
     */
    private void functionBack() {

        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Intent mIntent = new Intent(mContext, Positions.class);
        mIntent.putExtra("property_name",propertyName);
        mIntent.putExtra("topic_name",topicName);
        mContext.startActivity(mIntent);
    }

    private void setToolbarTitle() {

        if (mPosition == null) {
            mToolbar.setTitle(getResources().getString(R.string.title_new_position));
        } else {
            mToolbar.setTitle(getResources().getString(R.string.title_edit_position));
        }
    }

    private void addBackButton() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * Counts how often one character occurs in the string.
     */
    public int countChar(String string, char ch)
    {
        int count = 0;

        for (int i = 0; i < string.length(); i++)
            if (string.charAt(i) == ch)
                count++;
        return count;
    }
    /**
     * Sums the counts of every character in chs. Example: "1,2.3" with ",." gives 1 + 1 = 2.
     */
    public int countChar(String string, String chs)
    {
        int count = 0;

        for (int i = 0; i < chs.length(); i++)
            count += countChar(string,chs.charAt(i));
        return count;
    }

    /**
     * Parses the raw text (empty text counts as 0.0), adds the tax share when the switch is on,
     * and shows Double.toString output with the locale separator. Example: "100" at 19 % gives 100
     * + 100 * 0.19 = 119.0, shown as "119,0" where the separator is ','.
     */
    private void setCostEstimationResulting(String costInputAmount){

        if (mInitViewWithoutCalculations) return;
        Double costInputEuros = 0.0;
        if (costInputAmount.length() > 0)
            costInputEuros = fHelper.parseStringToDoubleAmount(costInputAmount);

        if (switchAddTax.isChecked() == true) {
            costInputEuros = costInputEuros + costInputEuros * (mSettingsModel.getTaxRatePercent() / 100d);
        }

        costInputAmount = costInputEuros.toString();
        costInputAmount =  costInputAmount.replace('.',DecimalFormatSymbols.getInstance().getDecimalSeparator());
        inputCostEstimationResulting.getEditText().setText(costInputAmount);
    }

    /**
     * Returns true when the name is taken in this property and topic. For a new position, any
     * match counts. When editing, a clash is any match except exactly one match whose name equals
     * the loaded name; for example, renaming to another existing name returns true.
     */
    private boolean isSamePositionNameAvailable(String positionName) {
        boolean itIsAvailable = true;
        List<PositionDatabase> positionList = PositionDatabase.find(PositionDatabase.class,
                "property_Name = ? and topic_Name = ? and position_name = ?",
                propertyName,topicName,positionName);
        if (mPosition == null){
            //we can add new position if there is no exactly the same position;
            if(positionList.size()==0) itIsAvailable = false;
        } else {
            //if we are editing the position and there is only one,
            //we can edit only if it's name stay the same
            //so in case we changed name and it matches another position
            //it will be considered as not available
            if (positionList.size()==0) itIsAvailable = false;
            else if ((positionList.size()==1) && (mPosition.getPositionName().equals(positionName))) itIsAvailable = false;
        }
        return itIsAvailable ;
    }

    /**
     * Linear scan that returns the index of the last entry with the given id, or -1 if none has
     * it.
     */
    private int getPositionIndexById(long id){
        int index = -1;
        for (int i = 0; i < mPositionDataset.size(); i++) {
            if (mPositionDataset.get(i).getId().equals(id)) index = i;
        }
        return index;
    }

    /**
     * A new position stores the signed-in user's email, the parsed resulting cost and the list
     * size, and sets the note only when one was typed. An edit updates and saves the list entry
     * with the loaded id, then renames linked rows.
     */
    private void saveOrUpdateData() {
        if (mPosition == null) {
            PositionDatabase positionDatabase = new PositionDatabase(propertyName, topicName, inputPositionName.getEditText().getText().toString(), FirebaseAuth.getInstance().getCurrentUser().getEmail(),
                    fHelper.parseStringToDoubleAmountFromView(inputCostEstimationResulting.getEditText().getText().toString()),"",0d,"",mPositionDataset.size());
            if (inputCostNote.getEditText().getText().length() > 0)
                positionDatabase.setNote(inputCostNote.getEditText().getText().toString());
            positionDatabase.setEstimateCostRaw(fHelper.parseStringToDoubleAmount(inputCostEstimationRaw.getEditText().getText().toString()));
            positionDatabase.save();
        } else {
            int index = getPositionIndexById(mPosition.getId());
            mPositionDataset.get(index).setPositionName(inputPositionName.getEditText().getText().toString());
            mPositionDataset.get(index).setEstimateCost(fHelper.parseStringToDoubleAmountFromView(inputCostEstimationResulting.getEditText().getText().toString()));
            mPositionDataset.get(index).setNote(inputCostNote.getEditText().getText().toString());
            mPositionDataset.get(index).setEstimateCostRaw(fHelper.parseStringToDoubleAmount(inputCostEstimationRaw.getEditText().getText().toString()));
            mPositionDataset.get(index).save();
            List<BankForparticularPropertyDatabase> listBanksWithPosition;
            // The setters above act on the list entry, not on mPosition, so this looks up bank
            // rows by the name loaded in onCreate. Every match gets the new name.
            listBanksWithPosition = BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                    "property_Name = ? and topic_Name = ? and position_name = ?",
                    propertyName,topicName,mPosition.getPositionName());
            for (BankForparticularPropertyDatabase bankWithPosition : listBanksWithPosition) {
                bankWithPosition.setPositionName(inputPositionName.getEditText().getText().toString());
                bankWithPosition.save();
            }
            // Image rows linked to the old name are renamed the same way.
            List<PositionImageDatabase> listBillsWithPosition = PositionImageDatabase.find(PositionImageDatabase.class,
                    "property_Name = ? and topic_Name = ? and position_name = ?",
                    propertyName,topicName,mPosition.getPositionName());
            for (PositionImageDatabase billWithPosition : listBillsWithPosition) {
                billWithPosition.setPositionName(inputPositionName.getEditText().getText().toString());
                billWithPosition.save();
            }
        }
    }
}
