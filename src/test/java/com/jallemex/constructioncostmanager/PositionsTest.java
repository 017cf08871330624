/*
 * Covers the Positions list and the AddEditPositionActivity form for the topic "Roof" of the
 * property "Villa". setUp seeds a property, a bank account, the topic, a 19% tax setting and three
 * positions, each with one payment row and one bill row per paid amount. Helpers open the list,
 * fetch rows by adapter position, read header texts, fill form fields and count stored rows by
 * position name. The tests check paid totals and overspend warnings, notes, adding with and
 * without tax, duplicate names, renames that carry payments along, drag order, swipe deletion
 * behind a confirmation, the bank's used amount after deletes, and the purchase prompt after the
 * 45th position.
 */
package com.jallemex.constructioncostmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.jallemex.constructioncostmanager.Activity.AddEditPositionActivity;
import com.jallemex.constructioncostmanager.Activity.PositionDetailsActivity;
import com.jallemex.constructioncostmanager.Activity.Positions;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperAdapter;
import com.jallemex.constructioncostmanager.helper.touch.SimpleItemTouchHelperCallback;
import com.jallemex.constructioncostmanager.model.SettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.jallemex.constructioncostmanager.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the positions of a topic, added and edited in AddEditPositionActivity. */
@RunWith(RobolectricTestRunner.class)
public class PositionsTest {

