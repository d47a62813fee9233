/*
 * Renders an article through a PreviewCanvas that the ArticleLayout paints into during onDraw;
 * scrolling uses the View's own scroll Y, clamped to the laid-out height plus padding. Touches go
 * first to the scale detector when zoom is on. After that, they either drag the end of the
 * selection (once a long press has set selecting) or go to a GestureDetector for taps, scrolls,
 * flings and long presses. The text size is normalTextSize times the seek-bar scale times the
 * pinch zoom, and each change lays the article out again and restores the text offset that was at
 * the top. A scroll asked for before the view has its size waits in pendingOffset until
 * onSizeChanged.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.article.ArticlePage;
import com.fenlerel.article.ArticleSource;
import com.fenlerel.layout.ArticleLayout;
import com.fenlerel.layout.ViewRect;

/**
 * Shows an article (ArticleContent) laid out by ArticleLayout, and scrolls it. A tap on a link
 * reports it to the OnLinkListener; a long press selects the word under the finger (moving the
 * finger extends the selection) and then runs the view's OnLongClickListener. Offsets are text
 * offsets in getText().
 */
public class ArticleView extends View {

    /**
     * Paints an article item (image) whose top left corner is at x, y.
     */
    public interface ArticleItemDrawer {
        void drawItem(Canvas canvas, Paint paint, int x, int y, ArticlePage page);
    }

    /**
     * Gets the target of a tapped link from onSingleTapUp.
     */
    public interface OnLinkListener {
        void onLinkClicked(String url);

        void onWordSelected(String word, String langPath);
    }

    // The seek bar value of the "normal" text size; each step is 15% of the normal size.
    private static final int NORMAL_TEXT_LEVEL = 3;

    /**
     * Shared with the layout, which paints through it in onDraw; its textSize is the value
     * applyTextSize changes.
     */
    private final PreviewCanvas target;
    /**
     * The visible part of the document in document coordinates, refreshed by updateViewport before
     * drawing or handing out the layout.
     */
    private final ViewRect viewport = new ViewRect(0, 0, 0, 0);
    private final ArticleLayout layout;
    /**
     * The PreviewCanvas default size, the base that both scale factors multiply.
     */
    private final float normalTextSize;

    private OnLinkListener linkListener;
    private float textScale = 1f;
    private float zoom = 1f;
    private boolean zoomEnabled;

    /**
     * The selection is a half-open text range [start, end); -1 in both means no selection.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * The word picked by the long press; dragging keeps this word selected and only grows the
     * range from it.
     */
    private int anchorStart;
    private int anchorEnd;
    /**
     * True from a long press that hit a word until the finger lifts, so that moves go to
     * extendSelection instead of scrolling.
     */
    private boolean selecting;
    // A scroll offset asked for before the view had its size.
    private int pendingOffset = -1;

    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public ArticleView(Context context) {
        this(context, null);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        target = new PreviewCanvas(context);
        // Keeps the target from filling a background, so the view's own background shows through.
        target.backgroundColor = 0;
        normalTextSize = target.textSize;
        layout = new ArticleLayout(target, viewport, null);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setLongClickable(true);
    }

