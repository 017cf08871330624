// Stand-in for MPAndroidChart's CombinedChart (com.github.mikephil.charting, not served by any registry): a View drawing bars as rectangles and line points as circles, scaled from its data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public class CombinedChart extends View {

    public enum DrawOrder { BAR, BUBBLE, LINE, CANDLE, SCATTER }

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData data;
    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.BUBBLE, DrawOrder.LINE, DrawOrder.CANDLE, DrawOrder.SCATTER};
    /**
     * These three flags are only stored, and onDraw never reads them. The library uses them to
     * draw the grid background, bar shadows and full-bar highlights.
     */
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean highlightFullBarEnabled;
    // Mapping of chart values to pixels, set at the start of onDraw.
    private float left, bottom, xMin, yMin, scaleX, scaleY;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    /** As in the library, this does not redraw: callers invalidate afterwards. */
    public void setData(CombinedData data) {
        this.data = data;
    }

    public CombinedData getData() {
        return data;
    }

    /** The chart drawn into a new bitmap of the view's size (800 x 500 while the view is not laid out). */
    public Bitmap getChartBitmap() {
        int width = getWidth() > 0 ? getWidth() : 800;
        int height = getHeight() > 0 ? getHeight() : 500;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth() > 0 ? getWidth() : canvas.getWidth();
        float height = getHeight() > 0 ? getHeight() : canvas.getHeight();
        BarData barData = data.getBarData();
        float halfBar = barData != null ? barData.getBarWidth() / 2f : 0f;
        // Here a custom x minimum or maximum can only widen the range, because the data bounds
        // still count. The library uses a custom bound exactly.
        xMin = Math.min(xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : Float.MAX_VALUE, data.getXMin() - halfBar);
        float xMax = Math.max(xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : -Float.MAX_VALUE, data.getXMax() + halfBar);
        // The y range ignores both YAxis objects and their custom bounds, which the library
        // applies. No axis labels or grid lines are drawn.
        yMin = Math.min(0f, data.getYMin());
        float yMax = Math.max(yMin + 1f, data.getYMax() * 1.1f);
        float margin = 16 * density;
        left = margin;
        bottom = height - 2 * margin;
        scaleX = (width - 2 * margin) / Math.max(xMax - xMin, 1e-6f);
        scaleY = (bottom - margin) / (yMax - yMin);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, py(0), width - margin, py(0), paint);

        // Only BAR and LINE data are drawn. The library also draws bubble, candle and scatter data
        // in this order.
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.BAR && barData != null) {
                for (BarDataSet set : barData.getDataSets()) {
                    for (BarEntry e : set.getValues()) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getColor());
                        canvas.drawRect(px(e.getX() - halfBar), py(Math.max(e.getY(), 0)), px(e.getX() + halfBar), py(Math.min(e.getY(), 0)), paint);
                        drawValue(canvas, set, e, density);
                    }
                }
            } else if (order == DrawOrder.LINE && data.getLineData() != null) {
                for (LineDataSet set : data.getLineData().getDataSets()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(set.getColor());
                    paint.setStrokeWidth(set.getLineWidth() * density);
                    for (int i = 1; i < set.getEntryCount(); i++) {
                        Entry a = set.getValues().get(i - 1);
                        Entry b = set.getValues().get(i);
                        canvas.drawLine(px(a.getX()), py(a.getY()), px(b.getX()), py(b.getY()), paint);
                    }
                    for (Entry e : set.getValues()) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(set.getCircleColor());
                        canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleRadius() * density, paint);
                        drawValue(canvas, set, e, density);
                    }
                }
            }
        }
        drawLegend(canvas, width, height, density);
    }

    private void drawValue(Canvas canvas, DataSet<?> set, Entry e, float density) {
        if (!set.isDrawValuesEnabled()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(set.getValueTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(Math.round(e.getY())), px(e.getX()), py(e.getY()) - 4 * density, paint);
    }

    /** One row under the chart: a colour box and the label of each data set. */
    private void drawLegend(Canvas canvas, float width, float height, float density) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        float box = 8 * density;
        float gap = 6 * density;
        float total = 0;
        for (DataSet<?> set : data.getDataSets()) total += box + gap + paint.measureText(String.valueOf(set.getLabel())) + 2 * gap;
        // RIGHT alignment is drawn as LEFT, and vertical alignment, orientation and word wrap are
        // ignored. The library applies all of them.
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER ? (width - total) / 2 : left;
        float y = height - 8 * density;
        for (DataSet<?> set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - box, x + box, y, paint);
            x += box + gap;
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(set.getLabel()), x, y, paint);
            x += paint.measureText(String.valueOf(set.getLabel())) + 2 * gap;
        }
    }

    private float px(float x) {
        return left + (x - xMin) * scaleX;
    }

    private float py(float y) {
        return bottom - (y - yMin) * scaleY;
    }
}
