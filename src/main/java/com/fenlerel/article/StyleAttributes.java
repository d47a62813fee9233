package com.fenlerel.article;

/**
 * Style of an article node. Fields that a node does not set keep the style it inherits.
 *
 * flags: 0x40 bold, 0x80 italic, 0x200 colour set, 0x400 larger text, 0x800 smaller text.
 * decoration: 1 underline, 2 strike-through. alignment (blocks): 0 left, 1 centre, 2 right.
 * color is 0xRRGGBB or 0xAARRGGBB; an alpha of 0 is read as opaque. Margins (blocks) are in dp.
 */
public class StyleAttributes {
    public long color;
    public int alignment;
    public int flags;
    public int decoration;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
}