    public void setDocument(ArticleContent document) {
        // Stops a fling still running from the old article so it does not move the new one.
        scroller.forceFinished(true);
        selecting = false;
        selectionStart = -1;
        selectionEnd = -1;
        pendingOffset = -1;
        layout.setContent(document);
        // A new article starts at the top; requestLayout lets a wrap-content height follow the new
        // length.
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    // Empties the view before another article loads.
    public void reset() {
        setDocument(null);
    }

    public void setImageLoader(ArticleSource loader) {
        layout.setSource(loader);
    }

    public void setImageDrawer(ArticleItemDrawer drawer) {
        layout.setItemDrawer(drawer);
    }

    public void setOnLinkListener(OnLinkListener listener) {
        linkListener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    // Whether the shown article comes with ads. They are shown outside this view (R.id.native_ad),
    // so the layout does not change and nothing is kept.
    public void setAdEnabled(boolean enabled) {
    }

    /**
     * "normal", or a text size step as the seek bar writes it (3 is normal).
     */
    public void setTextSize(String size) {
        // Any string that is not an integer, such as "normal", keeps the normal level.
        int level = NORMAL_TEXT_LEVEL;
        try {
            level = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            // "normal"
        }
        // Example: level 5 gives 1 + 2 × 0.15 = 1.3 and level 1 gives 0.7.
        textScale = 1f + (level - NORMAL_TEXT_LEVEL) * 0.15f;
        applyTextSize();
    }

    private void applyTextSize() {
        // The top text offset is read before the relayout, because afterwards the same scroll Y
        // points at different text.
        int position = getCurrentOffset();
        // Example: with a 48 px normal size, level 4 (scale 1.15) and zoom 2, the text is 48 ×
        // 1.15 × 2 = 110.4 px.
        target.textSize = normalTextSize * textScale * zoom;
        layout.relayout();
        scrollToOffset(position);
        requestLayout();
        invalidate();
    }

    // Lays the article out again, e.g. after an image loaded.
    public void relayout() {
        layout.relayout();
        // A relayout can shorten the document, so the old scroll is clamped into the new range.
        scrollTo(0, clampScroll(getScrollY()));
        requestLayout();
        invalidate();
    }

    // The document view: anchors (findAnchor) and the scroll position as a text offset.
    public ArticleLayout getDocView() {
        // The viewport is refreshed first so that the layout's scroll position matches the current
        // scroll.
        updateViewport();
        return layout;
    }

    // Length of the article text.
    public int getDocumnetLength() {
        return layout.getTextLength();
    }

    public int getDocumentHeightInPixels() {
        // Padding is added so that scroll clamping covers all of the view's content.
        return layout.getTotalHeight() + getPaddingTop() + getPaddingBottom();
    }

    public String getText() {
        return layout.getText();
    }

    public int getCurrentOffset() {
        // Until a pending scroll is applied, the offset that was asked for counts as the current
        // one, so applyTextSize and onSizeChanged keep it.
        if (pendingOffset >= 0)
            return pendingOffset;
        return getDocView().getScrollPosition();
    }

    // Scrolls so that the line holding the text offset is at the top.
    public void scrollToOffset(int offset) {
        // Without a layout width or a view height the offset has no Y yet, so it is kept for
        // onSizeChanged to apply.
        if (layout.getWidth() <= 0 || getHeight() <= 0) {
            pendingOffset = offset;
            return;
        }
        pendingOffset = -1;
        scroller.forceFinished(true);
        // Example: with top padding 10 and the line at Y 500, the scroll becomes 510, or the
        // bottom limit if the document is shorter.
        scrollTo(0, clampScroll(getPaddingTop() + layout.getOffsetY(offset)));
        invalidate();
    }

    public void stopScrolling() {
        scroller.forceFinished(true);
    }

    public String getSelectedText() {
        // An unset or empty range counts as no selection.
        if (selectionStart < 0 || selectionEnd <= selectionStart)
            return null;
        return layout.getText().substring(selectionStart, selectionEnd);
    }

    // Target of the link the selection starts in, or null.
    public String getSelectedLink() {
        if (selectionStart < 0 || selectionEnd <= selectionStart)
            return null;
        // The link is looked up at the first selected offset only.
        return layout.getLinkAt(selectionStart);
    }

    // Language path of the selected text, or null.
    public String getSelectedLanguage() {
        if (selectionStart < 0 || selectionEnd <= selectionStart)
            return null;
        return layout.getLanguageAt(selectionStart);
    }

    public void clearSelection() {
        selecting = false;
        setSelection(-1, -1);
    }

    private void setSelection(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
        layout.setSelection(start, end);
        invalidate();
    }

    private void updateViewport() {
        // The viewport Y is the scroll minus the top padding, which is the document Y shown at the
        // top edge.
        viewport.setPosition(0, getScrollY() - getPaddingTop());
        viewport.setSize(layout.getWidth(), getHeight());
    }

    private int clampScroll(int y) {
        // Example: a 1200 px document in an 800 px view gives a max of 400. A document shorter
        // than the view gives a negative max, which the last check turns into 0.
        int max = getDocumentHeightInPixels() - getHeight();
        if (y > max)
            y = max;
        return y < 0 ? 0 : y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height is used as given. Otherwise the layout width is set first so the
        // document height is known, and the view wraps that height, capped by the AT_MOST size.
        if (mode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            layout.setWidth(Math.max(0, width - getPaddingLeft() - getPaddingRight()));
            height = Math.max(getDocumentHeightInPixels(), getSuggestedMinimumHeight());
            if (mode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A pending offset comes first; otherwise the top offset is kept only when there was an
        // earlier height and a layout width to read it from.
        int position = pendingOffset;
        if (position < 0 && layout.getWidth() > 0 && oldh > 0)
            position = getCurrentOffset();
        // The layout width is the view width minus the horizontal padding, never below 0.
        layout.setWidth(Math.max(0, w - getPaddingLeft() - getPaddingRight()));
        if (position >= 0)
            scrollToOffset(position);
        else
            scrollTo(0, clampScroll(getScrollY()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scrolling changes getScrollY without touching the viewport, so the viewport is refreshed
        // on every draw.
        updateViewport();
        // The canvas is lent to the target only for this draw and taken back afterwards.
        target.setCanvas(canvas);
        canvas.save();
        // Layout coordinates start at the padded corner of the view.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        layout.draw(viewport);
        canvas.restore();
        target.setCanvas(null);
    }

    @Override
    public void computeScroll() {
        // Each frame of a fling moves the scroll to the scroller's Y and asks for another frame,
        // until the fling ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, clampScroll(scroller.getCurrY()));
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoom is on, the scale detector sees every event before any other handling.
        if (zoomEnabled)
            scaleDetector.onTouchEvent(event);
        // While selecting, a down or any other action still goes to the gesture detector.
        if (selecting) {
            // After a long press the finger drags the end of the selection.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                extendSelection(event.getX(), event.getY());
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                selecting = false;
                return true;
            }
        }
        gestureDetector.onTouchEvent(event);
        // Always returns true so that the view keeps getting the rest of the gesture.
        return true;
    }

    private int documentX(float x) {
        return (int) x - getPaddingLeft();
    }

    private int documentY(float y) {
        // A touch Y on screen becomes a document Y by adding the scroll and taking off the top
        // padding.
        return (int) y + getScrollY() - getPaddingTop();
    }

    private static boolean isWordChar(char c) {
        // Apostrophes and hyphens count as word characters, so a word such as "don't" is selected
        // whole.
        return Character.isLetterOrDigit(c) || c == '\'' || c == '-';
    }

    private int wordStart(int offset) {
        String text = layout.getText();
        // Walks left while the previous character is a word character. Example: in "a cat", offset
        // 3 gives 2, the "c".
        while (offset > 0 && isWordChar(text.charAt(offset - 1)))
            offset--;
        return offset;
    }

    private int wordEnd(int offset) {
        String text = layout.getText();
        // Walks right to just past the word. Example: offset 3 in "a cat" gives 5, so the range
        // [2, 5) is "cat".
        while (offset < text.length() && isWordChar(text.charAt(offset)))
            offset++;
        return offset;
    }

    private boolean selectWordAt(float x, float y) {
        int offset = layout.getOffsetAt(documentX(x), documentY(y));
        // A press off the text, or on a space or punctuation, clears any selection and starts no
        // new one.
        if (offset < 0 || !isWordChar(layout.getText().charAt(offset))) {
            clearSelection();
            return false;
        }
        anchorStart = wordStart(offset);
        anchorEnd = wordEnd(offset);
        setSelection(anchorStart, anchorEnd);
        return true;
    }

    private void extendSelection(float x, float y) {
        int offset = layout.getOffsetAt(documentX(x), documentY(y));
        if (offset < 0)
            return;
        // Dragging before the anchor selects from the start of the word there to the anchor's end.
        // Dragging after it grows the end to the end of the word under the finger, or to one past
        // a non-word character; the selection never shrinks below the anchor word.
        if (offset < anchorStart)
            setSelection(wordStart(offset), anchorEnd);
        else if (isWordChar(layout.getText().charAt(offset)))
            setSelection(anchorStart, Math.max(anchorEnd, wordEnd(offset)));
        else
            setSelection(anchorStart, Math.max(anchorEnd, offset + 1));
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The link is looked up before the selection is cleared, and any tap ends a selection.
            // A tap that misses a link, or comes while no listener is set, falls back to
            // performClick.
            String link = layout.getLinkAt(documentX(e.getX()), documentY(e.getY()));
            if (selectionStart >= 0)
                clearSelection();
            if (link != null && linkListener != null)
                linkListener.onLinkClicked(link);
            else
                performClick();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // No scrolling while a pinch is in progress, so the page does not move during a zoom.
            if (scaleDetector.isInProgress())
                return false;
            // distanceY is the finger's movement since the last onScroll, positive when the finger
            // moves up, and it is added to the scroll.
            scrollTo(0, clampScroll(getScrollY() + (int) distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int max = Math.max(0, getDocumentHeightInPixels() - getHeight());
            // The velocity is negated so that a finger moving down scrolls toward the top; the
            // fling is bounded to 0..max.
            scroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, max);
            postInvalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (scaleDetector.isInProgress())
                return;
            // selecting is set only when a word was hit, but the long-click listener runs either
            // way and can read the selection.
            selecting = selectWordAt(e.getX(), e.getY());
            performLongClick();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: zoom 1 and a scale factor of 1.2 give 1.2; the zoom always stays between
            // 0.5 and 3.
            zoom = Math.max(0.5f, Math.min(3f, zoom * detector.getScaleFactor()));
            applyTextSize();
            return true;
        }
    }
}
