/*
 * Builds a time-range picker from three parts: a row of start, duration and end labels, a strip of
 * thumbnails, and a seek bar laid over the strip with start, end and track thumbs. Times are in
 * milliseconds. Each setter stores a value and calls updateLayout, which turns times into thumb
 * progress. The two listeners do the reverse: they turn thumb drags and strip scrolls back into
 * times rounded to 100 ms, refresh the labels and notify the OnRangeSeekBarListener. A duration up
 * to scrollableTime fits the bar; a longer one switches to scroll mode, where the bar spans a
 * scrollableTime window shifted by the strip's scroll offset.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fusionnextinc.fnediting.utils.TimeFormatter;

import java.util.ArrayList;

public class HorizontalRangeSeekBar extends LinearLayout {

    private Context context;
    private LinearLayout timeRow;
    private TextView startLabel;
    private TextView endLabel;
    private TextView durationLabel;
    private RelativeLayout listContainer;
    private TimelineListView timelineList;
    private ThumbSeekBar thumbSeekBar;

    /**
     * Number of thumbnail cells across the whole duration, ceil(duration / stepTime); multiplied
     * by pixelScale it gives the strip's full width in pixels, the denominator of every
     * pixel-to-time conversion below.
     */
    private int totalCount;

    private OnRangeSeekBarListener listener;
    private OnThumbSeekListener thumbListener = new OnThumbSeekListener() {
        @Override
        public void onStartThumbChanged(ThumbSeekBar pThumbSeekBar, int pStartThumbProgress, int pEndThumbProgress) {
            // Scales progress to a pixel inside the visible strip span (endX - startX), adds the
            // strip's scroll offset startX, and divides by the full strip width to get a fraction
            // of duration; e.g. a span of 1000, progress at half of max, startX 0, a full width of
            // 2000 and a duration of 40000 give 10000.
            startTime = (timelineList.getEndX() - timelineList.getStartX()) * ((float) pStartThumbProgress / thumbSeekBar.getMax()) / (pixelScale * totalCount) * duration + (timelineList.getStartX() / (pixelScale * totalCount) * duration);
            // Rounds to the nearest 100 ms: 12345 becomes 123.45, rounds to 123, then 12300.0.
            startTime = Math.round(startTime * 10 / 1000) * 100.0F;

            // Without scrolling the bar covers the whole duration, so the ends snap to 0 and
            // duration, and a range at or past a progress limit is rebuilt as endTime minus the
            // millisecond limit, so the length is exact despite progress rounding.
            if (!scrollMode) {
                if (pStartThumbProgress <= 0) {
                    startTime = 0;
                } else if (pStartThumbProgress >= pThumbSeekBar.getMax()) {
                    startTime = duration;
                } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                    startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                    startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                }
            } else {
                // In scroll mode the window edges depend on where the strip sits: at its end the
                // window starts at duration - scrollableTime.
                if (!timelineList.isAtStart()) {
                    if (timelineList.isAtEnd()) {
                        if (pStartThumbProgress <= 0) {
                            startTime = duration - scrollableTime;
                        } else if (pStartThumbProgress >= pThumbSeekBar.getMax()) {
                            startTime = duration;
                        } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                            startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                        } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                            startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                        }
                    } else {
                        // Mid-strip, the left edge is startX converted to time and the right edge
                        // adds scrollableTime to it; a thumb pinned at max takes that right edge.
                        if (pStartThumbProgress <= 0) {
                            startTime = (timelineList.getStartX() / (pixelScale * totalCount) * duration);
                        } else if (pStartThumbProgress < pThumbSeekBar.getMax()) {
                            if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                                startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                            } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                                startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                            }
                        } else {
                            startTime = (timelineList.getStartX() / (pixelScale * totalCount) * duration) + scrollableTime;
                        }
                    }
                } else {
                    // At the strip's start the window runs from 0 to scrollableTime.
                    if (pStartThumbProgress <= 0) {
                        startTime = 0;
                    } else if (pStartThumbProgress >= pThumbSeekBar.getMax()) {
                        startTime = scrollableTime;
                    } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                        startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                    } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                        startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                    }
                }
            }

            // Kept so that a later strip scroll can move the range without changing its length.
            rangeLength = endTime - startTime;

            // Labels show seconds to one decimal; the end label stays as it is because only the
            // start moved.
            startLabel.setText(TimeFormatter.format(roundToTenth(startTime)));
            durationLabel.setText(TimeFormatter.format(roundToTenth(endTime - startTime)));

            if (listener != null) {
                listener.onStartTimeChanged(HorizontalRangeSeekBar.this, startTime);
            }
        }

        @Override
        public void onEndThumbChanged(ThumbSeekBar pThumbSeekBar, int pStartThumbProgress, int pEndThumbProgress) {
            // Same pixel-to-time mapping as for the start thumb, using the end thumb's progress.
            endTime = (timelineList.getEndX() - timelineList.getStartX()) * ((float) pEndThumbProgress / thumbSeekBar.getMax()) / (pixelScale * totalCount) * duration + (timelineList.getStartX() / (pixelScale * totalCount) * duration);
            endTime = Math.round(endTime * 10 / 1000) * 100.0F;

            // Mirrors the start-thumb rules, deriving the end from startTime plus the limit when
            // the thumbs are too close or too far apart.
            if (!scrollMode) {
                if (pEndThumbProgress <= 0) {
                    endTime = 0;
                } else if (pEndThumbProgress >= pThumbSeekBar.getMax()) {
                    endTime = duration;
                } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                    endTime = Math.round((startTime + minTimeLimit) * 10 / 1000) * 100.0F;
                } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                    endTime = Math.round((startTime + maxTimeLimit) * 10 / 1000) * 100.0F;
                }
            } else {
                // Window edges match the start-thumb case: duration - scrollableTime at the
                // strip's end, the startX offset in the middle, and 0 to scrollableTime at its
                // start.
                if (!timelineList.isAtStart()) {
                    if (timelineList.isAtEnd()) {
                        if (pEndThumbProgress <= 0) {
                            endTime = duration - scrollableTime;
                        } else if (pEndThumbProgress >= pThumbSeekBar.getMax()) {
                            endTime = duration;
                        } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                            endTime = Math.round((startTime + minTimeLimit) * 10 / 1000) * 100.0F;
                        } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                            endTime = Math.round((startTime + maxTimeLimit) * 10 / 1000) * 100.0F;
                        }
                    } else {
                        if (pEndThumbProgress <= 0) {
                            endTime = (timelineList.getStartX() / (pixelScale * totalCount) * duration);
                        } else if (pEndThumbProgress < pThumbSeekBar.getMax()) {
                            if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                                endTime = Math.round((startTime + minTimeLimit) * 10 / 1000) * 100.0F;
                            } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                                endTime = Math.round((startTime + maxTimeLimit) * 10 / 1000) * 100.0F;
                            }
                        } else {
                            endTime = (timelineList.getStartX() / (pixelScale * totalCount) * duration) + scrollableTime;
                        }
                    }
                } else {
                    if (pEndThumbProgress <= 0) {
                        endTime = 0;
                    } else if (pEndThumbProgress >= pThumbSeekBar.getMax()) {
                        endTime = scrollableTime;
                    } else if (pEndThumbProgress - pStartThumbProgress <= pThumbSeekBar.getMinLimit()) {
                        endTime = Math.round((startTime + minTimeLimit) * 10 / 1000) * 100.0F;
                    } else if (pEndThumbProgress - pStartThumbProgress >= pThumbSeekBar.getMaxLimit()) {
                        endTime = Math.round((startTime + maxTimeLimit) * 10 / 1000) * 100.0F;
                    }
                }
            }

            // Recorded again because the end moved; a following scroll keeps this length.
            rangeLength = endTime - startTime;

            endLabel.setText(TimeFormatter.format(roundToTenth(endTime)));
            durationLabel.setText(TimeFormatter.format(roundToTenth(endTime - startTime)));

            if (listener != null) {
                listener.onEndTimeChanged(HorizontalRangeSeekBar.this, endTime);
            }
        }
    };
    /**
     * Strip scrolling under the thumbs shifts the selected range; it has effect only in scroll
     * mode, since otherwise the whole duration is already shown.
     */
    private OnListViewScrollListener listViewListener = new OnListViewScrollListener() {
        @Override
        public void onScrolled(TimelineListView listView, int pXPosition, int pDraggingStatus) {
            if (scrollMode) {
                // Stored so updateLayout can place the thumbs relative to the scroll and onLayout
                // can restore it.
                xPosition = pXPosition;

                startTime = (listView.getEndX() - listView.getStartX()) * ((float) thumbSeekBar.getStartThumbProgress() / thumbSeekBar.getMax()) / (pixelScale * totalCount) * duration;
                endTime = (listView.getEndX() - listView.getStartX()) * ((float) thumbSeekBar.getEndThumbProgress() / thumbSeekBar.getMax()) / (pixelScale * totalCount) * duration;
                // Time at the strip's visible left edge, added to both thumb times.
                float offsetTime = (listView.getStartX() / (pixelScale * totalCount) * duration);
                startTime = startTime + offsetTime;
                endTime = endTime + offsetTime;
                startTime = Math.round(startTime * 10 / 1000) * 100.0F;
                endTime = Math.round(endTime * 10 / 1000) * 100.0F;

                if (!listView.isAtStart()) {
                    // At the strip's end, the end is clamped first and the start is then derived
                    // as endTime - rangeLength, so the range keeps its length.
                    if (listView.isAtEnd()) {
                        if (thumbSeekBar.getEndThumbProgress() <= 0) {
                            endTime = (float) duration - scrollableTime;
                        } else if (thumbSeekBar.getEndThumbProgress() >= thumbSeekBar.getMax()) {
                            endTime = (float) duration;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                            endTime = Math.round((startTime + minTimeLimit) * 10 / 1000) * 100.0F;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                            endTime = Math.round((startTime + maxTimeLimit) * 10 / 1000) * 100.0F;
                        }
                        startTime = Math.round((endTime - rangeLength) * 10 / 1000) * 100.0F;
                    } else {
                        // Mid-strip, the start is clamped to the window and the end follows at
                        // startTime + rangeLength.
                        if(thumbSeekBar.getStartThumbProgress() <= 0) {
                            startTime = offsetTime;
                        } else if(thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
                            startTime = offsetTime + scrollableTime;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                            startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                        } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                            startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                        }
                        endTime = Math.round((startTime + rangeLength) * 10 / 1000) * 100.0F;
                    }
                } else {
                    // At the strip's start the window begins at 0; the end again follows the start
                    // by rangeLength.
                    if (thumbSeekBar.getStartThumbProgress() <= 0) {
                        startTime = 0;
                    } else if (thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMax()) {
                        startTime = scrollableTime;
                    } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() <= thumbSeekBar.getMinLimit()) {
                        startTime = Math.round((endTime - minTimeLimit) * 10 / 1000) * 100.0F;
                    } else if (thumbSeekBar.getEndThumbProgress() - thumbSeekBar.getStartThumbProgress() >= thumbSeekBar.getMaxLimit()) {
                        startTime = Math.round((endTime - maxTimeLimit) * 10 / 1000) * 100.0F;
                    }
                    endTime = Math.round((startTime + rangeLength) * 10 / 1000) * 100.0F;
                }

                startLabel.setText(TimeFormatter.format(roundToTenth(startTime)));
                durationLabel.setText(TimeFormatter.format(roundToTenth(endTime - startTime)));
                endLabel.setText(TimeFormatter.format(roundToTenth(endTime)));

                if (listener != null) {
                    // Reports the scroll position together with both times, so the caller can
                    // restore the same view later through setXPosition.
                    listener.onRangeScrolled(HorizontalRangeSeekBar.this, xPosition, startTime, endTime);
                }
            }
        }
    };
    private ThumbAdapter thumbAdapter;
    private ArrayList<ThumbItem> thumbs;

    private float duration;
    /**
     * Length in ms of the window the bar covers in scroll mode; a duration above it turns scroll
     * mode on.
     */
    private float scrollableTime = 60000;
    /**
     * Shortest and longest allowed range in ms, converted into progress limits on the seek bar.
     */
    private float minTimeLimit = 5000;
    private float maxTimeLimit = 30000;
    private float startTime;
    private float endTime;
    /**
     * Position of the track thumb in ms; shown in the start label while trackVisible is set.
     */
    private float trackTime;
    /**
     * Last range length, used by the scroll listener to move the range as one block.
     */
    private float rangeLength;
    private int xPosition;
    /**
     * Shows the track thumb and makes the start label show trackTime instead of startTime.
     */
    private boolean trackVisible;

    /**
     * Set on the first onLayout; until then setDuration loads no thumb items.
     */
    private boolean laidOut;
    private boolean scrollMode;

    /**
     * Time in ms per thumbnail cell: duration / 10 without scrolling, scrollableTime / 10 with it.
     */
    private float stepTime;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixel width of one cell, a tenth of the measured width, since ten cells are always visible.
     */
    private float pixelScale;
    /**
     * Asks the next onLayout to scroll the strip to xPosition once the new cell count has been
     * laid out.
     */
    private boolean pendingScroll;

    /**
     * Every constructor builds the same tree; thumbs must exist before initViews because the
     * adapter is built around that list.
     */
    public HorizontalRangeSeekBar(Context context) {
        super(context);

        this.context = context;
        thumbs = new ArrayList<>();

        this.setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    public HorizontalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        thumbs = new ArrayList<>();

        this.setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    public HorizontalRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        thumbs = new ArrayList<>();

        this.setOrientation(LinearLayout.VERTICAL);
        initViews();
    }

    /**
     * Convert milliseconds to seconds and round to one decimal place. Used to round off before
     * displaying.
     */
    private float roundToTenth(float time) {
        // Example: 12345 ms becomes 123.45, rounds to 123, then 12.3 seconds.
        return (float) Math.round(time * 10 / 1000) / 10;
    }

    /**
     * Builds a horizontal row of three equal-weight labels, then a RelativeLayout holding the
     * strip and the seek bar.
     */
    private void initViews() {
        timeRow = new LinearLayout(context);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams timeRowParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeRow.setLayoutParams(timeRowParams);

        startLabel = new TextView(context);
        endLabel = new TextView(context);
        durationLabel = new TextView(context);

        LinearLayout.LayoutParams startLabelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        startLabelParams.weight = 1.0f;
        startLabelParams.gravity = Gravity.START;
        startLabel.setLayoutParams(startLabelParams);
        startLabel.setGravity(Gravity.START);

        LinearLayout.LayoutParams durationLabelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        durationLabelParams.weight = 1.0f;
        durationLabelParams.gravity = Gravity.CENTER;
        durationLabel.setLayoutParams(durationLabelParams);
        durationLabel.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams endLabelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endLabelParams.weight = 1.0f;
        endLabelParams.gravity = Gravity.END;
        endLabel.setLayoutParams(endLabelParams);
        endLabel.setGravity(Gravity.END);

        timeRow.addView(startLabel);
        timeRow.addView(durationLabel);
        timeRow.addView(endLabel);

        listContainer = new RelativeLayout(context);

        thumbSeekBar = new ThumbSeekBar(context);
        thumbSeekBar.setOnHorizontalRangeSeekBarThumbListener(thumbListener);

        timelineList = new TimelineListView(context);

        // The adapter shares the thumbs list, so clearing or adding to it and then notifying
        // refreshes the strip.
        thumbAdapter = new ThumbAdapter(context, thumbs);
        timelineList.setAdapter(thumbAdapter);

        timelineList.setOnHorizontalRangeSeekBarListViewListener(listViewListener);

        listContainer.addView(timelineList);
        // Added after the strip, so the seek bar is drawn on top of the thumbnails.
        listContainer.addView(thumbSeekBar);

        addView(timeRow);
        addView(listContainer);
    }

    private void updateLayout() {
        // Holds the maximum length by pulling the end back; e.g. start 10000, end 50000 and a
        // 30000 limit give an end of 40000.
        if (endTime - startTime > maxTimeLimit) {
            endTime = startTime + maxTimeLimit;
        }

        rangeLength = endTime - startTime;

        // Chooses the mode; e.g. 45000 ms gives ten cells of 4500 ms, while 150000 ms gives cells
        // of 6000 ms and 25 of them.
        if (duration <= scrollableTime) {
            scrollMode = false;

            stepTime = (float) duration / 10;
            pixelScale = (float) viewWidth / 10;

            totalCount = (int) Math.ceil((float) duration / stepTime);

            // Progress is time as a fraction of duration; with a max of 1000, a start of 10000 in
            // a 40000 duration gives 250.
            int startTimeProgress = Math.round((float) startTime / duration * thumbSeekBar.getMax());
            int endTimeProgress = Math.round((float) endTime / duration * thumbSeekBar.getMax());
            int trackTimeProgress = Math.round((float) trackTime / duration * thumbSeekBar.getMax());

            timelineList.setVisibleCount(10);
            timelineList.setTotalCount(totalCount);
            pendingScroll = true;

            thumbSeekBar.setStartThumbProgress(startTimeProgress);
            thumbSeekBar.setEndThumbProgress(endTimeProgress);
            thumbSeekBar.setTrackThumbProgress(trackTimeProgress);
            thumbSeekBar.setTrackThumbVisible(trackVisible);
            // The limits are converted to progress units the same way, e.g. 5000 of 40000 with a
            // max of 1000 gives 125.
            thumbSeekBar.setMinLimit(Math.round((float) minTimeLimit / duration * thumbSeekBar.getMax()));
            thumbSeekBar.setMaxLimit(Math.round((float) maxTimeLimit / duration * thumbSeekBar.getMax()));

            // While the track thumb shows, the start label reports trackTime.
            startLabel.setText(TimeFormatter.format(roundToTenth(trackVisible ? trackTime : startTime)));
        } else {
            scrollMode = true;

            stepTime = (float) scrollableTime / 10;
            pixelScale = (float) viewWidth / 10;

            totalCount = (int) Math.ceil((float) duration / stepTime);

            // Subtracts the time at the scroll offset and divides by the window length; e.g. a
            // start of 70000 with the window beginning at 60000, scrollableTime 60000 and a max of
            // 1200 gives 200.
            int startTimeProgress = Math.round(((startTime - (float) xPosition / (pixelScale * totalCount) * duration) / scrollableTime) * thumbSeekBar.getMax());
            int endTimeProgress = Math.round(((endTime - (float) xPosition / (pixelScale * totalCount) * duration) / scrollableTime) * thumbSeekBar.getMax());
            int trackTimeProgress = Math.round(((trackTime - (float) xPosition / (pixelScale * totalCount) * duration) / scrollableTime) * thumbSeekBar.getMax());

            timelineList.setVisibleCount(10);
            timelineList.setTotalCount(totalCount);
            pendingScroll = true;

            thumbSeekBar.setStartThumbProgress(startTimeProgress);
            thumbSeekBar.setEndThumbProgress(endTimeProgress);
            thumbSeekBar.setTrackThumbProgress(trackTimeProgress);
            thumbSeekBar.setTrackThumbVisible(trackVisible);
            // Limits relative to the window length; e.g. 5000 of 60000 with a max of 1200 gives
            // 100.
            thumbSeekBar.setMinLimit(Math.round((float) minTimeLimit * thumbSeekBar.getMax() / (float) scrollableTime));
            thumbSeekBar.setMaxLimit(Math.round((float) maxTimeLimit * thumbSeekBar.getMax() / (float) scrollableTime));

            startLabel.setText(TimeFormatter.format(roundToTenth(trackVisible ? trackTime : startTime)));
        }

        // Labels are refreshed here for both modes after the thumbs are placed.
        durationLabel.setText(TimeFormatter.format(roundToTenth(endTime - startTime)));
        endLabel.setText(TimeFormatter.format(roundToTenth(endTime)));
    }

    public float getDuration() {
        return duration;
    }

    public float getEndTime() {
        return endTime;
    }

    public float getMaxTimeLimit() {
        return maxTimeLimit;
    }

    public float getMinTimeLimit() {
        return minTimeLimit;
    }

    public float getScrollableTime() {
        return scrollableTime;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public int getXPosition() {
        return xPosition;
    }

    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

        // Set before the replay so that setDuration below actually loads thumb items.
        laidOut = true;

        if (pChanged) {
            // setDuration runs first so the cell count and pixelScale use the new width before the
            // limits, times and scroll position are applied.
            setDuration(duration);
            setMinTimeLimit(minTimeLimit);
            setMaxTimeLimit(maxTimeLimit);
            setStartTime(startTime);
            setEndTime(endTime);
            setXPosition(xPosition);
        }

        // The scroll waits until after layout so the strip already has the cell count set in
        // updateLayout.
        if (pendingScroll) {
            timelineList.scrollToX(xPosition);
            pendingScroll = false;
        }
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

        viewWidth = MeasureSpec.getSize(pWidthMeasureSpec);
        viewHeight = MeasureSpec.getSize(pHeightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    /**
     * Stores the duration, recomputes the cells, and after layout refills the thumbnail list.
     */
    public void setDuration(float pDuration) {
        duration = pDuration;

        updateLayout();

        // Before the first layout the list is only notified; no items are created.
        if (laidOut) {
            thumbs.clear();

            // The listener is asked for totalCount thumbnails spaced stepTime ms apart, rounded to
            // whole ms.
            if (listener != null) {
                listener.onLoadThumbs(this, totalCount, Math.round(stepTime));
            } else {
                // With no listener, placeholder items get a null first argument and a label of
                // their start second, e.g. cell 3 with a step of 6000 ms gets "18".
                for (int i = 0; i < totalCount; i++) {
                    ThumbItem item = new ThumbItem(null, String.valueOf(Math.round((float) i * stepTime / 1000)));
                    thumbs.add(item);
                }
            }
        }

        thumbAdapter.notifyDataSetChanged();
    }

    public void setEndTime(float pEndTime) {
        endTime = pEndTime;
        updateLayout();
    }

    public void setMaxTimeLimit(float pMaxTimeLimit) {
        maxTimeLimit = pMaxTimeLimit;
        updateLayout();
    }

    public void setMinTimeLimit(float pMinTimeLimit) {
        minTimeLimit = pMinTimeLimit;
        updateLayout();
    }

    public void setOnHorizontalRangeSeekBarListener(OnRangeSeekBarListener pListener) {
        listener = pListener;
    }

    /**
     * Appends one item to the end of the list that setDuration clears, then refreshes the strip.
     */
    public void setSourceThumb(ThumbItem pThumbItem) {
        thumbs.add(pThumbItem);
        thumbAdapter.notifyDataSetChanged();
    }

    public void setStartTime(float pStartTime) {
        startTime = pStartTime;
        updateLayout();
    }

    /**
     * Toggles the track thumb and which time the start label shows.
     */
    public void setStatus(boolean pStatus) {
        trackVisible = pStatus;
        updateLayout();
    }

    public void setTrackTime(float pTrackTime) {
        trackTime = pTrackTime;
        updateLayout();
    }

    /**
     * Sets the scroll offset in pixels used to place the thumbs; the strip itself scrolls to it on
     * the next layout.
     */
    public void setXPosition(int pXPosition) {
        xPosition = pXPosition;
        updateLayout();
    }
}
