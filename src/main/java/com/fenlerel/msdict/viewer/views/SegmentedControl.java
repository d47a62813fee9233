/*
 * Builds a horizontal row of equal-width text segments, one of which is current. addSegment
 * creates each segment with a state-list background and a click handler that holds the segment's
 * index. markCurrent stores that index and sets the selected state on the children, which switches
 * the background shade. setCurrentSegment does the same and then tells the listener. The first
 * segment added becomes current without a report, and a tap on the segment that is already current
 * does nothing.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equal-width segments of which one is current. Selecting a segment, by a tap or by
 * setCurrentSegment, reports its index to the listener.
 */
public class SegmentedControl extends LinearLayout {

    public interface OnSegmentSelectListener {
        void onSegmentSelected(int selected);
    }

    OnSegmentSelectListener listener;
    /**
     * -1 means no segment is current yet; addSegment relies on this to mark the first segment it
     * adds.
     */
    int currentSegment = -1;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSegmentSelectListener(OnSegmentSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Appends a segment with the given title. The first segment added is marked current without
     * reporting it.
     */
    public void addSegment(String title) {
        // The child count before the add becomes this segment's index (0 for the first, 1 for the
        // second), and the click handler keeps it.
        final int index = getChildCount();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so a segment both selected and
        // pressed shows the darker selected shade; the empty state set added last matches every
        // other case.
        background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(Color.argb(0x40, 0, 0, 0)));
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.argb(0x20, 0, 0, 0)));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));

        TextView segment = new TextView(getContext());
        segment.setText(title);
        segment.setGravity(Gravity.CENTER);
        segment.setSingleLine(true);
        segment.setPadding(padding, padding, padding, padding);
        segment.setBackgroundDrawable(background);
        segment.setClickable(true);
        segment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the current segment neither marks it again nor reports it again.
                if (index != currentSegment)
                    setCurrentSegment(index);
            }
        });
        // Width 0 with weight 1 gives every segment an equal share of the row's width.
        addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Only the first segment becomes current here, and markCurrent does not call the listener,
        // so a listener set earlier is not told of this first choice.
        if (currentSegment < 0)
            markCurrent(index);
    }

    /**
     * Makes the segment at index current and reports it to the listener.
     */
    public void setCurrentSegment(int index) {
        markCurrent(index);
        if (listener != null)
            listener.onSegmentSelected(index);
    }

    void markCurrent(int index) {
        currentSegment = index;
        // Every other child is deselected, so at most one segment shows the selected background;
        // an index outside 0 to count-1 leaves none selected.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }
}
