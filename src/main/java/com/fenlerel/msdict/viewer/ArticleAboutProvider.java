/*
 * Supplies the "about" page for a dictionary source as a bitmap and draws it in an article view.
 * getPage matches the source name without regard to case and picks a bundled image, which
 * loadResourceBitmap decodes and shrinks to the width limit set at construction. drawItem later
 * paints the BitmapSize it produced. Unknown names get a blank white strip instead of an image.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.article.ArticlePage;
import com.fenlerel.article.ArticleSource;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class ArticleAboutProvider implements ArticleSource, ArticleView.ArticleItemDrawer {
	Context appContext;
	int maxWidth;
	int screenHeight;

	public ArticleAboutProvider(Context context, Display display) {
		appContext = context.getApplicationContext();
		// The width limit is four fifths of the display width and is taken once here; for example,
		// a 1080-pixel-wide display gives 864.
		maxWidth = display.getWidth() * 4 / 5;
		screenHeight = display.getHeight();
	}

	@Override
	public ArticlePage getPage(String uri) {
		BitmapSize ret;
		if (uri.equalsIgnoreCase("Cambridge"))
			ret = loadResourceBitmap(R.drawable.cambridge_about);
		else if (uri.equalsIgnoreCase("Collins"))
			ret = loadResourceBitmap(R.drawable.collins_about);
		else if (uri.equalsIgnoreCase("WordNet"))
			ret = loadResourceBitmap(R.drawable.wn_about);
        else if (uri.equalsIgnoreCase("Duden"))
            ret = loadResourceBitmap(R.drawable.duden_about);
		else if (uri.equalsIgnoreCase("Catalana"))
			ret = loadResourceBitmap(R.drawable.catalana_about);
        	else if (uri.equalsIgnoreCase("Vox"))
            		ret = loadResourceBitmap(R.drawable.vox_about);
		else if (uri.equalsIgnoreCase("Handmark"))
			ret = loadResourceBitmap(R.drawable.about);
		else {
			// Blank one-pixel-high white strip for unknown sources
			int size = Math.min(320, maxWidth);
			// The strip is at most 320 pixels wide and never wider than the limit, so it fits the
			// same bound as the decoded images.
			int[] pixels = new int[size];
			Arrays.fill(pixels, 0xffffffff);
			Bitmap b = Bitmap.createBitmap(pixels, size, 1, Bitmap.Config.ARGB_8888);
			ret = new BitmapSize(b);
		}
		return ret;
	}

	BitmapSize loadResourceBitmap(int rid) {
		Bitmap article = BitmapFactory.decodeResource(appContext.getResources(), rid);
		if (article.getWidth() > maxWidth) {
			// The height keeps the aspect ratio, and the multiplication is done before the
			// division: a 1200x600 image with a limit of 864 becomes 864x432. Images narrower than
			// the limit keep their own size and are never enlarged.
			int height = (article.getHeight() * maxWidth) / article.getWidth();
			article = Bitmap.createScaledBitmap(article, maxWidth, height, true);
		}
		return new BitmapSize(article);
	}

	@Override
	public void drawItem(Canvas canvas, Paint paint, int width, int height, ArticlePage page) {
		// The cast holds only for pages produced by getPage above.
		canvas.drawBitmap(((BitmapSize)page).bitmap, width, height, paint);
	}
}
