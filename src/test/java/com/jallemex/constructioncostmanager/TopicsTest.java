/*
 * Robolectric tests of the Topics screen for the property Villa: listed totals, adding, renaming,
 * deleting by icon or swipe, drag reordering, and opening a topic's positions. setUp saves Villa,
 * one bank, the topics Roof and Walls, and three positions, each with one payment and one image
 * row. open builds a new activity, and row and shown read its RecyclerView. positions, payments
 * and bills query by property and topic name, so the tests can check that renames and deletes
 * reach all three related tables.
 */
package com.jallemex.constructioncostmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.jallemex.constructioncostmanager.Activity.Positions;
import com.jallemex.constructioncostmanager.Activity.Topics;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.helper.touch.ItemTouchHelperAdapter;
import com.jallemex.constructioncostmanager.helper.touch.SimpleItemTouchHelperCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.jallemex.constructioncostmanager.AppTestSupport.text;
import static com.jallemex.constructioncostmanager.AppTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the topics of a property. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    private static final String USER = AppTestSupport.EMAIL;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.signIn();
        // A property with two topics; Roof has two positions paid from one bank.
        new PropertyDatabase("Villa", "Main St 1", 1200.0, 450.0, USER).save();
        new BankDatabase("Savings", 5000.0, 0.0, USER).save();
        // The last argument is the recycler position, which gives the listed order. New topics get
        // the next number, as the Garden checks show.
        new TopicDatabase("Roof", 0.0, 0.0, "Villa", USER, 0).save();
        new TopicDatabase("Walls", 0.0, 0.0, "Villa", USER, 1).save();
        // Roof's estimates are 300 + 400 = 700 and its payments 100 + 250 = 350; Walls has 500 and
        // 100. The property's saved 1200 and 450 are the sums over both topics.
        position("Roof", "Tiles", 300.0, 100.0);
        position("Roof", "Gutter", 400.0, 250.0);
        position("Walls", "Plaster", 500.0, 100.0);
    }

    /**
     * Each position is saved together with one payment from Savings and one image row, all keyed
     * by property, topic and position name. So every position adds exactly one row to each table
     * the helpers count.
     */
    private static void position(String topic, String name, double estimate, double paid) {
        new PositionDatabase("Villa", topic, name, USER, estimate, "", 0d, "", -1).save();
        new BankForparticularPropertyDatabase("Savings", 5000.0, paid, USER, "01-Jan-2024", "Villa", topic, name, "", "b").save();
        new PositionImageDatabase("Villa", topic, name, USER, "b", "Savings", "aGk=", null).save();
    }

    /**
     * Every call builds a fresh activity. The drag test uses this to show that the order came from
     * storage and not from the screen it changed.
     */
    private static Topics open() {
        Intent intent = new Intent().putExtra("property_name", "Villa");
        Topics topics = Robolectric.buildActivity(Topics.class, intent).setup().get();
        AppTestSupport.idle();
        return topics;
    }

    private static RecyclerView list(Topics topics) {
        return AppTestSupport.laidOut(topics.findViewById(R.id.topics_recycler));
    }

    private static View row(Topics topics, int index) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so an
        // index past the laid-out rows throws NullPointerException here.
        return list(topics).findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> shown(Topics topics) {
        return AppTestSupport.shown(list(topics), R.id.header_id);
    }

    /**
     * An empty or duplicate name leaves a toast instead of a new topic, as the tests check through
     * ShadowToast.
     */
    private static void add(Topics topics, String name) {
        topics.findViewById(R.id.add_topics).performClick();
        ((TextView) topics.findViewById(R.id.add_topic)).setText(name);
        topics.findViewById(R.id.add_topic_buttton).performClick();
    }

    private static List<PositionDatabase> positions(String topic) {
        // The query is limited to Villa, so topics of the same name under another property are not
        // counted.
        return PositionDatabase.find(PositionDatabase.class, "property_Name = ? and topic_Name = ?", "Villa", topic);
    }

    private static List<BankForparticularPropertyDatabase> payments(String topic) {
        return BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class, "property_Name = ? and topic_Name = ?", "Villa", topic);
    }

    private static long bills(String topic) {
        return PositionImageDatabase.count(PositionImageDatabase.class, "property_Name = ? and topic_Name = ?", new String[]{"Villa", topic});
    }

    @Test
    public void userAddsRenamesDeletesAndOpensTopics() {
        Topics topics = open();
        assertEquals("Villa " + topics.getString(R.string.topics), topics.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getTitle().toString());
        View roof = row(topics, 0);
        assertEquals("Roof", text(roof, R.id.header_id));
        // Totals use two decimals: Roof shows its estimate sum 700 and its paid sum 350.
        assertEquals("700.00", text(roof, R.id.total_balance));
        assertEquals("350.00", text(roof, R.id.used));
        assertEquals("500.00", text(row(topics, 1), R.id.total_balance));
        assertEquals("100.00", text(row(topics, 1), R.id.used));

        add(topics, "");
        assertEquals(topics.getString(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        add(topics, "Garden");
        assertEquals(3, TopicDatabase.find(TopicDatabase.class, "property_Name = ?", "Villa").size());
        // A new topic goes to the end: after Roof (0) and Walls (1), Garden gets 2.
        assertEquals(2, TopicDatabase.find(TopicDatabase.class, "topic_Name = ?", "Garden").get(0).getRecyclerPosition());
        add(topics, "Walls");
        assertEquals(topics.getString(R.string.this_topic_is_already_added), ShadowToast.getTextOfLatestToast());
        // Going back from the add input shows the list again and saves nothing more: there are
        // still three topics, in their stored order.
        topics.onBackPressed();
        assertEquals(View.VISIBLE, topics.findViewById(R.id.topics_recycler).getVisibility());
        assertEquals(3, TopicDatabase.find(TopicDatabase.class, "property_Name = ?", "Villa").size());
        assertEquals(java.util.Arrays.asList("Roof", "Walls", "Garden"), shown(topics));

        // The rename card is pre-filled with the current name. Saving moves both positions, their
        // payments and their image rows to the new name and leaves nothing under the old one.
        row(topics, 0).findViewById(R.id.edit_topic).performClick();
        assertEquals("Roof", text(topics.findViewById(R.id.update_topics_card), R.id.update_topic));
        ((TextView) topics.findViewById(R.id.update_topic)).setText("Roofing");
        topics.findViewById(R.id.update_topic_buttton).performClick();
        AppTestSupport.idle();
        assertEquals(View.GONE, topics.findViewById(R.id.update_topics_card).getVisibility());
        assertEquals(2, positions("Roofing").size());
        assertEquals(2, payments("Roofing").size());
        assertEquals(0, positions("Roof").size() + payments("Roof").size());
        assertEquals(2, bills("Roofing"));
        assertEquals("Roofing", text(row(topics, 0), R.id.header_id));

        // Deleting Walls removes its position, payment and image row. The property's totals drop
        // to Roof's sums, 700 and 350. The bank's used amount equals Roof's payments, 100 + 250 =
        // 350, even though Savings was saved with 0 used.
        row(topics, 1).findViewById(R.id.delete_topic).performClick();
        confirm();
        assertEquals(java.util.Arrays.asList("Roofing", "Garden"), shown(topics));
        assertEquals(0, positions("Walls").size() + payments("Walls").size() + bills("Walls"));
        PropertyDatabase villa = PropertyDatabase.first(PropertyDatabase.class);
        assertEquals(700.0, villa.getEstimateCost(), 0.001);
        assertEquals(350.0, villa.getUsed(), 0.001);
        assertEquals(350.0, BankDatabase.first(BankDatabase.class).getUsedAmount(), 0.001);

        // Tapping a row passes both names on to Positions and finishes Topics.
        row(topics, 0).performClick();
        Intent next = shadowOf(topics).getNextStartedActivity();
        assertEquals(Positions.class.getName(), next.getComponent().getClassName());
        assertEquals("Villa", next.getStringExtra("property_name"));
        assertEquals("Roofing", next.getStringExtra("topic_name"));
        assertTrue(topics.isFinishing());
    }

    @Test
    public void iconDeleteTwiceThenLastTopicThenAddAgain() {
        Topics topics = open();
        row(topics, 0).findViewById(R.id.delete_topic).performClick();
        confirm();
        assertEquals(java.util.Collections.singletonList("Walls"), shown(topics));
        row(topics, 0).findViewById(R.id.delete_topic).performClick();
        confirm();
        assertEquals(0, TopicDatabase.count(TopicDatabase.class));
        // Villa is the only property here, so both counts falling to zero shows that every
        // position and payment went with its topic.
        assertEquals(0, PositionDatabase.count(PositionDatabase.class) + BankForparticularPropertyDatabase.count(BankForparticularPropertyDatabase.class));
        assertEquals(View.VISIBLE, topics.findViewById(R.id.no_topics).getVisibility());

        // Adding a topic after the list was empty hides the empty-state view again.
        add(topics, "Cellar");
        assertEquals(java.util.Collections.singletonList("Cellar"), shown(topics));
        assertEquals(View.GONE, topics.findViewById(R.id.no_topics).getVisibility());
    }

    @Test
    public void renameRefusesAnotherTopicsNameAndAnEmptyName() {
        Topics topics = open();
        // Renaming Walls to Roof is refused as a name already used in this property, and Walls
        // keeps its position.
        row(topics, 1).findViewById(R.id.edit_topic).performClick();
        ((TextView) topics.findViewById(R.id.update_topic)).setText("Roof");
        topics.findViewById(R.id.update_topic_buttton).performClick();
        assertEquals(topics.getString(R.string.this_topic_is_already_added), ShadowToast.getTextOfLatestToast());
        ((TextView) topics.findViewById(R.id.update_topic)).setText("");
        topics.findViewById(R.id.update_topic_buttton).performClick();
        assertEquals(topics.getString(R.string.please_fill_all_details), ShadowToast.getTextOfLatestToast());
        assertEquals(1, positions("Walls").size());
        ((TextView) topics.findViewById(R.id.update_topic)).setText("Walls");
        topics.findViewById(R.id.update_topic_buttton).performClick();
        assertEquals(View.GONE, topics.findViewById(R.id.update_topics_card).getVisibility());
        assertEquals(1, positions("Walls").size());
    }

    @Test
    public void anotherPropertysTopicNamesCanBeAddedAndRenamedTo() {
        // These Cottage topics take names that the test then adds and renames to in Villa. That
        // only works because uniqueness is checked per property.
        new TopicDatabase("Cellar", 0.0, 0.0, "Cottage", USER, 0).save();
        new TopicDatabase("Garden", 0.0, 0.0, "Cottage", USER, 1).save();
        Topics topics = open();
        add(topics, "Cellar");
        assertEquals(java.util.Arrays.asList("Roof", "Walls", "Cellar"), shown(topics));
        row(topics, 1).findViewById(R.id.edit_topic).performClick();
        ((TextView) topics.findViewById(R.id.update_topic)).setText("Garden");
        topics.findViewById(R.id.update_topic_buttton).performClick();
        AppTestSupport.idle();
        assertEquals(java.util.Arrays.asList("Roof", "Garden", "Cellar"), shown(topics));
        // Walls' one position moved to Garden. Cottage has no positions, and the query is limited
        // to Villa anyway.
        assertEquals(1, positions("Garden").size());
    }

    @Test
    public void swipeDeletesAfterConfirmAndDragOrderIsKept() {
        new TopicDatabase("Garden", 0.0, 0.0, "Villa", USER, 2).save();
        Topics topics = open();
        RecyclerView recycler = list(topics);
        // The callback is driven directly with the screen's adapter, so onMove, onSelectedChanged
        // and onSwiped run without touch events.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) recycler.getAdapter());

        // Drag Roof below Garden; the order is saved when the drag ends.
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(0), recycler.findViewHolderForAdapterPosition(1));
        // Holders are fetched again after each move: the first move put Roof at index 1, and the
        // second takes it from 1 to 2, giving Walls, Garden, Roof.
        recycler = list(topics);
        callback.onMove(recycler, recycler.findViewHolderForAdapterPosition(1), recycler.findViewHolderForAdapterPosition(2));
        // A null holder with ACTION_STATE_IDLE is how the drag's end is signalled.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertEquals(java.util.Arrays.asList("Walls", "Garden", "Roof"), shown(open()));

        // A cancelled swipe keeps the topic; a confirmed one deletes it with its positions and payments.
        recycler = list(topics);
        // Swiping only asks for confirmation. After the negative button, Walls and its position
        // remain, and a second swipe is then confirmed.
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, positions("Walls").size());
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        confirm();
        assertEquals(0, positions("Walls").size() + payments("Walls").size() + bills("Walls"));
        assertEquals(java.util.Arrays.asList("Garden", "Roof"), shown(topics));
        assertEquals(java.util.Arrays.asList("Garden", "Roof"), shown(open()));
        // The stored positions are closed up after the deletion: Roof goes from 2 to 1, matching
        // its index.
        assertEquals(1, TopicDatabase.find(TopicDatabase.class, "topic_Name = ?", "Roof").get(0).getRecyclerPosition());
    }
}
