/*
 * Robolectric tests that follow the tax rate from the settings screen and from the position form
 * to SettingsTaxActivity. taxScreen checks that a captured intent targets the tax screen and
 * builds that screen from it. save types a rate, presses save and returns the input layout's error
 * text, or null when the value was accepted. The first test checks the rate's bounds and that it
 * is stored in a single SettingsModel row. The second shows that switching tax on while the rate
 * is still 0 opens the tax screen with a VAT hint and that the saved rate then sets the gross
 * cost. setUp runs AppTestSupport's reset and sign-in before each test.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.AddEditPositionActivity;
import com.jallemex.constructioncostmanager.Activity.SettingsActivity;
import com.jallemex.constructioncostmanager.Activity.SettingsTaxActivity;
import com.jallemex.constructioncostmanager.model.SettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the tax rate, set in the settings or asked for by the tax switch. */
@RunWith(RobolectricTestRunner.class)
public class TaxTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.signIn();
    }

    /**
     * The target check fails early if the form or the settings screen started some other activity.
     * The screen is then built from that same intent, so any extras it carries reach it. setup()
     * takes it through create, start and resume.
     */
    private static SettingsTaxActivity taxScreen(Intent intent) {
        assertEquals(SettingsTaxActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsTaxActivity.class, intent).setup().get();
    }

    /**
     * Because an accepted rate reads as null, a null after a rejected entry also shows that the
     * screen turns its error off again on success.
     */
    private static String save(SettingsTaxActivity tax, String rate) {
        TextInputLayout input = tax.findViewById(R.id.textInputLayoutTaxRatePercent);
        input.getEditText().setText(rate);
        tax.findViewById(R.id.buttonSave).performClick();
        return input.isErrorEnabled() ? input.getError().toString() : null;
    }

    @Test
    public void userSetsTheRateInSettingsAndSeesIt() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView shownRate = settings.get().findViewById(R.id.explainTaxRate);
        // Before any rate is saved, the summary shows 0.0%, with one decimal.
        assertEquals("0.0%", shownRate.getText().toString());

        settings.get().findViewById(R.id.wrapperTaxRate).performClick();
        SettingsTaxActivity tax = taxScreen(shadowOf(settings.get()).getNextStartedActivity());
        // When opened from settings the VAT hint is gone. In the second test, whose intent sets
        // the hint flag, it is visible.
        assertEquals(View.GONE, tax.findViewById(R.id.textViewAddedValueTaxHint).getVisibility());
        assertEquals(tax.getString(R.string.please_fill_all_details), save(tax, ""));
        // 0 is refused and a later save of 100 is accepted, so the lower bound is exclusive and
        // the upper bound inclusive.
        assertEquals(tax.getString(R.string.input_error__percent_out_of_boundary), save(tax, "0"));
        assertEquals(tax.getString(R.string.input_error__percent_out_of_boundary), save(tax, "100.01"));
        // No rejected attempt closes the screen or changes the stored rate.
        assertFalse(tax.isFinishing());
        assertEquals(0f, SettingsModel.first(SettingsModel.class).getTaxRatePercent(), 0f);
        // A comma separator is accepted: "7,5" is stored as 7.5 and the screen finishes.
        assertEquals(null, save(tax, "7,5"));
        assertTrue(tax.isFinishing());
        assertEquals(7.5f, SettingsModel.first(SettingsModel.class).getTaxRatePercent(), 0f);

        // The summary is expected to refresh during this stop/restart cycle, and the same TextView
        // is read again afterwards.
        settings.pause().stop().restart().start().resume();
        assertEquals("7.5%", shownRate.getText().toString());

        settings.get().findViewById(R.id.wrapperTaxRate).performClick();
        tax = taxScreen(shadowOf(settings.get()).getNextStartedActivity());
        // Reopening the screen pre-fills the stored 7.5 with two decimals.
        assertEquals("7.50", ((TextInputLayout) tax.findViewById(R.id.textInputLayoutTaxRatePercent)).getEditText().getText().toString());
        assertEquals(null, save(tax, "100"));
        // After two saves there is still one row, so a save updates the existing settings instead
        // of adding a row.
        assertEquals(1, SettingsModel.count(SettingsModel.class));
        assertEquals(100f, SettingsModel.first(SettingsModel.class).getTaxRatePercent(), 0f);
    }

    @Test
    public void taxSwitchWithoutRateAsksForItWithTheVatHint() {
        Intent intent = new Intent().putExtra("property_name", "Villa").putExtra("topic_name", "Roof");
        ActivityController<AddEditPositionActivity> form = Robolectric.buildActivity(AddEditPositionActivity.class, intent).setup();
        TextInputLayout gross = form.get().findViewById(R.id.textInputLayoutEstimatedCostResulting);
        ((TextInputLayout) form.get().findViewById(R.id.textInputLayoutEstimatedCost)).getEditText().setText("1000");
        Switch taxSwitch = form.get().findViewById(R.id.switchAddTax);
        // With the rate still 0, switching tax on starts the tax screen with the hint flag and the
        // first settings row's id. Until then, gross stays equal to the net 1000.0.
        taxSwitch.performClick();
        Intent asked = shadowOf(form.get()).getNextStartedActivity();
        assertTrue(asked.getBooleanExtra("SettingsModel.ShowVatHint", false));
        assertEquals(SettingsModel.first(SettingsModel.class).getId().longValue(), asked.getLongExtra("SettingsModel.id", -1));
        assertEquals("1000.0", gross.getEditText().getText().toString());

        SettingsTaxActivity tax = taxScreen(asked);
        assertEquals(View.VISIBLE, tax.findViewById(R.id.textViewAddedValueTaxHint).getVisibility());
        // Negative rates are refused in the same way as 0.
        assertEquals(tax.getString(R.string.input_error__percent_out_of_boundary), save(tax, "-5"));
        assertEquals(null, save(tax, "20"));
        // Resuming brings the form back after the tax screen. The switch stays on and gross
        // becomes 1000 × (1 + 20/100) = 1200.0.
        form.pause().resume();
        assertTrue(taxSwitch.isChecked());
        assertEquals("1200.0", gross.getEditText().getText().toString());
    }
}
