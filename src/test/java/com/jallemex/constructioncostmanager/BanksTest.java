/*
 * Drives the dashboard's Bank tab through Robolectric. Each test resets app state and may seed
 * bank and payment rows straight into the Sugar tables. It then starts the dashboard and switches
 * the bottom navigation to the bank item. Actions go through the fragment's own views, using
 * clicks and setText. Results are checked three ways: toasts and field errors, the rows the
 * RecyclerView shows, and the stored BankDatabase records. Row lookups idle the main looper first,
 * so assertions see the list after it has rebound.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Fragment.Bank;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static com.jallemex.constructioncostmanager.AppTestSupport.text;
import static com.jallemex.constructioncostmanager.AppTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the Bank tab of the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class BanksTest {

    /**
     * Rows seeded with this user id are the ones the tab lists.
     */
    private static final String USER = AppTestSupport.EMAIL;
    /**
     * Set by start(), and every view helper reads through it, so start() must run before any of
     * them.
     */
    private DashBoard dash;

    @Before
    public void setUp() {
        // Runs before each test, so seeded rows and counts begin from AppTestSupport's reset
        // state.
        AppTestSupport.reset();
    }

    @Test
    public void addEditAndFundBanksOnTheBankTab() {
        start();
        // With no banks stored, the empty-state view is shown.
        assertTrue(view(R.id.no_bank).isShown());
        click(R.id.bank_add);
        assertTrue(view(R.id.add_bank_card).isShown());
        // Back while the add card is open closes only the card and raises no dialog.
        dash.onBackPressed();
        assertFalse(view(R.id.add_bank_card).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(R.id.bank_add);
        // A two-letter name is rejected with a toast even though the amount is valid.
        type(R.id.add_bank_name, "Ab");
        type(R.id.add_bank_money, "100");
        click(R.id.create_bank_button);
        assertEquals(str(R.string.message_bank_name_to_short), ShadowToast.getTextOfLatestToast());
        type(R.id.add_bank_name, "Savings");
        type(R.id.add_bank_money, "");
        click(R.id.create_bank_button);
        // An empty amount sets an error on the amount field's TextInputLayout instead of showing a
        // toast, and no bank is saved.
        assertEquals(str(R.string.hint__value_left_empty), ((TextInputLayout) view(R.id.wrapper_add_bank_money)).getError().toString());
        assertEquals(0, BankDatabase.count(BankDatabase.class));
        // A comma is read as the decimal separator: "12000,50" is stored as 12000.5 and listed
        // below as "12,000.50".
        type(R.id.add_bank_money, "12000,50");
        click(R.id.create_bank_button);
        assertFalse(view(R.id.add_bank_card).isShown());
        click(R.id.bank_add);
        type(R.id.add_bank_name, "Credit");
        type(R.id.add_bank_money, "30000");
        click(R.id.create_bank_button);
        // The list groups thousands with commas and always shows two decimals, and a new bank
        // shows 0.00 used.
        assertEquals("12,000.50", text(row("Savings"), R.id.total_balance));
        assertEquals("30,000.00", text(row("Credit"), R.id.total_balance));
        assertEquals("0.00", text(row("Credit"), R.id.used));
        assertFalse(view(R.id.no_bank).isShown());

        row("Savings").findViewById(R.id.edit_bank_button).performClick();
        assertTrue(view(R.id.edit_bank_card).isShown());
        assertEquals("Savings", text(view(R.id.edit_bank_card), R.id.edit_bank_name));
        // The edit card shows the plain amount with a point and two decimals, not the grouped list
        // format.
        assertEquals("12000.50", text(view(R.id.edit_bank_card), R.id.edit_bank_money));
        type(R.id.edit_bank_name, "Home savings");
        type(R.id.edit_bank_money, "15000");
        click(R.id.update_bank_button);
        // Renaming replaces the row, so no row keeps the old name.
        assertNull(row("Savings"));
        assertEquals("15,000.00", text(row("Home savings"), R.id.total_balance));

        row("Home savings").findViewById(R.id.edit_bank_button).performClick();
        click(R.id.open_add_money_button);
        assertTrue(view(R.id.add_money_card).isShown());
        // Adding with the field empty shows only a toast.
        click(R.id.add_money_button);
        assertEquals(str(R.string.please_add_money), ShadowToast.getTextOfLatestToast());
        type(R.id.add_money, "500");
        click(R.id.add_money_button);
        // 500 is added to the stored 15000, giving 15500, and the other bank's total is untouched.
        assertEquals(15500.0, bank("Home savings").getTotalAmount(), 0);
        assertEquals("15,500.00", text(row("Home savings"), R.id.total_balance));
        assertEquals(30000.0, bank("Credit").getTotalAmount(), 0);
    }

    @Test
    public void usedMoneyBoundsEditAndDeleteAndTheFourthBankNeedsPurchase() {
        // Three banks already exist, which is the count at which adding another needs a purchase.
        new BankDatabase("Own money", 10000.0, 0.0, USER).save();
        new BankDatabase("Loan", 50000.0, 0.0, USER).save();
        new BankDatabase("Grant", 5000.0, 0.0, USER).save();
        // Two payments from Loan, 6000 and 2000, make its used amount 8000.
        new BankForparticularPropertyDatabase("Loan", 0.0, 6000.0, USER, "01-Jan-2020", "Alpha", "Roof", "Tiles", "", "b1").save();
        new BankForparticularPropertyDatabase("Loan", 0.0, 2000.0, USER, "02-Jan-2020", "Beta", "Roof", "Tiles", "", "b2").save();
        // A bill image that names Loan, so renaming the bank can be checked against it.
        new PositionImageDatabase("Alpha", "Roof", "Tiles", USER, "1", "Loan", "aGk=", "").save();
        start();
        assertEquals("8,000.00", text(row("Loan"), R.id.used));

        click(R.id.bank_add);
        // With three banks, the add button starts PurchaseActivity and passes the Bank fragment's
        // class name as the caller extra; the add card stays closed.
        Intent purchase = shadowOf(dash).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(Bank.class.getName(), purchase.getStringExtra("intent.caller.fragment.class.name"));
        assertFalse(view(R.id.add_bank_card).isShown());

        row("Loan").findViewById(R.id.edit_bank_button).performClick();
        // 7999 is below the 8000 already used, so the update is refused with a toast ending in the
        // used amount as a double, "8000.0".
        type(R.id.edit_bank_money, "7999");
        click(R.id.update_bank_button);
        assertEquals(str(R.string.message_bank_increase_reduce_amount_limits) + "8000.0", ShadowToast.getTextOfLatestToast());
        // The name length is still checked when the amount is allowed, and the stored total stays
        // 50000.
        type(R.id.edit_bank_name, "Lo");
        type(R.id.edit_bank_money, "8000");
        click(R.id.update_bank_button);
        assertEquals(str(R.string.message_bank_name_to_short), ShadowToast.getTextOfLatestToast());
        assertEquals(50000.0, bank("Loan").getTotalAmount(), 0);
        // down to exactly what is used, under a new name: the payments keep naming the bank
        type(R.id.edit_bank_name, "House loan");
        click(R.id.update_bank_button);
        assertEquals(8000.0, bank("House loan").getTotalAmount(), 0);
        assertEquals("8,000.00", text(row("House loan"), R.id.used));
        assertEquals("House loan", PositionImageDatabase.listAll(PositionImageDatabase.class).get(0).getBankName());

        // A bank with payments is not deleted even after confirming, and its row stays.
        row("House loan").findViewById(R.id.delete_bank).performClick();
        confirm();
        assertEquals(str(R.string.this_bank_can_not_be_deteleted), ShadowToast.getTextOfLatestToast());
        assertNotNull(row("House loan"));
        // Grant has no payments, so confirming removes it and leaves two banks.
        row("Grant").findViewById(R.id.delete_bank).performClick();
        confirm();
        assertNull(row("Grant"));
        assertEquals(2, BankDatabase.count(BankDatabase.class));
        // Below three banks again, the add button opens the inline card instead of the purchase
        // screen.
        click(R.id.bank_add);
        assertTrue(view(R.id.add_bank_card).isShown());
    }

    @Test
    public void addMoneyTakesLargeAndDecimalAmounts() {
        new BankDatabase("Savings", 1000.0, 0.0, USER).save();
        start();
        row("Savings").findViewById(R.id.edit_bank_button).performClick();
        click(R.id.open_add_money_button);
        // Three billion is above Integer.MAX_VALUE (2147483647), and the final total shows it is
        // kept in full.
        type(R.id.add_money, "3000000000");
        click(R.id.add_money_button);
        row("Savings").findViewById(R.id.edit_bank_button).performClick();
        click(R.id.open_add_money_button);
        // typed, so the field's own key listener sees the decimal point
        type(R.id.add_money, "");
        ((TextView) view(R.id.add_money)).getEditableText().append("250.5");
        click(R.id.add_money_button);
        // 1000 + 3000000000 + 250.5 = 3000001250.5, compared with zero tolerance.
        assertEquals(3000001250.5, bank("Savings").getTotalAmount(), 0);
    }

    private void start() {
        // Starts the dashboard, then selects the bank item and idles so the fragment transaction
        // completes before the fragment is checked.
        dash = AppTestSupport.startDashBoard();
        ((BottomNavigationView) dash.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_bank);
        AppTestSupport.idle();
        assertTrue(fragment() instanceof Bank);
    }

    private android.support.v4.app.Fragment fragment() {
        return dash.getSupportFragmentManager().findFragmentById(R.id.container_dashboard);
    }

    private View view(int id) {
        // Searches only the current fragment's view, so ids outside the tab are not found.
        return fragment().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * setText replaces the content directly, bypassing the field's key listener.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** The shown row of the bank list with this name, or null. */
    private View row(String name) {
        // Idles first so the RecyclerView has laid out rows for the latest data; only attached
        // children are searched.
        AppTestSupport.idle();
        RecyclerView list = (RecyclerView) view(R.id.bank_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.bank_id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static BankDatabase bank(String name) {
        // Queries the bank_Name column, and get(0) throws when no bank has that name, so a missing
        // bank fails the test.
        return BankDatabase.find(BankDatabase.class, "bank_Name = ?", name).get(0);
    }

    private String str(int id) {
        // Resolves a string resource through the dashboard, so expected messages follow the app's
        // resources.
        return dash.getString(id);
    }
}
