package app.chart.buffer;

import app.chart.data.entry.BarEntry;
import app.chart.data.set.BarDataSet;

/**
 * Writes four floats per bar: left, top, right, bottom. A stacked entry writes one bar per value,
 * so size must cover every segment.
 */
public class BarBuffer extends AbstractBuffer<BarDataSet> {

    protected float barWidth = 0f;

    /** the width of the space between the bars, for grouped bars */
    protected float barSpace = 0f;

    protected int groupSpace = 0;

    protected int dataSetCount = 1;

    protected boolean containsStacks = false;

    protected boolean inverted = false;

    public BarBuffer(int size, float barWidth,
                     int dataSetCount, boolean containsStacks) {
        super(size);

        this.barWidth = barWidth;
        this.dataSetCount = dataSetCount;
        this.containsStacks = containsStacks;
    }

    /**
     * Set the space that is left out between the bars.
     *
     * @param space
     */
    public void setBarSpace(float space) {
        this.barSpace = space;
    }

    /**
     * Adds a new bar to the buffer.
     */
    protected void addBar(float left, float top, float right, float bottom) {

        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    public void setGroupSpace(int groupSpace) {
           this.groupSpace = groupSpace;
    }

    public void feedBuffer(BarDataSet data){

        float entryCount = data.getEntryCount();
        // phaseX limits the entries drawn. With 10 entries and phaseX 0.55 the bound is 5.5, so j
        // runs 0 to 5 and draws six bars.
        entryCount = entryCount * phaseX;

        int k = dataSetCount - 1;
        float space = barSpace / 2f;
        float halfBarWidth = barWidth / 2f;

        for (int j = 0; j < entryCount; j++){

            BarEntry be = data.getEntryForIndex(j);
            // With be.getXIndex() 2, dataSetCount 3, barWidth 0.2 and groupSpace 0, x is 2 + 4 + 0.4 + 0.1
            // = 6.5.
            float x = be.getXIndex() + be.getXIndex() * k + groupSpace + barWidth * be.getXIndex() + halfBarWidth;
            float a = be.getVal();
            float vals[] = be.getVals();

            if (!containsStacks || vals == null){

                // A bar is one unit wide less barSpace, so barSpace 0.2 leaves 0.8.
                float left = x - 0.5f + space;
                float right = x + 0.5f - space;
                float top, bottom;

                // The bar always spans between a and 0. inverted only swaps which edge is top.
                if (inverted) {
                    bottom = a >= 0.0f ? a : 0.0f;
                    top = a <= 0.0f ? a : 0.0f;
                } else {
                    top = a >= 0.0f ? a : 0.0f;
                    bottom = a <= 0.0f ? a : 0.0f;
                }

                // multiply the height of the rect with the phase
                if (top != 0)
                    top *= phaseY;
                else
                    bottom *= phaseY;

                addBar(left, top, right, bottom);
            } else {

                // Positive values stack up from 0. Negative ones start at -be.getNegativeSum() and rise by each
                // magnitude: be.getNegativeSum() 5 with {-2, -3} gives [-5, -3], then [-3, 0].
                float posY = 0f;
                float negY = -be.getNegativeSum();

                // fill the stack; each segment spans from y to yStart
                for (int m = 0; m < vals.length; m++) {

                    float value = vals[m];
                    float y, yStart;

                    if (value >= 0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);
                    }

                    float left = x - 0.5f + space;
                    float right = x + 0.5f - space;
                    float top, bottom;

                    if (inverted) {
                        bottom = y >= yStart ? y : yStart;
                        top = y <= yStart ? y : yStart;
                    } else {
                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    // multiply the height of the rect with the phase
                    top *= phaseY;
                    bottom *= phaseY;

                    // Segments need not touch zero, so both edges scale with phaseY, unlike the
                    // plain bar.
                    addBar(left, top, right, bottom);
                }
            }
        }

        reset();
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
