package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The drawing target of an ArticleLayout: the Canvas to paint on, the default colours and the text
 * size. ArticlePreviewService renders into a Bitmap through it; ArticleView draws through it on
 * screen. The schedule hooks are where a target that animates would arrange a later redraw; a
 * bitmap target has nothing to schedule, so here they do nothing.
 */
public class PreviewCanvas {
    // Text without a colour of its own.
    public int primaryTextColor = Color.BLACK;
    // Link text without a colour of its own.
    public int secondaryTextColor = 0xff1a56b0;
    // Filled behind the drawn area; 0 leaves it transparent.
    public int backgroundColor = Color.WHITE;
    // Text size in pixels, before a node's own size flags.
    public float textSize;

    private final Context context;
    private Canvas canvas;

    public PreviewCanvas(Context context) {
        this.context = context;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics());
    }

    public Context getContext() {
        return context;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void scheduleRedraw(long delay) {
    }

    public void scheduleUpdate(long time) {
    }

    public void scheduleRefresh(long delay) {
    }

    public void cancelScheduled() {
    }
}
