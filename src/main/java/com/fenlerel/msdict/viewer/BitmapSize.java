/*
 * Reports an ArticlePage's width and height from its own bitmap. It falls back to the static
 * defaultBitmap, which all instances share, and to 0 when neither is set.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.article.ArticlePage;

public class BitmapSize implements ArticlePage
{
    public static Bitmap defaultBitmap = null;

    public Bitmap bitmap = null;

    /**
     * With no bitmap of its own, this instance measures as defaultBitmap does.
     */
    public BitmapSize()
    {
        bitmap = null;
    }

    public BitmapSize(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth()
    {
        if(bitmap != null)
            return bitmap.getWidth();
        else if(defaultBitmap != null)
            return defaultBitmap.getWidth();
        else
            return 0;
    }

    @Override
    public int getHeight()
    {
        if(bitmap != null)
            return bitmap.getHeight();
        else if(defaultBitmap != null)
            return defaultBitmap.getHeight();
        else
            return 0;
    }

}
