/*
 * Builds the rows of a vertical list in code. Each addItem call may first add a grey 1 px line,
 * then a clickable horizontal row with a 40 dp icon and a column holding a title and, if one is
 * given, a smaller description. Sizes in dp go through dp() so they scale with the screen's
 * density.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical list of the extras rows: an icon, a title and an optional description.
 */
public class ExtrasContainer extends LinearLayout {

    public ExtrasContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExtrasContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Converts dp to pixels for this screen and truncates the result; at density 2, dp(8) is 16.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Appends a row and returns it; the caller sets its click listener. With separator, a thin
     * line is drawn above the row.
     */
    public View addItem(String title, String description, Bitmap icon, boolean separator) {
        // The line is a separate child of the list, not part of the row, so it takes no part in
        // the row's clicks.
        if (separator) {
            View line = new View(getContext());
            line.setBackgroundColor(Color.LTGRAY);
            // The height of 1 is in pixels, not dp, so the line stays one pixel thick on every
            // screen.
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setMinimumHeight(dp(48));
        row.setClickable(true);

        ImageView iconView = new ImageView(getContext());
        // With no icon the image view stays empty but keeps its 40 dp slot, so the titles still
        // line up.
        if (icon != null) {
            iconView.setImageBitmap(icon);
        }
        LayoutParams iconParams = new LayoutParams(dp(40), dp(40));
        iconParams.rightMargin = dp(12);
        row.addView(iconView, iconParams);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        texts.addView(titleView);

        if (description != null) {
            TextView descriptionView = new TextView(getContext());
            descriptionView.setText(description);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            texts.addView(descriptionView);
        }

        // Width 0 with weight 1 gives the text column all the width left after the icon.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return row;
    }
}
