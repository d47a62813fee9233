package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.article.ArticlePage;

/**
 * An article image. A placeholder (made from its source URL only) is not loaded; until it is, it
 * has the size and bitmap of the shared missing-image picture.
 */
public class ImagePage implements ArticlePage {
    private static Bitmap missingImage;
    private static int missingWidth;
    private static int missingHeight;

    private final Bitmap bitmap;
    private final int width;
    private final int height;
    private final int bytes;
    private final String sourceUrl;
    private final boolean loaded;

    public ImagePage(Bitmap bitmap, int width, int height, int bytes, String sourceUrl) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.sourceUrl = sourceUrl;
        this.loaded = true;
    }

    public ImagePage(String sourceUrl) {
        this.bitmap = null;
        this.width = 0;
        this.height = 0;
        this.bytes = 0;
        this.sourceUrl = sourceUrl;
        this.loaded = false;
    }

    public static Bitmap getMissingImage() {
        return missingImage;
    }

    public static void setMissingImage(Bitmap bitmap, int width, int height) {
        missingImage = bitmap;
        missingWidth = width;
        missingHeight = height;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public Bitmap getBitmap() {
        return loaded ? bitmap : missingImage;
    }

    // Memory the bitmap takes; a placeholder takes none.
    public int getBytes() {
        return bytes;
    }

    @Override
    public int getWidth() {
        return loaded ? width : missingWidth;
    }

    @Override
    public int getHeight() {
        return loaded ? height : missingHeight;
    }
}
