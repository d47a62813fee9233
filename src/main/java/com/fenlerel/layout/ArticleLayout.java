/*
 * Turns an article tree into positioned lines and paints them, in two passes that share instance
 * state. setContent resets the text, items and anchors, walks the tree once with flatten (which
 * resolves each node's Style from its ancestors), then calls relayout. setWidth and relayout rerun
 * only breakLines, which reads the items in order through the line-breaking fields and a stack of
 * BlockState entries, producing LayoutBox lines and totalHeight. Hit-testing, scroll and link
 * queries scan those lines or the item list. draw walks the visible lines, painting text pieces
 * through one shared TextPaint and image pieces through the item drawer.
 */
package com.fenlerel.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.article.ArticlePage;
import com.fenlerel.article.ArticleSource;
import com.fenlerel.article.StyleAttributes;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.PreviewCanvas;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lays an ArticleContent tree out in lines of the given width and draws it through a
 * PreviewCanvas.
 *
 * The tree is first flattened into the article's plain text (getText()) and a list of items (text
 * runs, images, line breaks, block starts and ends). Text offsets index that plain text and do not
 * depend on the width; anchors and scroll positions are text offsets. The items are then broken
 * into lines (LayoutBox) at word boundaries.
 */
public class ArticleLayout {

    // Style of a run of text, resolved from the node and its ancestors.
    static final class Style {
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        /**
         * When false, color is ignored and configurePaint picks the link or primary colour of the
         * target instead.
         */
        boolean hasColor;
        int color;
        /**
         * Multiplier on the target's text size; nested larger flags compound, e.g. larger inside
         * larger gives 1.25 * 1.25 = 1.5625.
         */
        float scale = 1f;
        /**
         * Href of the nearest enclosing type 7 node, set only in deriveStyle.
         */
        String link;
        String language;

        /**
         * Copies every field so deriveStyle can change a child's style without altering the
         * parent's instance, which other items may still share.
         */
        Style copy() {
            Style s = new Style();
            s.bold = bold;
            s.italic = italic;
            s.underline = underline;
            s.strike = strike;
            s.hasColor = hasColor;
            s.color = color;
            s.scale = scale;
            s.link = link;
            s.language = language;
            return s;
        }
    }

    /**
     * Kinds of Item in the flattened list; breakLines switches on them and treats any unlisted
     * kind as text.
     */
    private static final int ITEM_TEXT = 0;
    private static final int ITEM_IMAGE = 1;
    private static final int ITEM_BREAK = 2;
    private static final int ITEM_BLOCK_START = 3;
    private static final int ITEM_BLOCK_END = 4;

    /**
     * One entry of the flattened article. Only text items cover characters; every other kind has
     * start equal to end and marks where it sits in the text. source is the image name, and block
     * is the node's StyleAttributes, which may be null.
     */
    private static final class Item {
        int kind;
        int start;
        int end;
        Style style;
        String source;
        StyleAttributes block;
    }

    // A placed run of text of one style, or one image, inside a line.
    static final class Piece {
        /**
         * Identity matters here: addTextPiece merges neighbouring runs only when they hold the
         * very same Style instance.
         */
        Style style;
        int start;
        int end;
        /**
         * Non-null only for an image piece, which covers no text (start equals end).
         */
        ArticlePage page;
        float scale = 1f;
        /**
         * Absolute x in document pixels, already moved by flushLine's alignment shift.
         */
        float x;
        float width;
        /**
         * For an image this is its scaled height and descent is 0, so the image stands on the
         * baseline.
         */
        int ascent;
        int descent;
    }

    /**
     * Edges and alignment of the enclosing block, restored at the matching block end; style is
     * kept so its bottom margin can be added then.
     */
    private static final class BlockState {
        int left;
        int right;
        int alignment;
        StyleAttributes style;
    }

    private final PreviewCanvas target;
    private final ViewRect viewport;
    private ArticleSource source;
    private ArticleView.ArticleItemDrawer itemDrawer;

    private ArticleContent content;
    /**
     * Layout width in pixels; 0 or less means relayout builds no lines.
     */
    private int width;

