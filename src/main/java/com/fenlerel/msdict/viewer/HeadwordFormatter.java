package com.fenlerel.msdict.viewer;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Display form of a dictionary headword: the headword text in the dictionary's typeface.
 */
public class HeadwordFormatter {

    /**
     * Draws the text in the given typeface, keeping the paint's style bits (bold, italic).
     */
    static class HeadwordSpan extends MetricAffectingSpan {
        final Typeface typeface;

        HeadwordSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        void apply(TextPaint paint) {
            Typeface old = paint.getTypeface();
            int style = old == null ? Typeface.NORMAL : old.getStyle();
            paint.setTypeface(Typeface.create(typeface, style));
        }
    }

    /**
     * The headword as plain text (null stays null).
     */
    public static String format(String headword) {
        return headword;
    }

    /**
     * The headword as text drawn in typeface; a null typeface leaves the view's own font. Null
     * stays null.
     */
    public static CharSequence format(String headword, Typeface typeface) {
        String text = format(headword);
        if (text == null || typeface == null)
            return text;
        SpannableString result = new SpannableString(text);
        result.setSpan(new HeadwordSpan(typeface), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return result;
    }
}
