package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget showing the word of the day. ArticlePreviewService renders the article and
 * sets the widget's views (R.layout.app_widget), including its random word, word of the day,
 * search and content buttons.
 */
public class FeaturedWordsWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
        context.startService(intent);
    }
}
