/*
 * Seeds banks, a property, a topic, positions and payments as the app stores them, opens the graph
 * from the dashboard's menu and checks the CombinedChart it draws. The chart holds one line, the
 * cost needs, and two bars, the banks' total money and the paid sum. Per position, a need is the
 * larger of its estimate and what was paid on it, and values lose their decimals. A second test
 * builds the graph with no rows and expects zeros throughout.
 */
package com.jallemex.constructioncostmanager;

import android.content.Intent;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.jallemex.constructioncostmanager.Activity.DashBoard;
import com.jallemex.constructioncostmanager.Activity.Graph;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the graph of the cost needs against the banks' money and the paid sums. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    /**
     * Owner email that every seeded row carries.
     */
    private static final String USER = AppTestSupport.EMAIL;

    @Before
    public void setUp() {
        // Resets state and signs in before each test, so the dashboard path runs as a signed-in
        // user.
        AppTestSupport.reset();
        AppTestSupport.signIn();
    }

    /** Rows as the app's screens store them: two banks, one property, two positions, three payments. */
    static void seedCosts() {
        // Bank totals are 50000 + 120000.5 = 170000.5; the bar shows 170000 once decimals are
        // dropped.
        new BankDatabase("Savings", 50000.0, 0.0, USER).save();
        new BankDatabase("Loan", 120000.5, 0.0, USER).save();
        new PropertyDatabase("Villa Nord", "Hill Road 3", 250000.0, 20000.0, USER).save();
        new TopicDatabase("Roof", 40000.0, 20000.0, "Villa Nord", USER, 0).save();
        // Tiles has an estimate of 30000.75 and only 5000 paid, so its estimate counts for the
        // needs.
        new PositionDatabase("Villa Nord", "Roof", "Tiles", USER, 30000.75, "", 0d, "", 0).save();
        // paid above its estimate: the paid sum counts for the cost needs
        new PositionDatabase("Villa Nord", "Roof", "Gutter", USER, 8000.0, "", 0d, "gutter note", 1).save();
        // Paid sums: Tiles 5000, Gutter 3000 + 9000 = 12000, 17000 in total.
        pay("Savings", 5000.0, "Tiles", "2024-03-01", "first rate");
        pay("Loan", 3000.0, "Gutter", "2024-03-02", "");
        pay("Loan", 9000.0, "Gutter", "2024-04-02", "rest");
    }

    static void pay(String bank, double amount, String position, String date, String note) {
        // The amount goes in both amount arguments; every payment uses bill id "0" and the same
        // property and topic.
        new BankForparticularPropertyDatabase(bank, amount, amount, USER, date, "Villa Nord", "Roof", position, note, "0").save();
    }

    @Test
    public void dashboardMenuOpensGraphOfNeedsMoneyAndPaid() {
        seedCosts();
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // The menu is used only after the blocking overlay hides.
        assertTrue(AppTestSupport.idleUntil(() -> !dashBoard.findViewById(R.id.dont_allow_to_click).isShown()));

        // The graph menu item must start the Graph activity, which is then built from that intent.
        shadowOf(dashBoard).clickMenuItem(R.id.graph);
        Intent next = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(Graph.class.getName(), next.getComponent().getClassName());

        Graph graph = Robolectric.buildActivity(Graph.class, next).setup().get();
        CombinedChart chart = graph.findViewById(R.id.graph);
        CombinedData data = chart.getData();

        // needs: max(30000.75, 5000) + max(8000, 12000), decimals dropped
        LineDataSet needs = data.getLineData().getDataSets().get(0);
        assertEquals("Cost needs", needs.getLabel());
        // Every point on the line equals 42000: max(30000.75, 5000) + max(8000, 12000) = 42000.75,
        // with the decimals dropped.
        for (Entry e : needs.getValues()) assertEquals(42000f, e.getY(), 0f);

        List<BarDataSet> bars = data.getBarData().getDataSets();
        assertEquals("Total money", bars.get(0).getLabel());
        assertEquals(170000f, bars.get(0).getValues().get(0).getY(), 0f);
        assertEquals("Paid", bars.get(1).getLabel());
        assertEquals(17000f, bars.get(1).getValues().get(0).getY(), 0f);
        // the two bars stand side by side in the first x unit, which the axis shows in full
        assertEquals(0.275f, bars.get(0).getValues().get(0).getX(), 1e-4f);
        assertEquals(0.725f, bars.get(1).getValues().get(0).getX(), 1e-4f);
        assertEquals(1f, chart.getXAxis().getAxisMaximum(), 0f);

        // Navigating up must finish the graph screen.
        graph.onSupportNavigateUp();
        assertTrue(graph.isFinishing());
    }

    @Test
    public void emptyTablesGiveZeroNeedsAndBars() {
        // No rows are seeded, and the graph is built without the dashboard's intent.
        Graph graph = Robolectric.buildActivity(Graph.class).setup().get();
        CombinedData data = ((CombinedChart) graph.findViewById(R.id.graph)).getData();

        // The needs line has at least two points, and the second one is 0.
        assertEquals(0f, data.getLineData().getDataSets().get(0).getValues().get(1).getY(), 0f);
        assertEquals(0f, data.getBarData().getDataSets().get(0).getValues().get(0).getY(), 0f);
        assertEquals(0f, data.getBarData().getDataSets().get(1).getValues().get(0).getY(), 0f);
    }
}
