/*
 * Drives the purchase screen in a Robolectric test in three ways: through a real position limit on
 * the Positions list, through intents carrying hint flags built by hand, and through back or up
 * navigation toward different callers. The helper open clears the recorded dialogs before it
 * builds each purchase activity, so shownMessages reports only the dialogs of that one launch.
 * Dialog texts are compared with resource strings rather than fixed wording. The one exception
 * checks the formatted megabyte figures directly. Each test resets the app and signs in first.
 */
package com.jallemex.constructioncostmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.AddEditPaymentActivity;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.Positions;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Fragment.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: the purchase screen opened from a limit, its hint dialogs, no purchase on this host, back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.signIn();
    }

    @Test
    public void positionLimitOpensPurchaseScreenWithHintAndBackReturnsToThePositions() {
        // i % 2 alternates the topic. The even indices 0 to 44 give 23 Roof rows and the odd ones
        // give 22 Walls rows, so the Villa holds 45 positions in all.
        for (int i = 0; i < 45; i++) {
            new PositionDatabase("Villa", i % 2 == 0 ? "Roof" : "Walls", "Item " + i, "u", 100.0, "", 0.0, "", i).save();
        }
        // These two extras are the ones the back navigation at the end is expected to hand back to
        // Positions.
        Intent toPositions = new Intent().putExtra("property_name", "Villa").putExtra("topic_name", "Roof");
        Positions positions = Robolectric.buildActivity(Positions.class, toPositions).setup().get();
        // With 45 rows stored, the add button is expected to start the purchase screen instead of
        // an add form.
        positions.findViewById(R.id.add_positions_float).performClick();
        // getNextStartedActivity removes the recorded intent. That intent, built by Positions, is
        // then used to launch the purchase screen, so its extras pass straight through.
        Intent toPurchase = shadowOf(positions).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), toPurchase.getComponent().getClassName());

        PurchaseActivity purchase = open(toPurchase);
        // The intent from Positions yields exactly one dialog. Its message is the free-limit text
        // and the maintenance text joined by a blank line.
        assertEquals(Arrays.asList(purchase.getString(R.string.dialogMessagePurchasePremiumFreeLimitReached) + "\n\n"
                + purchase.getString(R.string.dialogMessagePurchaseWillSupportMaintenance)), shownMessages());
        // This is the same single dialog, cast so its buttons can be reached.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal queued on the main looper run before isShowing is checked.
        AppTestSupport.idle();
        assertFalse(hint.isShowing());

        // Billing is unavailable here: a tap on the offer buys nothing and opens nothing.
        purchase.findViewById(R.id.buttonPurchasePremium).performClick();
        AppTestSupport.idle();
        // Null means no activity at all was started by the tap.
        assertNull(shadowOf(purchase).getNextStartedActivity());
        // Still one dialog since open reset the list: the launch hint only, with nothing added by
        // the tap.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Back both finishes the screen and explicitly starts Positions again, carrying property
        // and topic so the list reopens at the Roof topic.
        purchase.onBackPressed();
        assertTrue(purchase.isFinishing());
        Intent back = shadowOf(purchase).getNextStartedActivity();
        assertEquals(Positions.class.getName(), back.getComponent().getClassName());
        assertEquals("Villa", back.getStringExtra("property_name"));
        assertEquals("Roof", back.getStringExtra("topic_name"));
        // The round trip through the purchase screen neither added nor removed any position.
        assertEquals(45, PositionDatabase.count(PositionDatabase.class));
    }

    @Test
    public void eachHintExtraShowsItsDialogAndNoExtraShowsNone() {
        // Every open clears the shown dialogs, so each assertion below sees only the dialogs of
        // its own launch.
        PurchaseActivity cloudTooSmall = open(new Intent()
                .putExtra("intent.caller.activity.class.name", DashBoard.class.getName())
                .putExtra("intent.hint_cloud_too_less", true)
                .putExtra("intent.value_cloud_available", 1024L)
                .putExtra("intent.value_cloud_required", 1500L));
        // 1024 and 1500 are passed as the format arguments of the resource string, in the same
        // order as the available and required extras.
        assertEquals(Arrays.asList(cloudTooSmall.getString(R.string.dialogMessagePurchaseCloudUpgradeStorageNoSpace, 1024L, 1500L)), shownMessages());
        assertTrue(shownMessages().get(0).contains("1024 MB available, 1500 MB required"));

        PurchaseActivity cloud = open(new Intent()
                .putExtra("intent.caller.activity.class.name", DashBoard.class.getName())
                .putExtra("intent.hint_premium_required.first_before_cloud", true)
                .putExtra("intent.hint_premium_required.not_for_free", true));
        // Two flags give two dialogs in this order: the not-for-free text with the maintenance
        // text appended, then the before-cloud text.
        assertEquals(Arrays.asList(
                cloud.getString(R.string.dialogMessagePurchasePremiumNotForFree) + "\n\n" + cloud.getString(R.string.dialogMessagePurchaseWillSupportMaintenance),
                cloud.getString(R.string.dialogMessagePurchasePremiumBeforeCloud)), shownMessages());

        // The returned activity isn't needed; cloud serves only as a context for getString.
        open(new Intent().putExtra("intent.caller.activity.class.name", DashBoard.class.getName()).putExtra("intent.hint_cloud_required", true));
        assertEquals(Arrays.asList(cloud.getString(R.string.dialogMessagePurchaseCloud) + "\n\n"
                + cloud.getString(R.string.dialogMessagePurchaseWillSupportMaintenance)), shownMessages());

        // The drawer's upgrade sends no hint.
        open(new Intent().putExtra("intent.caller.activity.class.name", DashBoard.class.getName()));
        // A caller extra alone leads to no dialog at all.
        assertTrue(shownMessages().isEmpty());
    }

    @Test
    public void backKeepsPositionIdAndCallerFragmentAndAnUnknownCallerLeadsToTheDashboard() {
        // position.id is put as a Long so it can be read back with getLongExtra. The -1 default
        // there would show if it were dropped.
        PurchaseActivity fromPayment = open(new Intent()
                .putExtra("intent.caller.activity.class.name", AddEditPaymentActivity.class.getName())
                .putExtra("property_name", "Villa")
                .putExtra("topic_name", "Roof")
                .putExtra("position.id", Long.valueOf(7))
                .putExtra("intent.hint_premium_required.limit_reached", true));
        // Up navigation is expected to go to the caller just as back does, with the same extras.
        fromPayment.onSupportNavigateUp();
        Intent back = shadowOf(fromPayment).getNextStartedActivity();
        assertEquals(AddEditPaymentActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Villa", back.getStringExtra("property_name"));
        assertEquals("Roof", back.getStringExtra("topic_name"));
        // The value 7 must arrive unchanged, not the -1 default.
        assertEquals(7L, back.getLongExtra("position.id", -1));

        // As Property sends it, but with a misspelt caller: back still reaches the dashboard, with the fragment.
        PurchaseActivity fromProperty = open(new Intent()
                .putExtra("intent.caller.activity.class.name", DashBoard.class.getName() + "s")
                .putExtra("intent.caller.fragment.class.name", Property.class.getName())
                .putExtra("intent.hint_premium_required.limit_reached", true));
        fromProperty.onBackPressed();
        back = shadowOf(fromProperty).getNextStartedActivity();
        assertEquals(DashBoard.class.getName(), back.getComponent().getClassName());
        // The fragment name is forwarded so the dashboard can show the tab the user came from.
        assertEquals(Property.class.getName(), back.getStringExtra("intent.caller.fragment.class.name"));
        // Extras that the launching intent didn't carry must not appear on the way back.
        assertFalse(back.hasExtra("property_name") || back.hasExtra("topic_name") || back.hasExtra("position.id"));
    }

    private static PurchaseActivity open(Intent intent) {
        // Clears the recorded dialogs so shownMessages counts only this launch.
        ShadowDialog.reset();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // Runs work queued during startup, so dialogs posted by onCreate are shown before the
        // caller reads them.
        AppTestSupport.idle();
        return purchase;
    }

    /** The messages of the dialogs shown since the last open, in order. */
    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each dialog's text is read through the framework message view, where AlertDialog
            // places its message.
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        return messages;
    }
}