    /**
     * Plain text of the article; every Item, Piece and LayoutBox offset indexes it.
     */
    private final StringBuilder text = new StringBuilder();
    private final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Anchor name to text offset; only the first anchor of a given name is recorded.
     */
    private final HashMap<String, Integer> anchors = new HashMap<String, Integer>();
    // A block ended: the next text starts on a new line of the plain text.
    private boolean newlinePending;
    /**
     * Lines in build order, each starting at the previous bottom plus any block margins.
     */
    private final ArrayList<LayoutBox> lines = new ArrayList<LayoutBox>();
    private int totalHeight;

    /**
     * Selection bounds as text offsets; drawText highlights only when start is below end, so -1
     * and -1 show nothing.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;

    /**
     * Shared by measuring and drawing, so configurePaint must run for a piece's style before each
     * use.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint();
    private final Paint itemPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Style defaultStyle = new Style();
    /**
     * Typefaces cached by the Typeface style constant, created on first use.
     */
    private final Typeface[] typefaces = new Typeface[4];

    // Line breaking state
    private final ArrayList<BlockState> blocks = new ArrayList<BlockState>();
    /**
     * Pieces of the line being filled; while empty, leading spaces are skipped and a non-forced
     * flushLine emits nothing.
     */
    private ArrayList<Piece> linePieces = new ArrayList<Piece>();
    /**
     * Top of the line being built.
     */
    private int lineY;
    /**
     * Next free x on the current line.
     */
    private float lineX;
    private int lineLeft;
    private int lineRight;
    private int lineAlignment;
    /**
     * Text offset given to an empty line; kept just past the last placed content.
     */
    private int lineOffset;

    public ArticleLayout(PreviewCanvas target, ViewRect viewport, ArticleSource source) {
        this.target = target;
        this.viewport = viewport;
        this.source = source;
        highlightPaint.setColor(0x6633b5e5);
    }

    public void setSource(ArticleSource source) {
        this.source = source;
    }

    public void setItemDrawer(ArticleView.ArticleItemDrawer itemDrawer) {
        this.itemDrawer = itemDrawer;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // Equal widths skip the work, so setWidth cannot force a layout; relayout does that.
        if (this.width != width) {
            this.width = width;
            relayout();
        }
    }

    // A null content gives an empty article.
    public void setContent(ArticleContent content) {
        this.content = content;
        // All offsets from an earlier content become meaningless, which is why the selection is
        // reset as well.
        text.setLength(0);
        items.clear();
        anchors.clear();
        newlinePending = false;
        selectionStart = -1;
        selectionEnd = -1;
        // The root gets the default style, so an unstyled tree draws in the primary colour at base
        // size.
        if (content != null)
            flatten(content, defaultStyle);
        relayout();
    }

