package com.fenlerel.layout;

import java.util.ArrayList;

/**
 * One laid-out line of an article, in document pixels. start and end are the text offsets the
 * line covers (as in ArticleLayout.getText()).
 */
public class LayoutBox {
    public int top;
    public int baseline;
    public int bottom;

    int start;
    int end;
    final ArrayList<ArticleLayout.Piece> pieces = new ArrayList<ArticleLayout.Piece>();
}
