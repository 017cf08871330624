/*
 * Shows a combined bar-and-line chart on a screen with a toolbar whose back arrow closes the
 * screen. onCreate inflates the layout and keeps the toolbar and chart in fields, then sets up the
 * toolbar before drawing the chart. addGraph styles the chart, its legend and its three axes, then
 * takes one line data set and one bar data set from Constant. It sets the x axis maximum from the
 * combined data and hands the data to the chart.
 */
package com.jallemex.constructioncostmanager.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.jallemex.constructioncostmanager.R;
import com.jallemex.constructioncostmanager.utils.Constant;
import com.jallemex.constructioncostmanager.utils.Log;

/**
 * Shows the cost needs against the banks' total money and the paid amount, drawn as PdfFolder
 * draws the chart of its reports.
 */
public class Graph extends AppCompatActivity {

    private static final String LOG_TAG = "ccm";

    Toolbar toolbar;
    CombinedChart graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields must be filled before addBackButton and addGraph run, since each of them
        // reads one of these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        toolbar = findViewById(R.id.toolbar);
        graph = findViewById(R.id.graph);
        addBackButton();
        addGraph();
    }

    private void addGraph() {
        Log.i(LOG_TAG, "Graph-->addGraph--> draw graph");
        graph.getDescription().setEnabled(false);
        graph.setBackgroundColor(Color.WHITE);
        graph.setDrawGridBackground(false);
        graph.setDrawBarShadow(false);
        // With this off, a tap on a stacked bar highlights only the tapped segment and not the
        // whole bar.
        graph.setHighlightFullBarEnabled(false);

        // draw bars behind lines
        graph.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        Legend l = graph.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // Both y axes start at 0, so bars and lines share one baseline; values below zero fall
        // outside the drawn range.
        YAxis leftAxis = graph.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0);

        YAxis rightAxis = graph.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0);

        XAxis xAxis = graph.getXAxis();
        // BOTH_SIDED puts the x labels above and below the plot.
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setAxisMinimum(0);

        CombinedData data = new CombinedData();
        // CombinedData holds one data object per chart type, so the line data and the bar data are
        // stored side by side.
        data.setData(Constant.generateGraphLineData(this));
        data.setData(Constant.generateGraphBarData(this));
        // Set after both data sets so the last bar and line point are not clipped.
        xAxis.setAxisMaximum(data.getXMax() + 0f);

        graph.setData(data);
        // invalidate makes the chart redraw with the data just set.
        graph.invalidate();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Returning true tells the action bar that the up press was handled.
        return true;
    }

    private void addBackButton() {
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorAccent));
        toolbar.setTitle(R.string.graph_title);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so the two
        // display calls must come after it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}
