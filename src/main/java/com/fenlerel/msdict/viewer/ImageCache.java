package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Article images by name, bounded by the bytes their bitmaps take. When a put goes over the bound,
 * the least recently used other images are dropped until it fits again.
 */
public class ImageCache {
    private final int maxBytes;
    private int usedBytes;
    private final LinkedHashMap<String, ImagePage> pages = new LinkedHashMap<String, ImagePage>(16, 0.75f, true);

    public ImageCache(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public ImagePage get(String name) {
        return pages.get(name);
    }

    public boolean containsKey(String name) {
        return pages.containsKey(name);
    }

    public void put(String name, ImagePage page) {
        ImagePage old = pages.put(name, page);
        if (old != null)
            usedBytes -= old.getBytes();
        usedBytes += page.getBytes();
        trim(name);
    }

    // Stores a loaded bitmap under the name, in place of its placeholder.
    public void put(String name, Bitmap bitmap, int width, int height, int bytes) {
        ImagePage old = pages.get(name);
        String sourceUrl = old != null ? old.getSourceUrl() : null;
        put(name, new ImagePage(bitmap, width, height, bytes, sourceUrl));
    }

    // True when the images held take the whole byte budget.
    public boolean isFull() {
        return usedBytes >= maxBytes;
    }

    private void trim(String keep) {
        Iterator<Map.Entry<String, ImagePage>> it = pages.entrySet().iterator();
        while (usedBytes > maxBytes && it.hasNext()) {
            Map.Entry<String, ImagePage> entry = it.next();
            if (entry.getKey().equals(keep) || entry.getValue().getBytes() == 0)
                continue;
            usedBytes -= entry.getValue().getBytes();
            it.remove();
        }
    }
}
