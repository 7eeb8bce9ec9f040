/*
 * Fills the inherited buffer with one rectangle per bar entry, or per stack segment, for bars
 * drawn sideways. The slot and value math matches BarBuffer.feedBuffer, but each rectangle is
 * passed to addBar as (bottom, right, top, left), so the value runs along the horizontal axis and
 * the slot along the vertical one. phaseX, phaseY, barSpace, groupSpace and inverted come from
 * BarBuffer and its setters, so they must be set before this is called.
 */
package app.chart.buffer;

import app.chart.data.entry.BarEntry;
import app.chart.data.set.BarDataSet;

public class HorizontalBarBuffer extends BarBuffer {


    public HorizontalBarBuffer(int size,
                               float barWidth,
                               int dataSetCount, boolean containsStacks) {
        super(size, barWidth, dataSetCount, containsStacks);
    }

    @Override
    public void feedBuffer(BarDataSet data){

        float entryCount = data.getEntryCount();
        // The float count lets phaseX reveal entries gradually: 10 entries at phaseX 0.55 give
        // 5.5, so the loop runs for j 0 to 5, six entries.
        entryCount = entryCount * phaseX;

        int k = dataSetCount - 1;
        float space = barSpace / 2f;
        float halfBarWidth = barWidth / 2f;

        for (int j = 0; j < entryCount; j++){

            BarEntry be = data.getEntryForIndex(j);
            // With xIndex 1, dataSetCount 2, barWidth 0.5 and groupSpace 0, x is 1 + 1 + 0 + 0.5 +
            // 0.25 = 2.75.
            float x = be.getXIndex() + be.getXIndex() * k + groupSpace + barWidth * be.getXIndex() + halfBarWidth;
            float a = be.getVal();
            float vals[] = be.getVals();

            if (!containsStacks || vals == null){

                // The slot is one unit wide, centred on x and narrowed by half of barSpace on each
                // side: barSpace 0.2 gives x - 0.4 to x + 0.4.
                float left = x - 0.5f + space;
                float right = x + 0.5f - space;
                float top, bottom;

                // One edge is always 0. For a = -3, the normal order gives top 0 and bottom -3,
                // while inverted gives bottom 0 and top -3.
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

                // horizontal bars: value axis and position axis are swapped
                addBar(bottom, right, top, left);
            } else {

                float posY = 0f;
                // Negative segments start at -be.getNegativeSum(), as in BarBuffer.
                float negY = -be.getNegativeSum();

                // fill the stack; each segment spans from y to yStart
                for (int m = 0; m < vals.length; m++) {

                    float value = vals[m];
                    float y, yStart;

                    // Positive segments stack upwards from 0: vals {2, 3} give [0, 2] and then [2,
                    // 5].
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
                        // top takes the larger of the segment's two ends and bottom the smaller,
                        // or the reverse when inverted.
                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    // multiply the height of the rect with the phase
                    top *= phaseY;
                    // Both edges are scaled here, since a stacked segment usually has no edge at
                    // 0.
                    bottom *= phaseY;

                    // Same argument order as the unstacked case, so stacked segments are laid out
                    // sideways too.
                    addBar(bottom, right, top, left);
                }
            }
        }

        reset();
    }
}
