/*
 * Robolectric tests drive the property tab of DashBoard through its views, covering creation by
 * hand, the step-by-step wizard and the edit, delete and open actions of a property card. Each
 * test calls start() first, because every view helper reads the Property fragment from the
 * activity that start() stores in dash. Clicks, typed text and Enter presses go straight to views
 * of that fragment, and fade() or AppTestSupport.idle() runs the main looper so card animations
 * and posted work finish before anything is asserted. Results are checked both on screen, through
 * row() and toasts, and in the database tables queried by property name.
 */
package com.jallemex.constructioncostmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.ImageFolder;
import com.jallemex.constructioncostmanager.Activity.PurchaseActivity;
import com.jallemex.constructioncostmanager.Activity.Topics;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.Fragment.Property;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.jallemex.constructioncostmanager.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 create a property by hand, J3 the wizard, J4 the property card: on DashBoard's property tab. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    /**
     * Owner value given to every row the tests save themselves, taken from AppTestSupport.EMAIL.
     */
    private static final String USER = AppTestSupport.EMAIL;
    /**
     * Replaced on each start(); fragment(), view(), row(), res() and str() all read it, so none of
     * them may run before the first start().
     */
    private DashBoard dash;

    @Before
    public void setUp() {
        // Runs before every test; the absolute counts asserted below, such as zero properties
        // before the first save, depend on this reset.
        AppTestSupport.reset();
    }

    @Test
    public void createByHandRefusesEmptyAndDuplicateNamesAndListsTopicSums() {
        start();
        click(R.id.property_add);
        // With no properties yet, the add button shows the empty-list card holding the manual and
        // wizard choices.
        assertTrue(view(R.id.empty_property_list_card).isShown());
        click(R.id.manually_button);
        type(R.id.property_address, "Main Street 1");
        click(R.id.create_property);
        // The 250 ms card fade must finish before the toast and the row count are read.
        fade();
        assertEquals(str(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        // Only an address was typed, so the empty name is refused and nothing is saved.
        assertEquals(0, PropertyDatabase.count(PropertyDatabase.class));

        type(R.id.property_name, "Alpha");
        click(R.id.create_property);
        fade();
        // get(0) throws if no row matched, so this lookup also proves the save happened.
        PropertyDatabase alpha = PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "Alpha").get(0);
        assertEquals("Main Street 1", alpha.getPropertyAddress());
        assertNotNull(row("Alpha"));
        // its topics as the topic screen keeps them
        new TopicDatabase("Roof", 1000.0, 200.0, "Alpha", USER, 0).save();
        new TopicDatabase("Walls", 500.0, 0.0, "Alpha", USER, 1).save();

        // one property is free: the next one opens the purchase screen
        click(R.id.property_add);
        // With one property already saved, add no longer opens the cards but starts
        // PurchaseActivity with the caller fragment and a limit-reached flag.
        Intent purchase = shadowOf(dash).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(Property.class.getName(), purchase.getStringExtra("intent.caller.fragment.class.name"));
        assertTrue(purchase.getBooleanExtra("intent.hint_premium_required.limit_reached", false));
        assertFalse(view(R.id.empty_property_list_card).isShown());

        // behind the gate: the manual card of a paying user
        click(R.id.manually_button);
        type(R.id.property_name, "Alpha");
        click(R.id.create_property);
        fade();
        assertEquals(str(R.string.already_you_have_property_with_this_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PropertyDatabase.count(PropertyDatabase.class));
        type(R.id.property_name, "Beta");
        click(R.id.create_property);
        fade();
        assertEquals(2, PropertyDatabase.count(PropertyDatabase.class));
        // Estimate is the sum of topic estimates, 1000 + 500 = 1500, shown as "1,500.00"; used is
        // 200 + 0 = 200, shown as "200.00".
        assertEquals("1,500.00", text(row("Alpha"), R.id.property_estimate_cost));
        assertEquals("200.00", text(row("Alpha"), R.id.used_cost));
        assertEquals("0.00", text(row("Beta"), R.id.property_estimate_cost));
        // Beta was saved without an address, so its row hides the address view.
        assertEquals(View.GONE, row("Beta").findViewById(R.id.property_address).getVisibility());
    }

    @Test
    public void wizardCreatesBanksPropertyTopicsAndPositions() {
        start();
        click(R.id.property_add);
        click(R.id.wizard_button);
        click(R.id.wizard_create_property);
        // No name yet, so the wizard stays on its first card with the fill-all-details toast.
        assertEquals(str(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        type(R.id.wizard_property_name, "North House");
        type(R.id.wizard_property_address, "Hill 2");
        click(R.id.wizard_create_property);
        fade();
        assertTrue(view(R.id.property_type_card).isShown());
        click(R.id.property_type_button);
        // The type card refuses to go on until a type box is ticked.
        assertEquals(str(R.string.please_tick_your_choice), ShadowToast.getTextOfLatestToast());
        click(R.id.massive_house_check_box);
        click(R.id.property_type_button);
        assertTrue(view(R.id.buy_property_card).isShown());
        // Yes to buying leads to the buy-type card, where direct is chosen before the funding card
        // appears.
        click(R.id.yes_check_box);
        click(R.id.buy_property_button);
        click(R.id.direct_check_box);
        click(R.id.buy_property_type_button);
        assertTrue(view(R.id.bank_card).isShown());
        click(R.id.private_money_check_box);
        click(R.id.state_funding_check_box);
        type(R.id.add_money_for_state, "20000");
        click(R.id.bank_button);
        // Private money is ticked but left empty, so its wrapper shows the greater-than-zero error
        // and no bank is saved, though the state amount was typed.
        assertEquals(str(R.string.hint__value_bigger_than_zero),
                ((TextInputLayout) view(R.id.wrapper_add_money_for_private)).getError().toString());
        assertEquals(0, BankDatabase.count(BankDatabase.class));
        type(R.id.add_money_for_private, "50000");
        click(R.id.bank_button);
        fade();

        // One bank per ticked source, each holding the amount typed for it.
        assertEquals(50000.0, bank(str(R.string.private_bank)).getTotalAmount(), 0);
        assertEquals(20000.0, bank(str(R.string.state_funding)).getTotalAmount(), 0);
        assertEquals(2, BankDatabase.count(BankDatabase.class));
        assertEquals("Hill 2", PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "North House").get(0).getPropertyAddress());
        // Because the property was bought, the first topic's positions come from the property cost
        // list, followed by the massive-house lists in topic order.
        assertTopicsAndPositions("North House", R.array.massive_house_topic, new int[]{R.array.property_cost_list_two,
                R.array.massive_planning_and_building_site_preparation_cost_list, R.array.massive_construction_costs_cost_list,
                R.array.massive_expansion_costs_cost_list, R.array.massive_outdoor_facilities_cost_list,
                R.array.massive_miscellaneous_additional_costs_cost_list});
        assertNotNull(row("North House"));
    }

    @Test
    public void wizardSkipsFundingWhenABankExistsAndBuysNoPropertyOnNo() {
        // A bank already exists before the wizard runs, so no funding card is expected later.
        new BankDatabase("House bank", 9000.0, 0.0, USER).save();
        start();
        click(R.id.property_add);
        click(R.id.wizard_button);
        type(R.id.wizard_property_name, "Old Mill");
        click(R.id.wizard_create_property);
        fade();
        click(R.id.redevelopment_check_box);
        click(R.id.property_type_button);
        fade();
        // After the redevelopment type, neither the buy card nor the funding card is shown.
        assertFalse(view(R.id.buy_property_card).isShown());
        assertFalse(view(R.id.bank_card).isShown());
        assertTopicsAndPositions("Old Mill", R.array.redevelopment_topic, new int[]{R.array.redevelopment_roof_cost_list,
                R.array.redevelopment_facade_and_bricking_cost_list, R.array.redevelopment_ceilings_cost_list,
                R.array.redevelopment_doors_and_windows_cost_list, R.array.redevelopment_water_sewerage_and_sanitary_facilities_list,
                R.array.redevelopment_electrical_system_cost_list, R.array.redevelopment_heating_cost_list,
                R.array.redevelopment_miscellaneous_cost_list});

        // behind the property limit: the wizard of a paying user
        click(R.id.wizard_button);
        type(R.id.wizard_property_name, "Old Mill");
        click(R.id.wizard_create_property);
        assertEquals(str(R.string.already_you_have_property_with_this_name), ShadowToast.getTextOfLatestToast());
        type(R.id.wizard_property_name, "Kit Home");
        click(R.id.wizard_create_property);
        fade();
        click(R.id.prefabricated_house_check_box);
        // Ticking prefabricated leaves the redevelopment box unticked.
        assertFalse(((android.widget.CheckBox) view(R.id.redevelopment_check_box)).isChecked());
        click(R.id.property_type_button);
        click(R.id.buy_property_button);
        assertEquals(str(R.string.please_tick_your_choice), ShadowToast.getTextOfLatestToast());
        // Answering no creates no topic named as the property string and no positions under it.
        click(R.id.no_check_box);
        click(R.id.buy_property_button);
        fade();
        assertTrue(TopicDatabase.find(TopicDatabase.class, "property_Name = ? and topic_Name = ?", "Kit Home", str(R.string.property)).isEmpty());
        assertTrue(PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", "Kit Home", str(R.string.property)).isEmpty());
        // Five topics remain for the prefabricated house; the construction-costs topic gets four
        // positions.
        assertEquals(5, TopicDatabase.find(TopicDatabase.class, "property_Name = ?", "Kit Home").size());
        assertEquals(4, PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", "Kit Home", str(R.string.construction_costs)).size());
        // Still only the pre-saved bank: this wizard run adds no funding.
        assertEquals(1, BankDatabase.count(BankDatabase.class));
        assertNotNull(row("Kit Home"));
        assertNotNull(row("Old Mill"));
    }

    @Test
    public void cardRenamesAndDeletesWithOnlyItsOwnRows() {
        new BankDatabase("House bank", 90000.0, 0.0, USER).save();
        // Both properties get the same set of rows, so renaming or deleting one shows whether the
        // other's rows are left untouched.
        for (String name : new String[]{"Alpha", "Beta"}) {
            new PropertyDatabase(name, name + " Road", 0.0, 0.0, USER).save();
            new TopicDatabase("Roof", 800.0, 300.0, name, USER, 0).save();
            new PositionDatabase(name, "Roof", "Tiles", USER, 800.0, "", 0.0, "", 0).save();
            // Each property records 300 used from House bank, which gives the 600 used total
            // asserted after start().
            new BankForparticularPropertyDatabase("House bank", 0.0, 300.0, USER, "01-Jan-2020", name, "Roof", "Tiles", "", "b" + name).save();
            new ImageDatabase("front", "aGk=", name, USER, "").save();
            new ImageDatabase("back", "aGk=", name, USER, "").save();
            new PositionImageDatabase(name, "Roof", "Tiles", USER, "b" + name, "House bank", "aGk=", null).save();
        }
        start();
        assertEquals(600.0, bank("House bank").getUsedAmount(), 0);

        row("Alpha").findViewById(R.id.edit).performClick();
        assertTrue(view(R.id.update_property_card).isShown());
        assertEquals("Alpha Road", text(view(R.id.update_property_card), R.id.update_property_address));
        // An empty name on the update card is refused with the fill-all-details toast.
        type(R.id.update_property_name, "");
        click(R.id.update_property_button);
        assertEquals(str(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        type(R.id.update_property_name, "Alpha West");
        type(R.id.update_property_address, "Ring 5");
        click(R.id.update_property_button);
        // Lets the update and the posted list refresh run before the tables are read.
        AppTestSupport.idle();
        assertEquals("Ring 5", PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "Alpha West").get(0).getPropertyAddress());
        assertEquals(0, PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "Alpha").size());
        // The rename carries topic, position, bank usage and position image rows over to the new
        // name, one of each.
        assertEquals(1, TopicDatabase.find(TopicDatabase.class, "property_Name = ?", "Alpha West").size());
        assertEquals(1, PositionDatabase.find(PositionDatabase.class, "property_Name = ?", "Alpha West").size());
        assertEquals(1, BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ?", "Alpha West").size());
        assertEquals(1, PositionImageDatabase.find(PositionImageDatabase.class, "property_Name = ?", "Alpha West").size());
        assertNotNull(row("Alpha West"));

        row("Beta").findViewById(R.id.delete_property).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog deletes Beta; AppTestSupport.idle() then runs the posted work.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "Beta").size());
        assertEquals(0, TopicDatabase.find(TopicDatabase.class, "property_Name = ?", "Beta").size());
        assertEquals(0, PositionDatabase.find(PositionDatabase.class, "property_Name = ?", "Beta").size());
        assertEquals(0, BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ?", "Beta").size());
        assertEquals(0, ImageDatabase.find(ImageDatabase.class, "property_Name = ?", "Beta").size());
        assertEquals(0, PositionImageDatabase.find(PositionImageDatabase.class, "property_Name = ?", "Beta").size());
        // Alpha West keeps both its images, so the delete matched only Beta's rows.
        assertEquals(2, ImageDatabase.find(ImageDatabase.class, "property_Name = ?", "Alpha West").size());
        // Beta's 300 is given back, so used drops from 600 to 300.
        assertEquals(300.0, bank("House bank").getUsedAmount(), 0);
        assertNull(row("Beta"));

        row("Alpha West").findViewById(R.id.add_file).performClick();
        // add_file starts ImageFolder with the property name as extra.
        Intent folder = shadowOf(dash).getNextStartedActivity();
        assertEquals(ImageFolder.class.getName(), folder.getComponent().getClassName());
        assertEquals("Alpha West", folder.getStringExtra("property_name"));
        row("Alpha West").findViewById(R.id.property_card).performClick();
        Intent topics = shadowOf(dash).getNextStartedActivity();
        assertEquals(Topics.class.getName(), topics.getComponent().getClassName());
        assertEquals("Alpha West", topics.getStringExtra("property_name"));
        // Opening the card starts Topics for that property and finishes the dashboard.
        assertTrue(dash.isFinishing());
    }

    @Test
    public void presetTopicsNeedABankAndSeedHouseRenovationOrNone() {
        // Three properties without topics, each meant to take a different preset button.
        for (String name : new String[]{"House", "Flat", "Shed"}) {
            new PropertyDatabase(name, "", 0.0, 0.0, USER).save();
        }
        start();
        row("House").findViewById(R.id.property_card).performClick();
        // Without any bank, clicking a card only shows the add-bank toast and not the topic choice
        // card.
        assertEquals(str(R.string.please_add_bank), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.empty_topic_list_card).isShown());
        new BankDatabase("House bank", 9000.0, 0.0, USER).save();

        // buttons, seeded and names are matched by index: house topics, renovation topics, or
        // none.
        int[] buttons = {R.id.add_house_topic_button, R.id.add_renovation_topic_button, R.id.do_not_add_topic_button};
        String[][] seeded = {res().getStringArray(R.array.house_topic), res().getStringArray(R.array.renovation_topic), {}};
        String[] names = {"House", "Flat", "Shed"};
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                // Each earlier pass opened Topics, which finishes the dashboard, so a fresh
                // DashBoard is started.
                start();
            }
            row(names[i]).findViewById(R.id.property_card).performClick();
            assertTrue(view(R.id.empty_topic_list_card).isShown());
            click(buttons[i]);
            Intent topics = shadowOf(dash).getNextStartedActivity();
            assertEquals(Topics.class.getName(), topics.getComponent().getClassName());
            assertEquals(names[i], topics.getStringExtra("property_name"));
            List<TopicDatabase> rows = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", names[i]);
            assertEquals(seeded[i].length, rows.size());
            // Saved topics must come back in the same order as the resource array.
            for (int k = 0; k < rows.size(); k++) {
                assertEquals(seeded[i][k], rows.get(k).getTopicName());
            }
        }
        // Shed seeds nothing, so the house and renovation arrays together account for all 14
        // topics.
        assertEquals(14, TopicDatabase.count(TopicDatabase.class));
    }

    @Test
    public void aDoublePressSavesOnceAndTheWizardEnterChecksTheNameAndFundingTakesDecimals() {
        start();
        click(R.id.property_add);
        click(R.id.manually_button);
        type(R.id.property_name, "Alpha");
        click(R.id.create_property);
        // The second press arrives before the fade ends; the count of 1 shows it saves nothing.
        click(R.id.create_property);
        fade();
        assertEquals(1, PropertyDatabase.count(PropertyDatabase.class));

        // behind the property limit: the wizard of a paying user
        click(R.id.wizard_button);
        type(R.id.wizard_property_address, "Hill 2");
        // Enter on the address field runs the same name checks as the create button.
        enter(R.id.wizard_property_address);
        assertEquals(str(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        // A refused name keeps the wizard from going on to the type card.
        assertFalse(view(R.id.property_type_card).isShown());
        type(R.id.wizard_property_name, "Alpha");
        enter(R.id.wizard_property_address);
        assertEquals(str(R.string.already_you_have_property_with_this_name), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.property_type_card).isShown());
        type(R.id.wizard_property_name, "Mill");
        enter(R.id.wizard_property_address);
        fade();
        click(R.id.redevelopment_check_box);
        click(R.id.property_type_button);
        click(R.id.private_money_check_box);
        // Twenty digits exceed Integer.MAX_VALUE (2147483647), so the max-allowed error shows that
        // limit.
        type(R.id.add_money_for_private, "99999999999999999999");
        click(R.id.bank_button);
        assertEquals(str(R.string.hint__max_allowed_value) + " " + Integer.MAX_VALUE,
                ((TextInputLayout) view(R.id.wrapper_add_money_for_private)).getError().toString());
        // A decimal amount is accepted and stored as 1500.5.
        type(R.id.add_money_for_private, "1500.50");
        click(R.id.bank_button);
        fade();
        assertEquals(1500.5, bank(str(R.string.private_bank)).getTotalAmount(), 0);
        assertEquals("Hill 2", PropertyDatabase.find(PropertyDatabase.class, "property_Name = ?", "Mill").get(0).getPropertyAddress());
    }

    /**
     * Expects topics saved in resource-array order; positionArrays[i] must belong to topic i, and
     * only the count and first position name are compared.
     */
    private void assertTopicsAndPositions(String property, int topicArray, int[] positionArrays) {
        String[] topics = res().getStringArray(topicArray);
        List<TopicDatabase> rows = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", property);
        assertEquals(topics.length, rows.size());
        for (int i = 0; i < topics.length; i++) {
            assertEquals(topics[i], rows.get(i).getTopicName());
            String[] positions = res().getStringArray(positionArrays[i]);
            List<PositionDatabase> found = PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", property, topics[i]);
            // The topic name is the failure message, naming which topic's position count is off.
            assertEquals(topics[i], positions.length, found.size());
            // An empty position array or no found positions makes this line throw instead of
            // failing an assertion.
            assertEquals(positions[0], found.get(0).getPositionName());
        }
    }

    private void start() {
        dash = AppTestSupport.startDashBoard();
        // Every test expects the dashboard to open on the Property fragment.
        assertTrue(fragment() instanceof Property);
    }

    private android.support.v4.app.Fragment fragment() {
        // The fragment shown in the dashboard container; it changes when other cards or screens
        // replace it.
        return dash.getSupportFragmentManager().findFragmentById(R.id.container_dashboard);
    }

    private View view(int id) {
        // getView() is null until the fragment has a view, so calls need a started dashboard.
        return fragment().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void enter(int id) {
        // Only a key-down event is sent; the wizard acts on it alone.
        view(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The card fades of 250 ms and the work posted after them. */
    private static void fade() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The shown row of the property list with this name, or null. */
    private View row(String name) {
        // Idling first lets the adapter bind rows before they are searched.
        AppTestSupport.idle();
        RecyclerView list = (RecyclerView) view(R.id.property_recycler);
        // Only the children now laid out are searched, so a row scrolled out of view also returns
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.property_id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static BankDatabase bank(String name) {
        // Returns the first bank with that name; throws if none exists.
        return BankDatabase.find(BankDatabase.class, "bank_Name = ?", name).get(0);
    }

    private android.content.res.Resources res() {
        // Resources of the current dashboard, used for the preset topic and position arrays.
        return dash.getResources();
    }

    private String str(int id) {
        // Used to compare toasts and errors against the app's own strings.
        return dash.getString(id);
    }
}