    // Breaks the items into lines again, for instance after the text size changed or an image
    // loaded. Image sizes are asked from the source again.
    public void relayout() {
        lines.clear();
        totalHeight = 0;
        // With no width or no items, getLineCount() and getTotalHeight() both stay 0.
        if (width <= 0 || items.isEmpty())
            return;
        breakLines();
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public int getLineCount() {
        return lines.size();
    }

    // For index getLineCount() the box is the end of the article.
    public LayoutBox getLineBox(int index) {
        if (index < lines.size())
            return lines.get(index);
        // A new box each call, with zero height at totalHeight and the empty range at the end of
        // the text.
        LayoutBox end = new LayoutBox();
        end.top = totalHeight;
        end.baseline = totalHeight;
        end.bottom = totalHeight;
        end.start = text.length();
        end.end = text.length();
        return end;
    }

    // The first line that does not fit in the viewport height; drawing up to its top shows only
    // whole lines. getLineCount() when every line fits.
    public int getCropLine() {
        for (int i = 0; i < lines.size(); i++) {
            // Compares with the viewport height, not its y, so lines count from the document top;
            // e.g. bottoms 40, 80, 120 with height 100 give 2.
            if (lines.get(i).bottom > viewport.getHeight())
                return i;
        }
        return lines.size();
    }

    public String getText() {
        return text.toString();
    }

    public int getTextLength() {
        return text.length();
    }

    // Text offset of the named anchor, or -1.
    public int findAnchor(String name) {
        Integer offset = anchors.get(name);
        return offset == null ? -1 : offset;
    }

    // Text offset at the start of the first line at the top of the viewport.
    public int getScrollPosition() {
        for (LayoutBox line : lines) {
            // A partly hidden line counts; e.g. viewport y 50 with line bottoms 40 and 80 gives
            // the second line's start.
            if (line.bottom > viewport.getY())
                return line.start;
        }
        // Past all lines the last line's start is used, and 0 for an empty layout.
        return lines.isEmpty() ? 0 : lines.get(lines.size() - 1).start;
    }

    // Top of the line that holds the text offset; 0 for the first line, so that the article's top
    // margin shows.
    public int getOffsetY(int offset) {
        for (int i = 0; i < lines.size(); i++) {
            LayoutBox line = lines.get(i);
            // Also matches empty lines and offsets between lines; e.g. lines [0,10) and [11,20)
            // map offset 10, the line feed, to the second line.
            if (line.end > offset || line.start >= offset)
                return i == 0 ? 0 : line.top;
        }
        return lines.isEmpty() ? 0 : lines.get(lines.size() - 1).top;
    }

    // Text offset of the character at the point (document pixels), or -1 when no text is there.
    public int getOffsetAt(int x, int y) {
        LayoutBox line = lineAt(y);
        if (line == null)
            return -1;
        // The first text piece spanning x wins; images never give an offset.
        for (Piece piece : line.pieces) {
            if (piece.page == null && x >= piece.x && x < piece.x + piece.width) {
                configurePaint(piece.style);
                // The number of characters that fit before x is the index of the character under
                // it; the clamp keeps the result inside the piece when rounding lets every
                // character fit.
                int n = paint.breakText(text, piece.start, piece.end, true, x - piece.x, null);
                return Math.min(piece.start + n, piece.end - 1);
            }
        }
        return -1;
    }

    // Link target of the text or image at the point (document pixels), or null.
    public String getLinkAt(int x, int y) {
        LayoutBox line = lineAt(y);
        if (line == null)
            return null;
        for (Piece piece : line.pieces) {
            // Images are hit too; the first piece under x decides, even when it has no link.
            if (x >= piece.x && x < piece.x + piece.width)
                return piece.style.link;
        }
        return null;
    }

    // Link target of the text at the offset, or null.
    public String getLinkAt(int offset) {
        // Reads the flattened items, so it works before layout; line feeds and offsets outside
        // text items give null.
        Style style = styleAt(offset);
        return style == null ? null : style.link;
    }

    // Language path of the text at the offset, or null.
    public String getLanguageAt(int offset) {
        Style style = styleAt(offset);
        return style == null ? null : style.language;
    }

    // Marks [start, end) as selected; -1 clears.
    public void setSelection(int start, int end) {
        // Stored unchecked; draw shows no highlight unless start is below end.
        selectionStart = start;
        selectionEnd = end;
    }

    /**
     * Draws the part of the article inside the rectangle (document pixels) on the target's
     * canvas.
     */
    public void draw(ViewRect area) {
        Canvas canvas = target.getCanvas();
        // Nothing is drawn while the target has no canvas.
        if (canvas == null)
            return;
        int top = area.getY();
        int bottom = top + area.getHeight();
        canvas.save();
        // Clipping keeps pieces of lines that straddle the area from painting outside it.
        canvas.clipRect(area.getX(), top, area.getX() + area.getWidth(), bottom);
        // The background is filled only when its alpha byte is non-zero; a fully transparent
        // colour leaves the canvas as it is.
        if ((target.backgroundColor >>> 24) != 0)
            canvas.drawColor(target.backgroundColor);
        for (LayoutBox line : lines) {
            if (line.bottom <= top)
                continue;
            // Stopping early relies on lines lying top to bottom, as breakLines builds them.
            if (line.top >= bottom)
                break;
            for (Piece piece : line.pieces) {
                if (piece.page != null)
                    drawPiece(canvas, line, piece);
                else
                    drawText(canvas, line, piece);
            }
        }
        canvas.restore();
    }

    private void drawText(Canvas canvas, LayoutBox line, Piece piece) {
        configurePaint(piece.style);
        // Shades only the overlap of selection and piece; e.g. selection [5,9) on piece [3,12)
        // runs from the width of characters 3-4 to that of 3-8, both measured from piece.x.
        if (selectionStart < selectionEnd && selectionStart < piece.end && selectionEnd > piece.start) {
            int from = Math.max(selectionStart, piece.start);
            int to = Math.min(selectionEnd, piece.end);
            float x1 = piece.x + paint.measureText(text, piece.start, from);
            float x2 = piece.x + paint.measureText(text, piece.start, to);
            canvas.drawRect(x1, line.top, x2, line.bottom, highlightPaint);
        }
        // Text is drawn after the highlight so it stays on top of it.
        canvas.drawText(text, piece.start, piece.end, piece.x, line.baseline, paint);
    }

    private void drawPiece(Canvas canvas, LayoutBox line, Piece piece) {
        // Without a drawer, images keep their space but stay blank.
        if (itemDrawer == null)
            return;
        canvas.save();
        // Baseline minus the scaled height is the image top; the drawer then paints at the origin
        // in unscaled image pixels.
        canvas.translate(piece.x, line.baseline - piece.ascent);
        if (piece.scale != 1f)
            canvas.scale(piece.scale, piece.scale);
        itemDrawer.drawItem(canvas, itemPaint, 0, 0, piece.page);
        canvas.restore();
    }

    private LayoutBox lineAt(int y) {
        for (LayoutBox line : lines) {
            // Gaps made by block margins lie in no line and give null.
            if (y >= line.top && y < line.bottom)
                return line;
        }
        return null;
    }

    private Style styleAt(int offset) {
        for (Item item : items) {
            if (item.kind == ITEM_TEXT && offset >= item.start && offset < item.end)
                return item.style;
        }
        return null;
    }

    // ---- flattening ----

    private void flatten(ArticleContent node, Style inherited) {
        Style style = deriveStyle(node, inherited);
        int type = node.getType();
        // Root (0) and block (12) nodes put a start item before their children and an end item
        // after, so breakLines always sees nested pairs.
        boolean block = type == 0 || type == 12;
        if (block) {
            // Marks a pending line feed, so the block starts on its own plain-text line once more
            // text follows.
            endTextLine();
            Item item = addItem(ITEM_BLOCK_START, style);
            item.block = node.getStyle();
        }
        if (type == 1) {
            addText(node.getText(), style);
        } else if (type == 2) {
            startTextLine();
            addItem(ITEM_BREAK, style);
            text.append('\n');
        } else if (type == 5) {
            startTextLine();
            Item item = addItem(ITEM_IMAGE, style);
            // An image with no name is still an item, but placeImage gives it no space.
            item.source = node.getAttribute(2);
        } else if (type == 6) {
            String name = node.getAttribute(1);
            startTextLine();
            // The offset is read after startTextLine, so a pending line feed lands before the
            // anchor.
            if (name != null && !anchors.containsKey(name))
                anchors.put(name, text.length());
        }
        for (ArticleContent child = node.getChild(); child != null; child = child.getNext())
            flatten(child, style);
        if (block) {
            endTextLine();
            Item item = addItem(ITEM_BLOCK_END, style);
            item.block = node.getStyle();
        }
    }

    private Style deriveStyle(ArticleContent node, Style inherited) {
        StyleAttributes attributes = node.getStyle();
        String language = node.getAttribute(3);
        boolean link = node.getType() == 7;
        // Nothing to change: the parent's instance is returned, which lets addTextPiece merge
        // parent and child runs.
        if (attributes == null && language == null && !link)
            return inherited;
        Style style = inherited.copy();
        if (link)
            style.link = node.getAttribute(1);
        if (language != null)
            style.language = language;
        if (attributes != null) {
            // Flags only switch features on; a child cannot clear bold, italic, colour or
            // decorations it inherits.
            if ((attributes.flags & 0x40) != 0)
                style.bold = true;
            if ((attributes.flags & 0x80) != 0)
                style.italic = true;
            if ((attributes.flags & 0x200) != 0) {
                // The long is cut to its low 32 bits; e.g. 0x336699 becomes 0xFF336699, while
                // 0x80336699 keeps its alpha.
                int color = (int) attributes.color;
                // 0xRRGGBB colours have no alpha; they are opaque.
                if ((color & 0xff000000) == 0)
                    color |= 0xff000000;
                style.hasColor = true;
                style.color = color;
            }
            // Scales multiply the inherited one, so sizes compound through nesting.
            if ((attributes.flags & 0x400) != 0)
                style.scale *= 1.25f;
            if ((attributes.flags & 0x800) != 0)
                style.scale *= 0.8f;
            if ((attributes.decoration & 1) != 0)
                style.underline = true;
            if ((attributes.decoration & 2) != 0)
                style.strike = true;
        }
        return style;
    }

    /**
     * Items start and end at the current text length; addText moves a text item's end after
     * appending.
     */
    private Item addItem(int kind, Style style) {
        Item item = new Item();
        item.kind = kind;
        item.style = style;
        item.start = text.length();
        item.end = text.length();
        items.add(item);
        return item;
    }

    // Line feeds in the text are line breaks; tabs are spaces.
    private void addText(String value, Style style) {
        // Null text adds nothing.
        if (value == null)
            return;
        int from = 0;
        // A line feed becomes a break item plus a '\n' in the text; e.g. "ab\ncd" on empty text
        // gives a run [0,2), a break at 2 and a run [3,5). A trailing line feed leaves from at the
        // end, where indexOf finds none and the loop stops.
        while (from <= value.length()) {
            int newline = value.indexOf('\n', from);
            int to = newline < 0 ? value.length() : newline;
            if (to > from) {
                startTextLine();
                Item item = addItem(ITEM_TEXT, style);
                text.append(value, from, to);
                item.end = text.length();
                // Tabs and carriage returns become spaces so line breaking, which splits only at '
                // ', treats them as word gaps; offsets stay the same.
                for (int i = item.start; i < item.end; i++) {
                    char c = text.charAt(i);
                    if (c == '\t' || c == '\r')
                        text.setCharAt(i, ' ');
                }
            }
            if (newline < 0)
                break;
            startTextLine();
            addItem(ITEM_BREAK, style);
            text.append('\n');
            from = newline + 1;
        }
    }

    // Blocks begin and end on a line of their own in the plain text as well. The line feed is
    // written when more content follows, so the text does not end with one.
    private void endTextLine() {
        // Nothing is pending at the start of the text or after a line feed, so back-to-back block
        // boundaries add at most one line feed.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
            newlinePending = true;
    }

    private void startTextLine() {
        if (newlinePending) {
            text.append('\n');
            newlinePending = false;
        }
    }

    // ---- line breaking ----

    private void breakLines() {
        // Margins are in dp; e.g. 8 dp at density 2 become 16 px.
        float density = target.getContext().getResources().getDisplayMetrics().density;
        // All line-breaking state is reset, as relayout can run many times over the same items.
        blocks.clear();
        linePieces = new ArrayList<Piece>();
        lineY = 0;
        lineLeft = 0;
        lineRight = width;
        lineX = 0;
        lineAlignment = 0;
        lineOffset = 0;

        for (Item item : items) {
            switch (item.kind) {
                case ITEM_BLOCK_START: {
                    // Ends any line in progress, so block content never shares a line with text
                    // before it.
                    flushLine(false);
                    BlockState state = new BlockState();
                    // Saves the outer edges and alignment for the matching block end.
                    state.left = lineLeft;
                    state.right = lineRight;
                    state.alignment = lineAlignment;
                    state.style = item.block;
                    blocks.add(state);
                    // A block without StyleAttributes keeps the outer edges, alignment and
                    // position.
                    if (item.block != null) {
                        lineY += Math.round(item.block.topMargin * density);
                        // Margins add to the enclosing block's edges, so nested blocks indent
                        // further.
                        lineLeft += Math.round(item.block.leftMargin * density);
                        lineRight -= Math.round(item.block.rightMargin * density);
                        // Nested margins never leave less than one pixel.
                        if (lineRight <= lineLeft)
                            lineRight = lineLeft + 1;
                        lineAlignment = item.block.alignment;
                    }
                    lineX = lineLeft;
                    lineOffset = item.start;
                    break;
                }
                case ITEM_BLOCK_END: {
                    flushLine(false);
                    // Pops the state pushed by the matching start; flatten always emits pairs, so
                    // the stack is not empty here.
                    BlockState state = blocks.remove(blocks.size() - 1);
                    lineLeft = state.left;
                    lineRight = state.right;
                    lineAlignment = state.alignment;
                    if (state.style != null)
                        lineY += Math.round(state.style.bottomMargin * density);
                    lineX = lineLeft;
                    lineOffset = item.start;
                    break;
                }
                case ITEM_BREAK:
                    // An empty line made by this break gets the break's own offset; afterwards
                    // lineOffset moves past the '\n'.
                    lineOffset = item.start;
                    flushLine(true);
                    lineOffset = item.start + 1;
                    break;
                case ITEM_IMAGE:
                    placeImage(item);
                    break;
                default:
                    placeText(item);
                    break;
            }
        }
        // Flushes the last line; totalHeight is its bottom, or the position after the last bottom
        // margin.
        flushLine(false);
        totalHeight = lineY;
    }

    private void placeText(Item item) {
        Style style = item.style;
        configurePaint(style);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // FontMetricsInt gives ascent as a negative value above the baseline, so it is negated.
        int ascent = -metrics.ascent;
        int descent = metrics.descent;
        if (ascent + descent <= 0) {
            // No font metrics: estimate them from the text size.
            ascent = (int) Math.ceil(paint.getTextSize() * 0.93f);
            descent = (int) Math.ceil(paint.getTextSize() * 0.24f);
        }

        int pos = item.start;
        int end = item.end;
        while (pos < end) {
            // Leading spaces are skipped and move lineOffset past them, so they belong to no
            // piece.
            if (linePieces.isEmpty() && text.charAt(pos) == ' ') {
                // A line never starts with spaces.
                pos++;
                lineOffset = pos;
                continue;
            }
            // Splits off one word and the spaces after it; e.g. "ab  cd" from 0 gives word [0,2)
            // and spaces [2,4).
            int wordEnd = pos;
            while (wordEnd < end && text.charAt(wordEnd) != ' ')
                wordEnd++;
            int spaceEnd = wordEnd;
            while (spaceEnd < end && text.charAt(spaceEnd) == ' ')
                spaceEnd++;

            float wordWidth = paint.measureText(text, pos, wordEnd);
            // Only the word's width is tested, so spaces after it may overhang the right edge.
            if (lineX + wordWidth > lineRight) {
                if (!linePieces.isEmpty()) {
                    // Moves the word to a fresh line and retries; the paint is set up again
                    // because flushLine may have measured trailing spaces in another style.
                    flushLine(false);
                    configurePaint(style);
                    continue;
                }
                // A word wider than the line is broken where the line ends.
                int n = paint.breakText(text, pos, wordEnd, true, lineRight - lineX, null);
                if (n < 1)
                    n = 1;
                addTextPiece(style, pos, pos + n, paint.measureText(text, pos, pos + n), ascent, descent);
                pos += n;
                flushLine(false);
                configurePaint(style);
                continue;
            }
            float spaceWidth = paint.measureText(text, wordEnd, spaceEnd);
            // The piece takes in the following spaces, so a line's text range runs up to the next
            // word.
            addTextPiece(style, pos, spaceEnd, wordWidth + spaceWidth, ascent, descent);
            pos = spaceEnd;
        }
    }

    private void addTextPiece(Style style, int start, int end, float pieceWidth, int ascent, int descent) {
        Piece last = linePieces.isEmpty() ? null : linePieces.get(linePieces.size() - 1);
        // Runs merge only when adjacent in the text and holding the same Style instance; an equal
        // but distinct Style starts a new piece.
        if (last != null && last.page == null && last.style == style && last.end == start) {
            last.end = end;
            last.width += pieceWidth;
        } else {
            Piece piece = new Piece();
            piece.style = style;
            piece.start = start;
            piece.end = end;
            piece.x = lineX;
            piece.width = pieceWidth;
            piece.ascent = ascent;
            piece.descent = descent;
            linePieces.add(piece);
        }
        lineX += pieceWidth;
    }

    private void placeImage(Item item) {
        // No source or no name: the image takes no space.
        if (source == null || item.source == null)
            return;
        ArticlePage page = source.getPage(item.source);
        // A page with no size yet takes no space until a later relayout.
        if (page == null || page.getWidth() <= 0 || page.getHeight() <= 0)
            return;
        float scale = 1f;
        int available = lineRight - lineLeft;
        // Images wider than the line are scaled down to fit it.
        if (page.getWidth() > available)
            scale = available / (float) page.getWidth();
        // E.g. a page 600 wide and 400 high in 300 px of line gets scale 0.5, width 300 and ascent
        // 200.
        float pieceWidth = page.getWidth() * scale;
        // On an empty line lineX equals lineLeft, so the scaled image always fits there.
        if (lineX + pieceWidth > lineRight && !linePieces.isEmpty())
            flushLine(false);
        Piece piece = new Piece();
        piece.style = item.style;
        piece.start = item.start;
        piece.end = item.start;
        piece.page = page;
        piece.scale = scale;
        piece.x = lineX;
        piece.width = pieceWidth;
        piece.ascent = Math.round(page.getHeight() * scale);
        piece.descent = 0;
        linePieces.add(piece);
        lineX += pieceWidth;
    }

    // Ends the current line. An empty line is kept only when forced (a line break).
    private void flushLine(boolean force) {
        // Non-forced calls on an empty line do nothing, so block boundaries and wraps never emit
        // blank lines.
        if (linePieces.isEmpty() && !force)
            return;
        int ascent = 0;
        int descent = 0;
        if (linePieces.isEmpty()) {
            // An empty forced line takes the default style's font height, so blank lines keep
            // normal text height.
            configurePaint(defaultStyle);
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            ascent = -metrics.ascent;
            descent = metrics.descent;
            if (ascent + descent <= 0) {
                ascent = (int) Math.ceil(paint.getTextSize() * 0.93f);
                descent = (int) Math.ceil(paint.getTextSize() * 0.24f);
            }
        }
        for (Piece piece : linePieces) {
            ascent = Math.max(ascent, piece.ascent);
            descent = Math.max(descent, piece.descent);
        }
        LayoutBox line = new LayoutBox();
        line.top = lineY;
        line.baseline = lineY + ascent;
        // Extra spacing of 20% of the base text size below each line, whatever the style's scale;
        // e.g. text size 40 adds 8 px.
        line.bottom = lineY + ascent + descent + Math.round(target.textSize * 0.2f);

        if (linePieces.isEmpty()) {
            line.start = lineOffset;
            line.end = lineOffset;
        } else {
            Piece first = linePieces.get(0);
            Piece last = linePieces.get(linePieces.size() - 1);
            line.start = first.start;
            line.end = last.end;
            // Centre and right alignment shift every piece by the free space, leaving out the last
            // piece's trailing spaces; e.g. width 300 and 200 used with 10 of trailing spaces,
            // centred, give (300 - 190) / 2 = 55.
            if (lineAlignment == 1 || lineAlignment == 2) {
                float used = lineX - lineLeft - trailingSpaceWidth(last);
                float shift = (lineRight - lineLeft) - used;
                if (lineAlignment == 1)
                    shift /= 2;
                for (Piece piece : linePieces)
                    piece.x += shift;
            }
            // The next empty line defaults to where this one ended.
            lineOffset = line.end;
        }
        // The box gets its own list; linePieces is replaced by a fresh one below.
        line.pieces.addAll(linePieces);
        lines.add(line);

        lineY = line.bottom;
        lineX = lineLeft;
        linePieces = new ArrayList<Piece>();
    }

    /**
     * Width of the spaces ending a text piece; images and pieces without trailing spaces give 0.
     */
    private float trailingSpaceWidth(Piece piece) {
        if (piece.page != null)
            return 0;
        int end = piece.end;
        while (end > piece.start && text.charAt(end - 1) == ' ')
            end--;
        if (end == piece.end)
            return 0;
        configurePaint(piece.style);
        return paint.measureText(text, end, piece.end);
    }

    private void configurePaint(Style style) {
        // Bold and italic combine into the Typeface style bits, also used as the cache index.
        int typefaceStyle = (style.bold ? Typeface.BOLD : 0) | (style.italic ? Typeface.ITALIC : 0);
        if (typefaces[typefaceStyle] == null)
            typefaces[typefaceStyle] = Typeface.create(Typeface.DEFAULT, typefaceStyle);
        paint.setTypeface(typefaces[typefaceStyle]);
        // Size is the target's base text size times the style's scale.
        paint.setTextSize(target.textSize * style.scale);
        // An explicit colour wins over the link colour, which wins over the primary colour.
        if (style.hasColor)
            paint.setColor(style.color);
        else if (style.link != null)
            paint.setColor(target.secondaryTextColor);
        else
            paint.setColor(target.primaryTextColor);
        paint.setUnderlineText(style.underline);
        paint.setStrikeThruText(style.strike);
    }
}