    /**
     * Every seeded row belongs to the signed-in test account.
     */
    private static final String USER = AppTestSupport.EMAIL;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // Reset first so the sign-in applies to a fresh state.
        AppTestSupport.signIn();
        new PropertyDatabase("Villa", "Main St 1", 0.0, 0.0, USER).save();
        new BankDatabase("Savings", 5000.0, 0.0, USER).save();
        new TopicDatabase("Roof", 0.0, 0.0, "Villa", USER, 0).save();
        SettingsModel settings = new SettingsModel();
        // The 19% rate drives the tax arithmetic below, e.g. 1000 becomes 1190.
        settings.setTaxRatePercent(19f);
        settings.save();
        // Tiles has 300 estimated and 100 paid; Gutter has 200 estimated and 150 + 100 = 250 paid,
        // so it is overspent; Chimney has exactly 800 paid against 800 estimated.
        position("Tiles", 300.0, "", 100.0);
        position("Gutter", 200.0, "Copper", 150.0, 100.0);
        position("Chimney", 800.0, "", 800.0);
    }

    private static void position(String name, double estimate, String note, double... paid) {
        // The recycler position is saved as -1.
        new PositionDatabase("Villa", "Roof", name, USER, estimate, "", 0d, note, -1).save();
        // Each paid amount adds one payment row and one bill row with the same names, so
        // payments(name) and bills(name) both equal the number of amounts.
        for (double amount : paid) {
            new BankForparticularPropertyDatabase("Savings", 5000.0, amount, USER, "01-Jan-2024", "Villa", "Roof", name, "", "b").save();
            new PositionImageDatabase("Villa", "Roof", name, USER, "b", "Savings", "aGk=", null).save();
        }
    }

    private static Intent topicIntent() {
        // These two extras pick the topic whose positions are listed.
        return new Intent().putExtra("property_name", "Villa").putExtra("topic_name", "Roof");
    }

    private static Positions open() {
        Positions positions = Robolectric.buildActivity(Positions.class, topicIntent()).setup().get();
        AppTestSupport.idle();
        return positions;
    }

    private static RecyclerView list(Positions positions) {
        return AppTestSupport.laidOut(positions.findViewById(R.id.positions_recycler));
    }

    private static View row(Positions positions, int index) {
        // Looks rows up by adapter position; the result is null for a row that is not laid out.
        return list(positions).findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> shown(Positions positions) {
        // Header texts in display order, used to check both the list contents and their order.
        return AppTestSupport.shown(list(positions), R.id.header_id);
    }

    private static TextInputLayout field(AddEditPositionActivity form, int id) {
        return form.findViewById(id);
    }

    private static void type(AddEditPositionActivity form, int id, String text) {
        field(form, id).getEditText().setText(text);
    }

    private static String value(AddEditPositionActivity form, int id) {
        return field(form, id).getEditText().getText().toString();
    }

    private static AddEditPositionActivity form(Intent intent) {
        // Checks that the intent targets the form before building that activity from it.
        assertEquals(AddEditPositionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddEditPositionActivity.class, intent).setup().get();
    }

    private static PositionDatabase stored(String name) {
        List<PositionDatabase> found = PositionDatabase.find(PositionDatabase.class, "position_Name = ?", name);
        // Returns the first match, or null once the position has been deleted.
        return found.isEmpty() ? null : found.get(0);
    }

    private static int payments(String name) {
        return BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "position_Name = ?", name).size();
    }

    private static long bills(String name) {
        return PositionImageDatabase.count(PositionImageDatabase.class, "position_Name = ?", new String[]{name});
    }

    @Test
    public void userListsAddsWithTaxOpensDetailsAndDeletes() {
        Positions positions = open();
        assertEquals(Arrays.asList("Tiles", "Gutter", "Chimney"), shown(positions));
        View gutter = row(positions, 1);
        // The row shows the estimate, 200.00, and the payment sum, 150 + 100 = 250.00.
        assertEquals("200.00", text(gutter, R.id.total_balance));
        assertEquals("250.00", text(gutter, R.id.used));
        // The warning appears only when paid exceeds the estimate; an exact match (Chimney
        // 800/800) or an underspend stays INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, gutter.findViewById(R.id.warning_position).getVisibility());
        assertEquals(View.INVISIBLE, row(positions, 0).findViewById(R.id.warning_position).getVisibility());
        assertEquals(View.INVISIBLE, row(positions, 2).findViewById(R.id.warning_position).getVisibility());

        gutter.findViewById(R.id.show_note).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        // The note dialog's title is the position name followed by " Note".
        assertEquals("Gutter Note", shadowOf(note).getTitle().toString());
        assertEquals("Copper", shadowOf(note).getMessage().toString());
        row(positions, 0).findViewById(R.id.show_note).performClick();
        // Tiles has an empty note, so tapping its icon opens no new dialog.
        assertSame(note, ShadowAlertDialog.getLatestAlertDialog());

        positions.findViewById(R.id.add_positions_float).performClick();
        // The add button finishes the list as it starts the form.
        assertTrue(positions.isFinishing());
        AddEditPositionActivity add = form(shadowOf(positions).getNextStartedActivity());
        type(add, R.id.textInputLayoutPositionName, "Gutter");
        add.findViewById(R.id.buttonSave).performClick();
        // A name already used in this topic and an empty estimate are both reported in one save
        // attempt, and the form does not navigate away.
        assertEquals(add.getString(R.string.this_position_is_already_added), field(add, R.id.textInputLayoutPositionName).getError().toString());
        assertEquals(add.getString(R.string.please_fill_all_details), field(add, R.id.textInputLayoutEstimatedCost).getError().toString());
        assertNull(shadowOf(add).getNextStartedActivity());

        type(add, R.id.textInputLayoutPositionName, "Flashing");
        type(add, R.id.textInputLayoutEstimatedCost, "1000");
        // Without tax the resulting cost equals the typed cost.
        assertEquals("1000.0", value(add, R.id.textInputLayoutEstimatedCostResulting));
        add.<Switch>findViewById(R.id.switchAddTax).performClick();
        assertEquals("1190.0", value(add, R.id.textInputLayoutEstimatedCostResulting));
        type(add, R.id.textInputLayoutEstimatedCost, "1200.75");
        // With tax: 1200.75 × 1.19 = 1428.8925, shown unrounded.
        assertEquals("1428.8925", value(add, R.id.textInputLayoutEstimatedCostResulting));
        type(add, R.id.textInputLayoutEstimationCostNote, "Lead");
        add.findViewById(R.id.buttonSave).performClick();
        PositionDatabase flashing = stored("Flashing");
        // The taxed gross cost is stored as the estimate, and the typed net cost is kept
        // separately.
        assertEquals(1428.8925, flashing.getEstimateCost(), 1e-9);
        assertEquals(1200.75, flashing.getEstimateCostRaw(), 1e-9);
        assertEquals("Lead", flashing.getNote());
        // The new position goes after the three existing ones, at recycler position 3.
        assertEquals(3, flashing.getRecyclerPosition());
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(Positions.class.getName(), back.getComponent().getClassName());

        positions = Robolectric.buildActivity(Positions.class, back).setup().get();
        assertEquals(Arrays.asList("Tiles", "Gutter", "Chimney", "Flashing"), shown(positions));
        // The list rounds the gross cost to two places with grouping: 1428.8925 shows as 1,428.89.
        assertEquals("1,428.89", text(row(positions, 3), R.id.total_balance));

        row(positions, 2).performClick();
        Intent details = shadowOf(positions).getNextStartedActivity();
        assertEquals(PositionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Tapping a row opens the details screen prefilled with that position.
        PositionDetailsActivity detail = Robolectric.buildActivity(PositionDetailsActivity.class, details).setup().get();
        assertEquals("Chimney", detail.<TextInputLayout>findViewById(R.id.textInputLayoutPositionName).getEditText().getText().toString());

        row(positions, 1).findViewById(R.id.delete_position).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Tiles", "Chimney", "Flashing"), shown(positions));
        assertNull(stored("Gutter"));
        // Deleting a position also removes its payment and bill rows.
        assertEquals(0, payments("Gutter") + bills("Gutter"));
        // Only Tiles' 100 and Chimney's 800 remain paid, so the bank's used amount reads 900.
        assertEquals(900.0, BankDatabase.first(BankDatabase.class).getUsedAmount(), 0.001);
    }

    @Test
    public void editKeepsPaymentsWithTheRenamedPositionAndRecomputesTaxedCost() {
        Positions positions = open();
        row(positions, 1).findViewById(R.id.edit_position).performClick();
        AddEditPositionActivity edit = form(shadowOf(positions).getNextStartedActivity());
        assertEquals("Gutter", value(edit, R.id.textInputLayoutPositionName));
        // The edit form shows the stored estimate to two places, with the tax switch off for an
        // untaxed position.
        assertEquals("200.00", value(edit, R.id.textInputLayoutEstimatedCost));
        assertFalse(edit.<Switch>findViewById(R.id.switchAddTax).isChecked());

        type(edit, R.id.textInputLayoutPositionName, "Tiles");
        edit.findViewById(R.id.buttonSave).performClick();
        // Renaming onto a name that already exists in the topic is refused with a toast.
        assertEquals(edit.getString(R.string.please_check_your_input), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.textInputLayoutPositionName, "Gutter pipe");
        type(edit, R.id.textInputLayoutEstimatedCost, "");
        edit.findViewById(R.id.buttonSave).performClick();
        // An empty estimate blocks the save, so the payments still belong to "Gutter".
        assertEquals(2, payments("Gutter"));
        type(edit, R.id.textInputLayoutEstimatedCost, "300");
        edit.<Switch>findViewById(R.id.switchAddTax).performClick();
        edit.findViewById(R.id.buttonSave).performClick();
        PositionDatabase pipe = stored("Gutter pipe");
        // 300 × 1.19 = 357 is stored as the new gross estimate.
        assertEquals(357.0, pipe.getEstimateCost(), 1e-9);
        // Payments and bills follow the rename, and the paid total stays 250.
        assertEquals(2, payments("Gutter pipe"));
        assertEquals(2, bills("Gutter pipe"));
        assertEquals(250.0, pipe.getTotalPaid(), 1e-9);

        // A taxed position opens with the switch on and its stored gross cost.
        positions = open();
        row(positions, 1).findViewById(R.id.edit_position).performClick();
        edit = form(shadowOf(positions).getNextStartedActivity());
        assertTrue(edit.<Switch>findViewById(R.id.switchAddTax).isChecked());
        assertEquals("357.00", value(edit, R.id.textInputLayoutEstimatedCostResulting));
        type(edit, R.id.textInputLayoutEstimatedCost, "100");
        // Typing a new cost recomputes the gross cost unformatted: 100 × 1.19 = 119.0.
        assertEquals("119.0", value(edit, R.id.textInputLayoutEstimatedCostResulting));
        edit.<Switch>findViewById(R.id.switchAddTax).performClick();
        // Switching the tax off shows the net cost again.
        assertEquals("100.0", value(edit, R.id.textInputLayoutEstimatedCostResulting));
    }

    @Test
    public void swipeDeletesAfterConfirmAndDragOrderIsKept() {
        Positions positions = open();
        RecyclerView recycler = list(positions);
        // Drives the touch callback directly on the list's adapter instead of simulating gestures.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) recycler.getAdapter());
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(2), recycler.findViewHolderForAdapterPosition(1));
        // The list is fetched again after each move so the view holders match the new order.
        recycler = list(positions);
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(1), recycler.findViewHolderForAdapterPosition(0));
        // Going back to the idle state saves the order; a freshly opened list reads back Chimney,
        // Tiles, Gutter.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertEquals(Arrays.asList("Chimney", "Tiles", "Gutter"), shown(open()));

        recycler = list(positions);
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        // The negative button keeps Gutter and its payments.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(2, payments("Gutter"));
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        // A second swipe confirmed with the positive button deletes Gutter with its payments and
        // bills, leaving the bank's used amount at 900.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Chimney", "Tiles"), shown(positions));
        assertNull(stored("Gutter"));
        assertEquals(0, payments("Gutter") + bills("Gutter"));
        assertEquals(900.0, BankDatabase.first(BankDatabase.class).getUsedAmount(), 0.001);
    }

    @Test
    public void the45thPositionIsFreeThe46thOpensPurchase() {
        // Items 4 to 44 add 41 positions under another property; with the 3 seeded ones that makes
        // 44 across all properties.
        for (int i = 4; i <= 44; i++)
            new PositionDatabase("Other", "Any", "Item " + i, USER, 10.0, "", 0d, "", i).save();
        Positions positions = open();
        positions.findViewById(R.id.add_positions_float).performClick();
        AddEditPositionActivity add = form(shadowOf(positions).getNextStartedActivity());
        type(add, R.id.textInputLayoutPositionName, "Ridge");
        type(add, R.id.textInputLayoutEstimatedCost, "50");
        add.findViewById(R.id.buttonSave).performClick();
        // Ridge becomes the 45th position and is still saved.
        assertEquals(45, PositionDatabase.count(PositionDatabase.class));

        positions = Robolectric.buildActivity(Positions.class, shadowOf(add).getNextStartedActivity()).setup().get();
        positions.findViewById(R.id.add_positions_float).performClick();
        Intent purchase = shadowOf(positions).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // At the limit, the purchase intent names the calling activity and topic, the list stays
        // open and no position is added.
        assertEquals(Positions.class.getName(), purchase.getStringExtra("intent.caller.activity.class.name"));
        assertEquals("Roof", purchase.getStringExtra("topic_name"));
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.limit_reached", false));
        assertFalse(positions.isFinishing());
        assertEquals(45, PositionDatabase.count(PositionDatabase.class));
    }

    @Test
    public void aRecycledRowShowsItsNoteIconAndABackedOutSwipeRedrawsTheCard() {
        Positions positions = open();
        row(positions, 0).findViewById(R.id.delete_position).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList("Gutter", "Chimney"), shown(positions));
        // After Tiles is deleted, Gutter (note "Copper") draws its note icon at alpha 255 while
        // Chimney (empty note) draws it at 80, so the alpha is set on every bind.
        assertEquals(255, ((ImageView) row(positions, 0).findViewById(R.id.show_note)).getImageAlpha());
        assertEquals(80, ((ImageView) row(positions, 1).findViewById(R.id.show_note)).getImageAlpha());

        RecyclerView recycler = list(positions);
        final int[] redrawn = {-1};
        // Records the start of the last changed range, to see which card gets redrawn.
        recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                redrawn[0] = start;
            }
        });
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) recycler.getAdapter())
                .onSwiped(recycler.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        // Cancelling the swipe dialog redraws the swiped card at position 1 and leaves Chimney's
        // payment in place.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppTestSupport.idle();
        assertEquals(1, redrawn[0]);
        assertEquals(1, payments("Chimney"));
    }
}
