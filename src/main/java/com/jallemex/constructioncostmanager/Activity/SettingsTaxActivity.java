/*
 * Edits the tax rate percent of the SettingsModel row whose id comes in the "SettingsModel.id"
 * extra, and shows a VAT hint when the "SettingsModel.ShowVatHint" extra is true. The field is
 * filled from the model through FormatHelper. Save checks the text, writes the parsed value back
 * and saves the row; Cancel, back and up leave without saving. Every exit just finishes, so the
 * caller sees a new value only by reloading, as SettingsActivity does in onRestart.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.model.SettingsModel;
import com.jallemex.constructioncostmanager.utils.FormatHelper;
import com.jallemex.constructioncostmanager.utils.Log;

public class SettingsTaxActivity extends AppCompatActivity {
    private Context mContext = SettingsTaxActivity.this;
    private SettingsModel mSettingsModel;
    private FormatHelper fHelper = new FormatHelper();

    private Toolbar mToolbar;
    private TextInputLayout inputTaxRatePercent;
    private AppCompatButton btnSave;
    private AppCompatButton btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tax);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        addBackButton();

        // Defaults to -1 when the extra is absent. The model found is used below without a null
        // check, so callers must pass the id of a saved row.
        long settingsModelId = getIntent().getLongExtra("SettingsModel.id", -1);
        boolean showVatHint = getIntent().getBooleanExtra("SettingsModel.ShowVatHint", false);

        mSettingsModel = SettingsModel.findById(SettingsModel.class, settingsModelId);
        if (showVatHint) {
            TextView vatHint = findViewById(R.id.textViewAddedValueTaxHint);
            vatHint.setVisibility(View.VISIBLE);
        }

        inputTaxRatePercent = findViewById(R.id.textInputLayoutTaxRatePercent);
        EditText editTaxRatePercent = inputTaxRatePercent.getEditText();
        editTaxRatePercent.setText(fHelper.parseFloatToStringAmountForEdit(mSettingsModel.getTaxRatePercent()));

        btnSave = findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable tax rate input hint
                inputTaxRatePercent.setErrorEnabled(false);

                // validate input
                EditText inputTaxRatePercentText = inputTaxRatePercent.getEditText();
                // The error from an earlier attempt was just cleared, so a now-valid entry saves
                // without a stale message. Empty text is rejected before any parsing, with its own
                // message.
                if (inputTaxRatePercentText.getText().length() == 0) {
                    inputTaxRatePercent.setError(getResources().getString(R.string.please_fill_all_details));
                    inputTaxRatePercent.setErrorEnabled(true);
                    return;
                }
                // check if user input is between 0 (not included) and 100 (included)
                if (isOutsideBoundaryTaxPercent(fHelper.parseStringToFloatAmount(inputTaxRatePercent.getEditText().getText().toString()))) {
                    // show hint: this is not a valid answer
                    inputTaxRatePercent.setError(getResources().getString(R.string.input_error__percent_out_of_boundary));
                    inputTaxRatePercent.setErrorEnabled(true);
                    return;
                }

                // write data into model and save it in the database
                mSettingsModel.setTaxRatePercent(fHelper.parseStringToFloatAmount(inputTaxRatePercent.getEditText().getText().toString()));
                // Reached only after both checks pass; when either fails, the model keeps its old
                // value and the screen stays open.
                mSettingsModel.save();
                Log.d("ccm", getClass().getName() + ">>btnSave>>onClick: done");
                backToSettingsActivity();
            }
        });

        btnCancel = findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ccm", getClass().getName() + ">>btnCancel>>onClick: done");
                backToSettingsActivity();
            }
        });
    }

    /**
     * Finishes, then hides the soft keyboard from whichever view still has focus so it does not
     * stay open over the calling screen.
     */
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
     * The focused view gives the window token that the keyboard is hidden for; with no focused
     * view there is no keyboard to hide.
     */
    private void functionBack () {
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        backToSettingsActivity();
    }

    private void addBackButton () {
        mToolbar.setTitle("Umsatzsteuer"); // todo translate
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true for values the rate may not take. The tests are written as negated comparisons,
     * so NaN, for which every comparison is false, is rejected too. Examples: 0 and -5 fail the
     * first test, 100.5 fails the second, and 19 and 100 pass both, so they return false.
     */
    private boolean isOutsideBoundaryTaxPercent(Float taxRateFloat) {
        // invalid, tax rate = 0, negative or not a number
        if (!(taxRateFloat > 0))
            return true;
        // invalid, tax rate is higher than 100 percent or not a number
        if (!(taxRateFloat <= 100f))
            return true;

        return false;
    }

    private void backToSettingsActivity() {
        finish(); // this will return to the calling activity
    }

    private void backToAddEditPositionActivity() {
        finish(); // this will return to the calling activity
    }
}
