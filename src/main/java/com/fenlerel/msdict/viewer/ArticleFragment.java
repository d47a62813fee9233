/*
 * Shows dictionary articles in an ArticleView inside a support Fragment and routes what the user
 * does with them. The nested ArticlePresenter handles navigation. It asks DictionaryManager for
 * pages through load callbacks, shows each result and keeps an ArticleHistory of URLs with scroll
 * offsets. It also turns link clicks into anchor scrolls, resource or audio loads, or new article
 * loads. FragmentPresenter, created anew in each onCreateView, adds the toolbar title, sound
 * button, ads and the hand-off of word lookups to MainActivity. The fragment wires the toolbar
 * popup, upgrade banner, text selection and preference listeners, and keeps presenter history in a
 * Bundle while its view is gone.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.article.ArticleContent;
import com.fenlerel.article.ArticlePage;
import com.fenlerel.article.ArticleSource;
import com.fenlerel.article.StyleAttributes;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.engine.data.BookmarkNode;
import com.fenlerel.msdict.engine.data.net.http.NetworkException;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.engine.data.query.QueryParser;
import com.fenlerel.msdict.util.AdProvider;
import com.fenlerel.msdict.utils.ScreenUtils;
import com.fenlerel.msdict.utils.AdsManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

@SuppressLint({"NewApi"})
public class ArticleFragment extends Fragment {
    // Banner row and its label from the inflated layout; updateBanner fills them on every resume.
    private View bannerView;
    private TextView bannerText;
    // The toolbar popup last shown; onStop dismisses it if it is still showing.
    private PopupWindow popupWindow;

    // Posted by preferenceListener only while refreshTask is null. Clearing refreshTask first lets
    // the next preference change post a new one, so a burst of changes before this runs costs a
    // single menu refresh.
    private class MenuRefresher implements Runnable {
        @Override
        public void run() {
            refreshTask = null;
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    // Builds the toolbar dropdown with the text-size bar, the bookmark toggle and share, and
    // always anchors it below the toolbar. The popup is as wide as the toolbar and as tall as its
    // content measured without constraints.
    private void showPopupMenu(final Activity context, Point position) {
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.article_popup, viewGroup);
        int width = toolbar.getWidth();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = view.getMeasuredHeight();

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        SeekBar fontSizeBar = (SeekBar) view.findViewById(R.id.fontSizeBar);
        // TextSize is stored as a string. The default "normal" is not a number, so the parse
        // throws and the bar starts at 3; a saved "5" gives progress 5.
        String fontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("TextSize", "normal");
        int value = 3;
        try {
            value = Integer.valueOf(fontSize);
        }catch (Exception ex) {}
        fontSizeBar.setProgress(value);
        // Each step of the bar writes the size back as a string and applies it to the view. Inside
        // the ScrollView layout it also resizes and reloads the shown entry, so the outer scroll
        // range fits the new text height.
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String fontSize = Integer.valueOf(progress).toString();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("TextSize", fontSize);
                // While the fragment is started, this change also reaches textSizeListener, which
                // applies the same size again.
                edit.commit();
                articleView.setTextSize(fontSize);
                articleView.invalidate();
                // The grandparent test picks out the scroll-container layout. There the view is
                // sized to the whole document, so it must be measured again after a size change.
                if((articleView.getParent().getParent()) instanceof ScrollView){
                    articleView.setMinimumHeight(articleView.getDocumnetLength());
                    articleView.relayout();
                    // forceLoad true skips the premium prompt in loadArticle. getHistoryUrl is
                    // null while a new page is still loading, and then nothing is reloaded.
                    if (presenter.getHistoryUrl() != null) {
                        presenter.loadArticle(presenter.getHistoryUrl(), true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View addBookmark = view.findViewById(R.id.add_bookmark);
        TextView addBookmarkLabel = (TextView) view.findViewById(R.id.add_bookmark_label);
        ImageView bookmarkIcon = (ImageView) view.findViewById(R.id.bookmark_icon);

        // The row offers remove or add depending on whether the current history URL already has a
        // bookmark.
        if (presenter != null && presenter.getHistoryUrl() != null) {
            addBookmark.setVisibility(View.VISIBLE);
            BookmarkNode bookmark = BookmarkStore.getBookmarks(getActivity()).find(presenter.getHistoryUrl());

            if (bookmark != null) {
                addBookmarkLabel.setText(R.string.menu_remove_bookmark);
                bookmarkIcon.setImageResource(R.drawable.fav_orange);
            }
            else {
                addBookmarkLabel.setText(R.string.menu_add_bookmark);
                bookmarkIcon.setImageResource(R.drawable.fav_gray);
            }
        }

        // Without a loaded headword the bookmark row is hidden, and the popup is measured again so
        // that its height shrinks by that row.
        if (presenter.currentUrl == null) {
            addBookmark.setVisibility(View.GONE);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = view.getMeasuredHeight();
            popupWindow.setHeight(height);
        }
        addBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next popup reads the bookmark state afresh, so the label changed by
                // toggleBookmark shows on the next open.
                popupWindow.dismiss();
                toggleBookmark();
            }
        });

        View shareItem = view.findViewById(R.id.share);

        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareArticle();
                popupWindow.dismiss();
            }
        });

        popupWindow.showAsDropDown(toolbar, 0, 0);
    }

    // Walks the view tree depth first. It detaches background drawable callbacks and clears
    // ImageView bitmaps, then empties each group once its children are handled.
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                recycleView(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    // Shows the upgrade banner to non-pro users and to WordNet users without a premium purchase;
    // for everyone else it is hidden. Each later setText replaces the earlier text, so the last
    // matching rule wins. For example, a WordNet user sees menu_remove_ads even when article
    // banner mode is on.
    private void updateBanner() {
        boolean proUser = MSDictApp.isProUser(getContext());
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        if (!proUser || (MSDictApp.isWordNet(getContext()) && !BillingManager.isPremiumPurchased(getActivity()))) {
            bannerView.setVisibility(View.VISIBLE);
            if (dm.isPremiumLocked())
                bannerText.setText(R.string.label_banner_go_premium);
            else {
                // -1 means unknown, and any failure of the license helper keeps it. Only a
                // positive count picks the trial-days message; for example, 5 is formatted into
                // that string.
                int daysLeft = -1;
                try {
                    LicenseHelper helper = LicenseHelper.getInstance(getActivity());
                    daysLeft = helper.getTrialDaysLeft();
                } catch (Exception ignored) {
                }

                String message;
                if (daysLeft > 0)
                    message = String.format(getString(R.string.label_banner_get_full_trial_days), daysLeft);
                else
                    message = getString(R.string.label_banner_get_full);

                bannerText.setText(message);
            }

            // The promo text is appended to whichever message was chosen above; the two overrides
            // below replace the whole text.
            bannerText.setText(bannerText.getText() + Notificator.getPromoText(getActivity()));

            if (MSDictApp.isArticleBannerMode(getContext()))
                bannerText.setText(R.string.label_article_banner);

            if (MSDictApp.isWordNet(getContext()))
                bannerText.setText(R.string.menu_remove_ads);

            // A tap opens the buy-or-rate flow only inside MainActivity, but the analytics event
            // is logged in any host.
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).showBuyOrRate();

                    if (Notificator.isPromoActive(getActivity()))
                        Analytics.logEvent(getActivity(), "Article_Banner_Promo");
                    else
                        Analytics.logEvent(getActivity(), "Article_Banner_Regular");

                }
            });
        }
        else
            bannerView.setVisibility(View.GONE);
    }

    // Sound link found in the current article. It is saved with the instance state and applied to
    // the audio button again in onCreateView.
    private String soundUrl;
    protected Toolbar toolbar;
    // Set when saveRecentWord had no URL or title yet; the page-change listener then calls it
    // again when the next page arrives.
    private boolean pendingReload;

    public ArticleFragment() {
    }

    // Implemented by WordDayActivity. FragmentPresenter.showDocument calls it after each document
    // shown without forceLoad.
    public static interface WordDayListener {
        void openWord(String word,
                             String dictionaryId,
                             boolean focus);
    }

    // Told when a word lookup or link navigation starts, and when an ArticleLoadCallback ends,
    // whether the article was found, not found or the load failed.
    public static interface ArticleFragmentListener {
        public void onLoadStarted();
        public void onLoadFinished();
    };

    // Result handler for lookups made by openWordQuery. Instead of showing the article here, it
    // hands the result to MainActivity: it jumps to the matched word in the list or shows a word
    // list. The second constructor argument is the dictionary path, kept in targetUrl.
    private class ArticleLoadCallback extends DictionaryManager.DictionaryLoadCallback {
        private String queryWord;
        private int wordIndex;
        private boolean hasMatch = false;
        private String targetUrl;
        private ArticleLoadCallback(String url, String dictionary) {
            super(url);
            targetUrl = dictionary;
        }

        @Override
        public void onArticleLoaded(String title, ArticleContent document, String url) {
            super.onArticleLoaded(title, document, url);

            if (listener != null)
                listener.onLoadFinished();

            if (getActivity() instanceof MainActivity) {
                if (hasMatch) {
                    ((MainActivity) getActivity()).showWordAt(wordIndex, targetUrl);
                }
                else {
                    // load full hyper link
                    ((MainActivity) getActivity()).showWordList(url);
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            if (listener != null)
                listener.onLoadFinished();
        }

        @Override
        public void onNotFound(String wordList) {
            if (listener != null)
                listener.onLoadFinished();

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showWordList(wordList);
            }
        }

        @Override
        public void onQueryWord(String word) {
            queryWord = word;
        }

        @Override
        public void onWordIndex(int wordIndex) {
            this.wordIndex = wordIndex;
        }

        @Override
        public void onMatchRange(long wordStart, long wordCount) {
            // A match means the range is exactly (start 1, count 0) or (start 0, count 1). For
            // example, (0, 2) or (1, 1) clear it, which sends onArticleLoaded to showWordList.
            hasMatch = ((wordStart == 1) && (wordCount == 0)) || ((wordStart == 0) && (wordCount == 1));
        }
    }

    private ArticleFragmentListener listener;

    public void setListener(ArticleFragmentListener listener) {
        this.listener = listener;
    }

    // Presenter bound to this fragment's view. It keeps the base navigation and adds two things:
    // host updates after each document, and routing of words and links to MainActivity. host is
    // the owning fragment.
    protected class FragmentPresenter extends ArticlePresenter {
        ArticleFragment host;

        public FragmentPresenter(ArticleView articleView, ArticleFragment host, Bundle state) {
            super(articleView, state);
            this.host = host;
        }

        @Override
        void showDocument(ArticleContent root, boolean forceLoad) {
            super.showDocument(root, forceLoad);

            // A zero height here means the view has not been laid out yet. In the ScrollView
            // layout this leads to one forced reload of the entry further down.
            boolean viewWasInvisible = articleView.getHeight() == 0;
            // The selection menu depends on the document, so an open action mode is refreshed.
            if (actionMode != null) {
                actionMode.invalidate();
            }

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                if (getActivity() instanceof WordDayActivity) {
                    WordDayListener wordDayListener = (WordDayListener) getActivity();
                    // Forced reloads, such as the text-size and layout reloads, do not notify the
                    // word-of-day host again.
                    if (wordDayListener != null && !forceLoad) {
                        wordDayListener.openWord(getCurrentUrl(), getHistoryUrl(), false);
                    }
                }
                // Each new document replaces the sound link, which shows or hides the audio
                // button, and puts its headword in the toolbar.
                host.setSoundUrl(findDataUrl(root));
                host.setTitle(getCurrentUrl());

                // Inside a ScrollView the article view is sized to the full document height
                if((articleView.getParent().getParent()) instanceof ScrollView){
                    ((ScrollView)articleView.getParent().getParent()).scrollTo(0,0);

                    // The height is the full document in pixels, so the outer ScrollView does the
                    // scrolling, not the article view.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, articleView.getDocumentHeightInPixels() );
                    articleView.setLayoutParams(params);
                    articleView.invalidate();
                    // Loads the same history entry again with forceLoad, which bypasses the
                    // premium prompt in loadArticle.
                    if(viewWasInvisible) {
                        String hitoryUrl = getHistoryUrl();
                        if (hitoryUrl != null) {
                            loadArticle(hitoryUrl, true);
                        }
                    }
                }

                // load native ad
                if (host != null && host.getView() != null) {
                    ViewGroup nativeAdContainer = (ViewGroup)host.getView().findViewById(R.id.native_ad);
                    DictionaryManager dictionaryManager = DictionaryManager.getInstance(getViewContext());

                    if (nativeAdContainer != null && AdsManager.isAdsEnabled(getViewContext())) {

                        // The container is emptied for every document, so ads do not pile up
                        // across pages. A native ad takes priority over the banner unit.
                        nativeAdContainer.removeAllViews();

                        if (dictionaryManager.getNativeAd() != null) {
                            int width = nativeAdContainer.getMeasuredWidth();
                            // The native ad height comes from the listAdHeight dimension; the
                            // width comes from the container's last measurement.
                            int height = (int) getActivity().getResources().getDimension(R.dimen.listAdHeight);
                            nativeAdContainer.addView(AdProvider.getInstance().createNativeAd(getViewContext(),
                                    width,
                                    height));
                        }
                        else if (dictionaryManager.getAdUnit() != null) {
                            AdProvider.loadBannerAd(false,
                                    nativeAdContainer,
                                    null,
                                    null,
                                    getViewContext(),
                                    (int)ScreenUtils.dpToPx(nativeAdContainer.getMeasuredWidth()),
                                    (int)ScreenUtils.dpToPx(nativeAdContainer.getMinimumHeight()),
                                    dictionaryManager.getAdUnit(),
                                    true);
                        }
                    }
                }
            }
        }

        /**
         * Looks up a selected word. With a language path, the word goes to the dictionary found
         * for that path. If that dictionary needs premium, the app is locked and it is not the
         * full version, only the buy prompt appears. Without a language path the current
         * dictionary is used. A null word, or a language path that matches no dictionary, ends
         * here without notifying the listener.
         */
        @Override
        public void onWordSelected(String word, String langPath) {
            Analytics.logEvent(getActivity(), "Article_Open_Word");

            if (actionMode != null) {
                actionMode.finish();
            }
            String dictionaryPath = null;
            if (langPath != null) {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance(articleView.getContext());
                DictionaryInfo dictionaryInfo = dictionaryManager.findDictionary(null, langPath);
                if (dictionaryInfo != null) {
                    dictionaryPath = dictionaryInfo.getPath();
                    if (dictionaryInfo.requiresPremium() &&
                            dictionaryManager.isPremiumLocked() &&
                            !MSDictApp.isFullVersion()) {
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).showBuyOrRate();
                        return;
                    }
                }
            }
            else {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
                dictionaryPath = dictionaryManager.getCurrentDictionaryId();
            }
            if (word == null || dictionaryPath == null)
                return;
            if (listener != null)
                listener.onLoadStarted();
            openWordQuery(word, dictionaryPath);
        }

        /**
         * Builds the lookup URL as the dictionary path, then "?", then the type-2 QueryBuilder
         * query for the given text. It loads that URL with an ArticleLoadCallback, so the result
         * goes to MainActivity rather than into this view. The parameter named url holds the word
         * itself.
         */
        protected void openWordQuery(String url,
                                   String langPath) {
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setWord(url);
            queryBuilder.setType((byte) 2);
            url = "?" + queryBuilder.toString();

            if (langPath != null) {
                url = langPath + url;
            }
            ArticleLoadCallback callback = new ArticleLoadCallback(url, langPath);
            DictionaryManager.getInstance(articleView.getContext()).load(callback);
        }

        /**
         * Routes links the same way as ArticlePresenter.onLinkClicked, with three differences. The
         * action mode is closed, audio prompts go through the fragment's activity, and ordinary
         * article links inside MainActivity go to its word list by index or text instead of
         * loading here.
         */
        @Override
        public void onLinkClicked(String url) {
            Analytics.logEvent(MainActivity.getInstance(), "Article_Open_Word");

            if (actionMode != null) {
                actionMode.finish();
            }
            // Open the specified URL
            articleView.clearSelection();
            saveScrollPosition();

            // Relative links resolve against the entry in history. With no history entry, as while
            // a page is still loading, the link is parsed on its own.
            ParsedUrl baseUrl = null;
            if (getHistoryUrl() != null) {
                baseUrl = ParsedUrl.parse(getHistoryUrl());
            }
            ParsedUrl newUrl = ParsedUrl.parse(baseUrl, url);

            // check scheme
            if (newUrl.getScheme() != null && !newUrl.getScheme().equalsIgnoreCase("msdict")) {
                // Open URL in browser
                Uri targetUri = Uri.parse(newUrl.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
                startActivity(intent);
                return;
            }

            // A link that resolves to the entry already shown becomes an in-page jump. "#part"
            // keeps its fragment; anything else becomes "#", which looks up an empty anchor name.
            if (matchesEntry(baseUrl, newUrl)) {
                if (newUrl.getFragment() != null) {
                    url = url.substring(url.indexOf('#'), url.length());
                }
                else {
                    url = "#";
                }
            }

            DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
            if (url.startsWith("#")) {
                String fragment = url.substring(1);
                int offset;

                // The anchor name is tried as written, then as normalized by QueryParser. A
                // normalization failure leaves the offset negative, and then nothing happens.
                offset = articleView.getDocView().findAnchor(fragment);
                if(offset < 0){
                    try {
                        String correctedFragment = QueryParser.normalizeWord(fragment);
                        offset = articleView.getDocView().findAnchor(correctedFragment);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                if (offset >= 0) {
                    int oldOffset = articleView.getCurrentOffset();
                    articleView.scrollToOffset(offset);
                    // History grows only when the scroll actually moved, so a link to where the
                    // view already is adds no entry. goBack later treats these entries as the same
                    // document and only scrolls.
                    if (articleView.getCurrentOffset() != oldOffset) {
                        // Offset changed; store URL in history
                        String firstUrl = getHistoryUrl();
                        if (firstUrl != null) {
                            history.pushUrl(newUrl.toString());
                        }
                    }
                }
            } else if (PathResolver.isResourceUrl(url)) {
                // Cancel current load
                dictionaryManager.cancelLoad(currentLoad);
                currentLoad = new DictionaryManager.DictionaryLoadCallback(newUrl.toString());
                dictionaryManager.load(currentLoad);
            } else if (PathResolver.isSoundUrl(url)) {
                Analytics.logEvent(getActivity(), "Article_Audio", "From_Article");

                boolean pro = MSDictApp.isProUser(getActivity());
                // Audio needs pro when the dictionary manager is premium locked. The prompt
                // depends on the hosting activity, and any other host shows nothing.
                if (dictionaryManager.isPremiumLocked() && !pro) {
                    if (getActivity() instanceof WordDayActivity)
                        ((WordDayActivity)getActivity()).showBuyDialog();
                    else if (getActivity() instanceof MainActivity)
                        ((MainActivity)getActivity()).showBuyOrRate();
                }
                else {
                    // Cancel current load
                    dictionaryManager.cancelLoad(currentLoad);
                    currentLoad = new AudioLoadCallback(newUrl.toString());
                    dictionaryManager.load(currentLoad);
                }
            } else {
                // Open URL.

                if (listener != null)
                    listener.onLoadStarted();

                url = newUrl.toString();
                String dictionaryPath = dictionaryManager.getCurrentDictionaryId();

                if (getActivity() instanceof MainActivity) {

                    // For example, with dictionary path "en" and url "en?idx=42", index 42 jumps
                    // straight to that list position. Otherwise the txt parameter, which may be
                    // null, opens the word list together with the full URL.
                    int index = parseIdxParam(url, dictionaryPath);
                    if (index != -1) {
                        ((MainActivity)getActivity()).showWordAt(index, dictionaryPath);
                    }
                    else {
                        String word = parseTxtParam(url, dictionaryPath);
                        ((MainActivity) getActivity()).showWordListAt(word, dictionaryPath, url);
                    }
                }
                else {
                    // Outside MainActivity the article loads in this view, as in the base class.
                    super.openUrl(url);
                }
            }
        }

        /**
         * Takes the part of the url after the dictionary path and returns the number after its
         * first "?idx=", or -1. For example, with path "en", "en?idx=42" gives 42. "en?idx=42#x"
         * fails to parse and gives -1, and so does a url no longer than the path.
         */
        private int parseIdxParam(String url, String dictionaryPath) {
            int result = -1;
            if (url != null && dictionaryPath != null && url.length() > dictionaryPath.length()) {
                String path = url.substring(dictionaryPath.length());
                int fragmentIndex = path.indexOf("?idx=");
                if (fragmentIndex != -1) {
                    path = path.substring(fragmentIndex + "?idx=".length());
                    try {
                        result = Integer.parseInt(path);
                    }
                    catch (NumberFormatException e) {
                        // invalid URL
                    }
                }
            }
            return result;
        }

        /**
         * Takes the part of the url after the dictionary path and returns the text between "?txt="
         * and the next "#" or the end, or null if "?txt=" is absent. For example, with path "en",
         * "en?txt=cat#sense2" gives "cat" and "en?txt=" gives an empty string. No decoding is
         * applied.
         */
        private String parseTxtParam(String url, String dictionaryPath) {
            String result = null;
            if (url != null && dictionaryPath != null && url.length() > dictionaryPath.length()) {
                String path = url.substring(dictionaryPath.length());
                int fragmentIndex = path.indexOf("?txt=");
                if (fragmentIndex != -1) {
                    fragmentIndex += "?txt=".length();
                    int endIndex = path.indexOf("#",fragmentIndex);
                    path = path.substring(fragmentIndex, endIndex != -1 ? endIndex : path.length());
                    result = path;
                }
            }
            return result;
        }

    }

    // Both are created in onCreateView and set to null in onDestroyView, so the methods that read
    // them need a live view.
    protected ArticleView articleView;
    protected ArticlePresenter presenter;

    // Entry to open when the view is created. It comes from setArticleUrl through the arguments,
    // or from saved state, and it is also the key saved in the recent list.
    protected String articleUrl;

    // Shown, with pendingUrl as its title, only when onCreateView does not open articleUrl.
    private ArticleContent pendingDocument;
    private String pendingUrl;
    // The presenter's history (URLs and scroll positions) while the view is gone, e.g. while the
    // page waits on the back stack; onCreateView restores it.
    private Bundle presenterState;
    protected ImageView audioButton;

    // Non-null while a MenuRefresher is posted and has not run yet.
    private MenuRefresher refreshTask;

    // The open selection action mode, or null; onDestroyActionMode clears it.
    private ActionMode actionMode = null;

    // Set by setupSelectionActions; onCreateView's touch listener hands each touch on to it.
    private View.OnTouchListener selectionTouchListener;

    // Registered in onStart and removed in onStop. It applies a changed TextSize to the view,
    // including changes made by the popup's seek bar.
    private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("TextSize".equals(key)) {
                String textSizePref = sharedPreferences.getString("TextSize", "normal");
                articleView.setTextSize(textSizePref);
            }
        }
    };

    // Listens on the app's own preferences, not the default ones, and turns any change into one
    // deferred options-menu refresh. Nothing happens while the fragment has no view.
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getView() != null && refreshTask == null) {
                refreshTask = new MenuRefresher();
                getView().post(refreshTask);
            }
        }
    };

    // Before a presenter exists, the URL is stored in the arguments for onCreate to read;
    // afterwards it opens at once.
    public void setArticleUrl(String url) {
        if (presenter == null) {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
            getArguments().putString("article-url", url);
        } else {
            presenter.openUrl(url);
        }
    }

    // Stores the link and, once the view exists, shows the audio button, which plays the link
    // through the presenter's link handling. A null link hides the button but keeps its space.
    // Before the view exists the link is only stored, and onCreateView applies it.
    public void setSoundUrl(final String soundUrl) {
        this.soundUrl = soundUrl;
        if (audioButton != null) {
            if (soundUrl != null) {
                audioButton.setVisibility(View.VISIBLE);
                audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.onLinkClicked(soundUrl);
                        Analytics.logEvent(getActivity(), "Article_Audio", "From_Toolbar");
                    }
                });
            } else {
                audioButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean canGoBack() {
        return presenter == null ? false : presenter.canGoBack();
    }

    // The presenter's currentUrl holds the loaded headword, not a URL. Without a presenter the
    // title is an empty string.
    public String getArticleTitle() {
        return presenter != null ? presenter.getCurrentUrl() : "";
    }

    public void goBack() {
        if (presenter != null) {
            presenter.goBack();
        }
    }

    // Bookmarks are keyed by history URL, so nothing counts as bookmarked while a page is loading
    // and getHistoryUrl is null.
    boolean isBookmarked() {
        BookmarkNode root = BookmarkStore.getBookmarks(getActivity());
        return presenter.getHistoryUrl() != null &&
                root.find(presenter.getHistoryUrl()) != null;
    }

    // Removes the bookmark for the current history URL if one exists. Otherwise it adds one titled
    // with the headword and, when several dictionaries are installed, the dictionary name, as in
    // "cat (English-German)". Returns true on the adding branch, false after a removal or when
    // there is no history URL.
    boolean toggleBookmark() {
        // Toggle bookmark state
        BookmarkNode root = BookmarkStore.getBookmarks(getActivity());
        boolean result = false;
        if (presenter.getHistoryUrl() != null) {
            BookmarkNode node = root
                    .find(presenter.getHistoryUrl());
            if (node != null) {
                node.remove();
                BookmarkStore.persistBookmarks(getActivity());
            } else {
                if (presenter.currentUrl != null) {
                    if (presenter.currentDictionary != null)
                        root.addChild(presenter.getCurrentUrl() + " (" + presenter.currentDictionary + ")",
                                presenter.getHistoryUrl());
                    else
                        root.addChild(presenter.getCurrentUrl(),
                            presenter.getHistoryUrl());
                    BookmarkStore.persistBookmarks(getActivity());
                }
                result = true;
            }
        }
        return result;
    }

    // Sends the article's plain text through a chooser, with the headword as subject when it is
    // known.
    void shareArticle() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String title = presenter.getCurrentUrl();
        if (title != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, articleView.getText());
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onMenuItemSelected(item.getItemId());
    }

    // Adds the current entry to the recent list, titled the same way as bookmarks, and saves the
    // list at once. If the URL or title is still empty, for example before the first page has
    // loaded, pendingReload makes the page-change listener call this again.
    public void saveRecentWord() {
        if (!TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(getArticleTitle())) {
            RecentList recentList = RecentList.getInstance(articleView.getContext());
            if (presenter != null && presenter.currentDictionary != null)
                recentList.add(articleUrl, getArticleTitle() + " (" + presenter.currentDictionary + ")");
            else
                recentList.add(articleUrl, getArticleTitle());
            recentList.save(articleView.getContext());
            pendingReload = false;
        }
        else
            pendingReload = true;

    }

    // Saved state wins over arguments, so a restored fragment reopens the URL it last showed
    // rather than the one it was created with. The sound link is restored only together with a
    // saved URL.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
            articleUrl = savedInstanceState.getString("article-url");
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
        } else if (getArguments() != null && getArguments().containsKey("article-url")) {
            articleUrl = getArguments().getString("article-url");
        }
    }

    // Context menu for versions before Honeycomb, which have no action mode. Open and copy appear
    // only with a selection, copy-all only with a non-empty document; the header shows the
    // selection or the headword.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ArticleView articleView = (ArticleView) v;
        String text = articleView.getSelectedText();
        if (text != null) {
            menu.setHeaderTitle(text);
            menu.add(Menu.NONE, R.id.open, Menu.NONE, R.string.menu_open_article);
            menu.add(Menu.NONE, R.id.copy, Menu.NONE, R.string.menu_copy);
        } else if (presenter.getCurrentUrl() != null) {
            menu.setHeaderTitle(presenter.getCurrentUrl());
        }
        if (articleView.getDocumnetLength() > 0) {
            menu.add(Menu.NONE, R.id.copy_all, Menu.NONE, R.string.menu_copy_all);
        }
    }

    // Picks the layout with or without ads and binds the views. It creates a FragmentPresenter
    // from saved state, or from the state kept by onDestroyView, and opens the first content. The
    // presenter constructor already reloads a restored history entry.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        if (!AdsManager.isAdsEnabled(getActivity())
                || DictionaryManager.getInstance(getActivity()).getAdUnit() == null){
            result = inflater.inflate(R.layout.article_no_ad, container, false);
        }
        else {
            result = inflater.inflate(R.layout.article, container, false);
        }
        bannerText = (TextView)result.findViewById(R.id.bannerText);
        articleView = (ArticleView) result.findViewById(R.id.article);
        bannerView = result.findViewById(R.id.banner);
        audioButton = (ImageView) result.findViewById(R.id.icon_audio);
        // savedInstanceState wins when present. presenterState covers a view rebuilt without a new
        // fragment instance, such as a return from the back stack.
        presenter = new FragmentPresenter(articleView, this, savedInstanceState != null ? savedInstanceState : presenterState);
        presenter.setPageChangeListener(new ArticlePresenter.PageChangeListener() {
            @Override
            public void onPageChanged(String title) {
                if (pendingReload)
                    saveRecentWord();
            }
        });

        // Setting a click listener, even an empty one, makes the view clickable.
        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        articleView.setZoomEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String textSizePref = sharedPreferences.getString("TextSize", "normal");
        articleView.setTextSize(textSizePref);

        // From Honeycomb on, a long press starts a support action mode; older versions use the
        // context menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setupSelectionActions();
        } else {
            registerForContextMenu(articleView);
        }

        toolbar = (Toolbar)result.findViewById(R.id.toolbar_article);
        toolbar.requestFocus();

        ((MainActivity)getActivity()).setToolbarTitleVisible(false);
        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(false);

        ImageView menuButton = (ImageView) toolbar.findViewById(R.id.icon_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The computed point is the bottom-left corner of the toolbar on screen.
                int[] location = new int[2];
                toolbar.getLocationOnScreen(location);

                Point p = new Point();
                p.x = location[0];
                p.y = location[1] + toolbar.getHeight();;
                showPopupMenu(getActivity(), p);
            }

        });

        // This listener replaces the one setupSelectionActions installed, so it calls that one
        // itself. It first hides the soft keyboard on every touch, then returns only what the
        // selection listener returns, or false if there is none.
        articleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null)
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                return selectionTouchListener != null && selectionTouchListener.onTouch(v, event);
            }
        });
        // Applies a sound link restored in onCreate or set before the view existed.
        setSoundUrl(soundUrl);

        // An explicit article URL takes precedence over a pending document. A restored history
        // already reopens its current entry at its scroll position.
        if (articleUrl != null && presenter.history.size() == 0) {
            presenter.openUrl(articleUrl);
        } else if (pendingDocument != null) {
            // The pending document is shown with pendingUrl as its title and without forceLoad.
            presenter.setCurrentUrl(pendingUrl);
            presenter.showDocument(pendingDocument, false);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // The presenter is dropped along with the view, and onCreateView creates a new one from
        // the state kept here.
        presenterState = new Bundle();
        presenter.saveState(presenterState);
        // Clears bitmaps and children so the old view's images are released before the view is
        // dropped.
        recycleView(articleView);
        articleView = null;
        presenter = null;

        // An open action mode belongs to the dropped view, so it is ended as well.
        if (actionMode != null) {
            actionMode.finish();
        }

        super.onDestroyView();
    }

    // Shared by the context menu and the action mode. open follows the selected link if there is
    // one, otherwise it looks up the selected word with its language. copy and copy_all put the
    // selection or the whole article text on the clipboard. Unknown ids return false.
    public boolean onMenuItemSelected(int id) {

        boolean result = false;
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (id == R.id.open) {
            if (actionMode != null)
                actionMode.finish();
            if (articleView.getSelectedLink() != null) {
                presenter.onLinkClicked(articleView.getSelectedLink());
            } else {
                presenter.onWordSelected(articleView.getSelectedText(), articleView.getSelectedLanguage());
            }
            result = true;
        } else if (id == R.id.copy) {
            clipboardManager.setText(articleView.getSelectedText());
            result = true;
        } else if (id == R.id.copy_all) {
            clipboardManager.setText(articleView.getText());
            result = true;
        }
        return result;
    }

    // A long press starts the selection action mode, or refreshes it if it is already open. Each
    // touch refreshes it again, so its items follow the selection.
    void setupSelectionActions() {
        articleView.setOnLongClickListener(new View.OnLongClickListener() {
            ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (actionMode != null)
                        actionMode.finish();
                    return onMenuItemSelected(item.getItemId());
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.article_context, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // open is enabled only with selected text, and never when the dictionary
                    // manager reports ad-free; copy follows the selection alone.
                    if (articleView != null) {
                        String selectedText = articleView.getSelectedText();
                        MenuItem menuItem = menu.findItem(R.id.open);
                        menuItem.setEnabled(selectedText != null);
                        DictionaryManager dictionaryManager = DictionaryManager.getInstance(articleView.getContext());
                        if (dictionaryManager.isAdFree())
                            menuItem.setEnabled(false);

                        menu.findItem(R.id.copy).setEnabled(selectedText != null);
                    }
                    return true;
                }
            };

            @Override
            public boolean onLongClick(View v) {
                if (actionMode != null)
                    actionMode.invalidate();
                else
                    actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
                return true;
            }
        });
        selectionTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Make sure that context menu is prepared when action mode is
                // brought up
                if (actionMode != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Posting runs the refresh after the view has handled this touch and updated
                    // its selection.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (actionMode != null) {
                                actionMode.invalidate();
                            }
                        }
                    });
                }

                // Returning false leaves the touch to the view's own handling.
                return false;
            }
        };
        articleView.setOnTouchListener(selectionTouchListener);
    }

    // The add_bookmark item opens the edit dialog for an existing bookmark, or the create dialog
    // when no headword is known. Otherwise it adds a bookmark titled with the headword directly.
    // Other items go to the base class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.add_bookmark) {
            BookmarkNode root = BookmarkStore.getBookmarks(getActivity());
            BookmarkNode bookmark = root
                    .find(presenter.getHistoryUrl());
            if (bookmark != null) {
                BookmarkDialog.newInstance(bookmark).show(getFragmentManager(), null);
            } else if (presenter.currentUrl == null) {
                BookmarkDialog.newInstance(root, presenter.getHistoryUrl())
                        .show(getFragmentManager(), null);
            } else {
                root.addChild(presenter.getCurrentUrl(),
                        presenter.getHistoryUrl());
                BookmarkStore.persistBookmarks(getActivity());
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Clears any items, so the toolbar popup serves as the article's menu.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    // The search view and the banner state are set up again on each resume.
    @Override
    public void onResume() {
        setHasOptionsMenu(false);
        super.onResume();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setupSearchView();
        }
        if (bannerView != null)
            updateBanner();
    }

    // Writes the presenter history plus the article and sound URLs. onCreate reads the URLs back,
    // and onCreateView passes the bundle to the new presenter.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null) {
            presenter.saveState(outState);
        }
        outState.putString("article-url", articleUrl);
        outState.putString("sound-url", soundUrl);

        super.onSaveInstanceState(outState);
    }

    // Registers both listeners, paired with onStop, and applies the stored text size again in case
    // it changed while the fragment was stopped. The view must already exist here.
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(textSizeListener);
        String textSizePref = sharedPreferences.getString("TextSize", "normal");
        articleView.setTextSize(textSizePref);


        MSDictApp.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    // Unregisters both listeners so no preference change reaches a stopped fragment, and closes
    // the popup.
    @Override
    public void onStop() {
        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(textSizeListener);
        MSDictApp.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    // Shows the headword formatted with the app typeface; a null title clears the text.
    void setTitle(String title) {
        TextView textView = (TextView) toolbar.findViewById(R.id.title);
        Typeface typeface = MSDictApp.getTypeface(getActivity());
        if (title != null)
            textView.setText(HeadwordFormatter.format(title, typeface));
        else
            textView.setText("");

        textView.setVisibility(View.VISIBLE);
    }

    // Navigation logic for an ArticleView, which it serves as page source, image drawer and link
    // listener. Every page load goes through loadWordPage, which cancels the previous load, and
    // WordLoadCallback puts the result into history and on screen. isCurrentPage is true from the
    // start of a user navigation until its article arrives, and during that time getHistoryUrl
    // returns null.
    public static class ArticlePresenter implements ArticleSource, ArticleView.ArticleItemDrawer, ArticleView.OnLinkListener {
        /**
         * Name of the dictionary the headword came from. It is set only when more than one
         * dictionary is installed and is used in bookmark and recent titles.
         */
        public String currentDictionary = null;
        /**
         * Allows one image request at a time; set when a request starts and cleared in
         * ImageLoadCallback.onFinished.
         */
        private boolean imageRequestPending = false;
        private ImageCache imageCache;
        ArticleHistory history = new ArticleHistory();
        protected ArticleView articleView;
        private boolean isCurrentPage = true;
        /**
         * Headword of the shown article, not a URL; null from the start of each page load until
         * the article arrives.
         */
        protected String currentUrl = null;
        /**
         * The load in flight. Each new page, resource or audio request cancels it first.
         */
        protected DictionaryManager.DictionaryLoadCallback currentLoad;
        private PageChangeListener pageChangeListener;

        public static  interface PageChangeListener {
            public void onPageChanged(String title);
        }

        /**
         * Registers itself on the view, then replays saved history. Each URL is pushed and given
         * its scroll offset, using the keys written by saveState. If there is any history, the
         * current entry reloads at once as a history page, not a new navigation, so it is not
         * pushed twice.
         */
        public ArticlePresenter(ArticleView articleView, Bundle state) {
            this.articleView = articleView;
            this.articleView.setImageLoader(this);
            this.articleView.setImageDrawer(this);
            this.articleView.setOnLinkListener(this);

            if (state != null) {
                int historySize = state.getInt("history-size", 0);
                for (int i = 0; i < historySize; i++) {
                    String url = state.getString("article-url" + i);
                    history.pushUrl(url);
                    int offset = state.getInt("article-offset" + i);
                    history.setCurrentPosition(offset);
                }

                if (history.size() > 0) {
                    isCurrentPage = false;
                    loadWordPage(history.getCurrentUrl(), false, false);
                }
            }
        }

        /**
         * Called by the view for named pages. It starts a load if needed and returns whatever is
         * cached now, which may be a placeholder or null.
         */
        @Override
        public ArticlePage getPage(String name) {

            // Find article source in cache
            loadResource(name, false);
            return imageCache.get(name);
        }

        public String getCurrentUrl() {
            return currentUrl;
        }

        public void setCurrentUrl(String currentUrl) {
            this.currentUrl = currentUrl;
        }

        /**
         * Walks the nodes through next() from root and returns null when no link matches. For
         * example, a type 7 link "snd?data" matches but "snd?data=1" does not, because an
         * &-separated token must equal "data" exactly, ignoring case.
         */
        public String findDataUrl(ArticleContent root) {
            String dataUrl = null;
            // Links without attribute 1 or without "?" are skipped; the first one with a "data"
            // query token is the sound URL.
            outer_loop: for (ArticleContent p = root; p != null; p = p.next()) {
                // Check for link to sound
                if (p.getType() == 7) {
                    String linkUrl = p.getAttribute(1);
                    if (linkUrl == null) {
                        continue;
                    }
                    int queryStartIndex = linkUrl.indexOf("?");
                    if (queryStartIndex >= 0) {
                        String query = linkUrl.substring(queryStartIndex + 1);
                        for (StringTokenizer st = new StringTokenizer(query, "&"); st
                                .hasMoreTokens();) {
                            String token = st.nextToken();
                            if ("data".equalsIgnoreCase(token)) {
                                dataUrl = linkUrl;
                                break outer_loop;
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }
            return dataUrl;
        }

        /**
         * Draws image pages. An unloaded page that has a source is requested with force, so images
         * skipped while the cache was full are fetched once drawn. Nothing is drawn until the page
         * holds a bitmap.
         */
        @Override
        public void drawItem(Canvas canvas, Paint paint, int x, int y,
                           ArticlePage page) {
            ImagePage imagePage = (ImagePage) page;
            if (!imagePage.isLoaded() && imagePage.getSourceUrl() != null) {
                loadResource("?" + imagePage.getSourceUrl(), true);
            }
            Bitmap bitmap = imagePage.getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }

        public void saveState(Bundle outState) {
            // The current scroll position is stored first, so the top entry reopens where the user
            // was.
            saveScrollPosition();
            // Forward entries are dropped before writing, so only the entries up to the current one
            // reach the bundle.
            history.removeForwardEntries();

            outState.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                outState.putString("article-url" + i, history.getUrl(i));
                outState.putInt("article-offset" + i, history.getPosition(i));
            }
        }

        /**
         * Sets the document after reading the ad flag from the dictionary manager. Subclasses do
         * their own work after calling this.
         */
        void showDocument(ArticleContent root, boolean forceLoad) {
            boolean adEnabled = !DictionaryManager.getInstance(articleView.getContext()).isAdFree();
            articleView.setAdEnabled(adEnabled);

            articleView.setDocument(root);
        }

        public void setPageChangeListener(PageChangeListener pageChangeListener) {
            this.pageChangeListener = pageChangeListener;
        }

        /**
         * Wraps a bundled drawable as an image page that is already loaded. Its size is rowBytes ×
         * height; for example, 100 rows of 400 bytes give 40,000.
         */
        private ImagePage loadImageResource(int resourceId) {
            Bitmap bitmap = BitmapFactory.decodeResource(articleView.getResources(), resourceId);
            ImagePage imagePage = new ImagePage(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight(), null);
            return imagePage;
        }

        /**
         * Decodes the missing-image drawable only once; after that, the bitmap kept by ImagePage
         * is reused by every presenter.
         */
        private void ensureMissingImage() {
            if (ImagePage.getMissingImage() == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(articleView.getResources(), R.drawable.missing_image);
                ImagePage.setMissingImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
            }
        }

        /**
         * The first parameter is used as the word and the second as the language path for finding
         * a dictionary. A premium-locked dictionary stops at the buy prompt of the running
         * MainActivity, if any. A missing dictionary path still opens the query, without a path
         * prefix.
         */
        @Override
        public void onWordSelected(String langPath, String query) {
            articleView.clearSelection();
            saveScrollPosition();
            String dictionaryPath = null;
            if (query != null) {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance(articleView.getContext());
                DictionaryInfo dictionaryInfo = dictionaryManager.findDictionary(null, query);
                if (dictionaryInfo != null) {
                    dictionaryPath = dictionaryInfo.getPath();
                    if (dictionaryInfo.requiresPremium() &&
                            dictionaryManager.isPremiumLocked() &&
                            !MSDictApp.isFullVersion()) {
                        MainActivity activity = MainActivity.getInstance();
                        if (activity != null)
                            activity.showBuyOrRate();
                        return;
                    }
                }
            }
            else {
                DictionaryManager dictionaryManager = DictionaryManager.getInstance(articleView.getContext());
                dictionaryPath = dictionaryManager.getCurrentDictionaryId();
            }
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setWord(langPath);
            queryBuilder.setType((byte) 2);
            String url = "?" + queryBuilder.toString();

            if (dictionaryPath != null) {
                url = dictionaryPath + url;
            }
            openUrl(url);
        }

        /**
         * Starts loading the named resource unless it is already loaded.
         *
         * @param name resource name
         * @param force request the load even if the image cache reports it is full
         */
        void loadResource(String name, boolean force) {
            // Queue resource load (if necessary)
            if (imageCache.containsKey(name)) {
                // A loaded entry needs nothing more; a cached placeholder falls through so that
                // its request can be started.
                ImagePage img = imageCache.get(name);
                if ((img != null) && img.isLoaded()) {
                    // Already loaded
                    return;
                }
            }

            // Names of the form "?" plus a query that parse as type 2 are images. A placeholder is
            // cached under the full name, and at most one request is started. Other query types
            // fall through to the bundled names below, none of which begin with "?", so nothing
            // happens for them.
            if (name.length() > 1 && name.charAt(0) == '?') {
                QueryParser queryParser = new QueryParser();
                if (queryParser.parse(name.substring(1))) {
                    if (queryParser.getType() == 2) {
                        ensureMissingImage();
                        // Create a placeholder object for the image
                        if (imageCache.get(name) == null) {
                            ImagePage imageObject = new ImagePage(name.substring(1));
                            imageCache.put(name, imageObject);
                        }
                        // For example, with the cache full, calls from getPage (force false) only
                        // add placeholders, while calls from drawItem (force true) still start a
                        // request.
                        boolean fire = !imageCache.isFull() || force;

                        if (!imageRequestPending && fire) {
                            imageRequestPending = true;
                            DictionaryManager dictionaryManager = DictionaryManager
                                    .getInstance(articleView.getContext());
                            dictionaryManager.load(new ImageLoadCallback(name));
                        }
                        // Returns even when another request is pending; this image is tried again
                        // on a later draw or getPage call.
                        return;
                    }
                }
            }

            // Fixed names map to bundled drawables, which are decoded and cached at once; any
            // other name is left uncached.
            if (name.equals("A")) {
                ImagePage imagePage = loadImageResource(R.drawable.a);
                imageCache.put(name, imagePage);
            } else if (name.equals("E")) {
                ImagePage imagePage = loadImageResource(R.drawable.e);
                imageCache.put(name, imagePage);
            } else if (name.equals("I")) {
                ImagePage imagePage = loadImageResource(R.drawable.i);
                imageCache.put(name, imagePage);
            } else if (name.equals("AUK")) {
                ImagePage imagePage = loadImageResource(R.drawable.auk);
                imageCache.put(name, imagePage);
            } else if (name.equals("AUS")) {
                ImagePage imagePage = loadImageResource(R.drawable.aus);
                imageCache.put(name, imagePage);
            } else if (name.equals("Play")) {
                ImagePage imagePage = loadImageResource(R.drawable.dict_icons_66);
                imageCache.put(name, imagePage);
            }
        }

        /**
         * Starts loading a page. The old load is cancelled, the headword cleared, the view reset
         * and a fresh image cache allocated before the new request, so images from the previous
         * page are not reused. pushToHistory only records the scroll position of the page being
         * left; the URL enters history when WordLoadCallback sees a new document.
         */
        protected void loadWordPage(String url, boolean pushToHistory, boolean forceLoad) {
            if (pushToHistory) {
                saveScrollPosition();
            }
            // Load selected word page
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(articleView.getContext());

            // Cancel current load
            dictionaryManager.cancelLoad(currentLoad);

            currentUrl = null;
            // The forceLoad flag, not pushToHistory, reaches showDocument.
            currentLoad = new WordLoadCallback(url, forceLoad);
            articleView.reset();
            allocateImageCache();
            dictionaryManager.load(currentLoad);
        }

        /**
         * True when b names the same entry as a: each of b's scheme, host and path is either
         * missing or equal to a's, ignoring case. Fragments are not compared. A null a never
         * matches.
         */
        boolean matchesEntry(ParsedUrl a, ParsedUrl b) {
            return (a != null)
                    && ((b.getScheme() == null ||
                    b.getScheme().equalsIgnoreCase(a.getScheme())) &&
                    (b.getHost() == null ||
                            b.getHost().equalsIgnoreCase(a.getHost())) &&
                    (b.getPath() == null ||
                            b.getPath().equalsIgnoreCase(a.getPath())));
        }

        /**
         * Routes a clicked link after resolving it against the history entry. A scheme other than
         * msdict opens externally through ACTION_VIEW, and a link into the shown entry becomes an
         * anchor jump. Resource and sound URLs start their own loads in place of the current one,
         * and anything else opens as a new article.
         */
        @Override
        public void onLinkClicked(String url) {
            articleView.clearSelection();
            saveScrollPosition();
            ParsedUrl baseUrl = null;
            if (getHistoryUrl() != null) {
                baseUrl = ParsedUrl.parse(getHistoryUrl());
            }
            ParsedUrl newUrl = ParsedUrl.parse(baseUrl, url);

            if (newUrl.getScheme() != null && !newUrl.getScheme().equalsIgnoreCase("msdict")) {
                // Open URL in browser
                Uri targetUri = Uri.parse(newUrl.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
                articleView.getContext().startActivity(intent);
                return;
            }

            if (matchesEntry(baseUrl, newUrl)) {
                if (newUrl.getFragment() != null) {
                    url = url.substring(url.indexOf('#'), url.length());
                }
                else {
                    url = "#";
                }
            }

            DictionaryManager dictionaryManager = DictionaryManager
                    .getInstance(articleView.getContext());

            if (url.startsWith("#")) {
                String fragment = url.substring(1);
                int offset;

                // The empty fragment from a bare "#" goes through the same anchor lookup.
                offset = articleView.getDocView().findAnchor(fragment);
                if(offset < 0){
                    try {
                        String correctedFragment = QueryParser.normalizeWord(fragment);
                        offset = articleView.getDocView().findAnchor(correctedFragment);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                if (offset >= 0) {
                    int oldOffset = articleView.getCurrentOffset();
                    articleView.scrollToOffset(offset);
                    if (articleView.getCurrentOffset() != oldOffset) {
                        // Offset changed; store URL in history
                        String firstUrl = getHistoryUrl();
                        if (firstUrl != null) {
                            history.pushUrl(newUrl.toString());
                        }
                    }
                }
            } else if (PathResolver.isResourceUrl(url)) {
                // Cancel current load
                dictionaryManager.cancelLoad(currentLoad);
                currentLoad = new DictionaryManager.DictionaryLoadCallback(newUrl.toString());
                dictionaryManager.load(currentLoad);
            } else if (PathResolver.isSoundUrl(url)) {
                Analytics.logEvent(getViewContext(), "Article_Audio", "From_Article");

                boolean pro = MSDictApp.isProUser(articleView.getContext());
                if (dictionaryManager.isPremiumLocked() && !pro) {
                    // If the host's prompt throws, an Activity context is sent back to
                    // MainActivity with CLEAR_TOP and is then finished.
                    try {
                        if (articleView.getContext() instanceof WordDayActivity)
                            ((WordDayActivity)articleView.getContext()).showBuyDialog();
                        else if (articleView.getContext() instanceof MainActivity)
                            ((MainActivity) articleView.getContext()).showBuyOrRate();
                    }
                    catch (Exception e) {
                        if (articleView.getContext() instanceof Activity) {
                            Activity activity = (Activity)articleView.getContext();
                            Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            articleView.getContext().startActivity(intent);
                            activity.finish();
                        }
                    }
                } else {
                    // Cancel current load
                    dictionaryManager.cancelLoad(currentLoad);
                    currentLoad = new AudioLoadCallback(newUrl.toString());
                    dictionaryManager.load(currentLoad);
                }
            } else {
                // Open URL.
                url = newUrl.toString();
                DictionaryManager.getInstance(articleView.getContext()).getCurrentDictionaryId();

                openUrl(url);
            }
        }

        public Context getViewContext() {
            return articleView.getContext();
        }

        /**
         * Receives one image request started by loadResource. onFinished frees the one-request
         * slot whether or not an image decoded.
         */
        class ImageLoadCallback extends DictionaryManager.DictionaryLoadCallback {
            ImageLoadCallback(String name) {
                super(name);
            }

            /**
             * Same tree walk as the fragment's recycleView; here it releases the whole article
             * view when decoding runs out of memory.
             */
            private void recycleView(View view) {
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                }
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(null);
                }
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                        recycleView(((ViewGroup) view).getChildAt(i));
                    ((ViewGroup) view).removeAllViews();
                }
            }

            @Override
            public void onResourceLoaded(String name, int type, InputStream in) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                    try {
                        in.close();
                    }
                    catch (Exception e) {}
                }
                catch (OutOfMemoryError e) {
                    // On out-of-memory the user is warned, the article view's images and children
                    // are released and a garbage collection is requested; the image stays a
                    // placeholder.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    Toast.makeText(articleView.getContext(),
                            "Your app is low on virtual memory and might crash. Please restart app.",
                            Toast.LENGTH_LONG).show();
                    recycleView(articleView);
                    System.gc();
                    return;
                }
                // Data that does not decode gives no bitmap; the placeholder stays.
                if (bitmap == null) {
                    return;
                }
                // The key is rebuilt as "?" plus the parsed path. It must equal the key
                // loadResource used for the placeholder for the loaded image to replace it.
                name = "?" + ParsedUrl.parse(name).getPath();
                imageCache.put(name,
                        bitmap,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        bitmap.getRowBytes() * bitmap.getHeight());

                // A new image changes the layout, so the view is laid out again and returned to
                // the scroll position it had.
                int currentPosition = articleView.getDocView().getScrollPosition();
                articleView.relayout();
                articleView.scrollToOffset(currentPosition);
            }

            @Override
            public void onFinished() {
                imageRequestPending = false;
            }

        }

        /**
         * The budget is 8 times the screen's pixel count; for example, 1080 × 1920 = 2,073,600
         * pixels gives 16,588,800. A new cache replaces the old one on every page load.
         */
        void allocateImageCache() {
            DisplayMetrics metrics = articleView.getResources().getDisplayMetrics();
            int pixels = metrics.heightPixels * metrics.widthPixels;
            int cacheSize = 8 * pixels;
            imageCache = new ImageCache(cacheSize);
        }

        public void openUrl(String url) {
            loadArticle(url, false);
        }

        /**
         * A locked non-pro user gets the premium prompt and nothing loads, unless forceLoad is
         * set. Otherwise the page loads as a new navigation, so getHistoryUrl stays null until it
         * arrives.
         */
        public void loadArticle(String url, boolean forceLoad) {
            boolean proUser = MSDictApp.isProUser(articleView.getContext());
            DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
            if (!proUser && dm.isPremiumLocked() && !MSDictApp.isProUser(articleView.getContext())
                    && !forceLoad) {
                DialogHelper.showPremiumPrompt(articleView.getContext(), null);
            }
            else {
                isCurrentPage = true;
                loadWordPage(url, true, forceLoad);
            }
        }

        /**
         * Resolves otherUrl relative to url, then compares the two with matchesEntry.
         */
        boolean isSameEntry(String url, String otherUrl) {
            ParsedUrl parsedUrl = ParsedUrl.parse(url);
            return matchesEntry(parsedUrl, ParsedUrl.parse(parsedUrl, otherUrl));
        }

        void saveScrollPosition() {
            // Save document location
            if (history.size() > 0 && articleView != null) {
                history.setCurrentPosition(articleView.getDocView().getScrollPosition());
            }
        }

        /**
         * URL of the entry on screen, or null while a new navigation is loading.
         */
        String getHistoryUrl() {
            return isCurrentPage ? null : history.getCurrentUrl();
        }

        /**
         * During a new navigation even a single history entry counts, since going back returns to
         * it; otherwise the history decides.
         */
        public boolean canGoBack() {
            return isCurrentPage ? history.size() > 0 : history.canGoBack();
        }

        /**
         * From a loaded page it saves the scroll offset and steps back. If the previous entry is
         * the same document, as after an anchor jump, it only scrolls. While a new navigation is
         * loading it reloads the current history entry instead. Either reload is a history page,
         * so WordLoadCallback restores its offset without pushing.
         */
        public void goBack() {
            if (!isCurrentPage) {
                saveScrollPosition();
                if (!history.canGoBack()) {
                    return;
                }
                String url = history.getCurrentUrl();
                history.goBack();
                // Same entry: only scroll to the stored position
                if (isSameEntry(url, history.getCurrentUrl())) {
                    articleView.scrollToOffset(history.getCurrentPosition());
                    return;
                }
            } else if (history.size() == 0) {
                return;
            }
            isCurrentPage = false;
            loadWordPage(history.getCurrentUrl(), false, false);
        }

        /**
         * Plays type 2 resources through SpeexUtils; any other type shows the unsupported-format
         * error.
         */
        class AudioLoadCallback extends DictionaryManager.DictionaryLoadCallback {
            AudioLoadCallback(String name) {
                super(name);
            }

            @Override
            public void onResourceLoaded(String name, int type, InputStream in) {
                if (type == 2) {
                    SpeexUtils.createAudioTrack(in);
                } else {
                    String message = getContext().getString(R.string.msg_unsupported_file_format);
                    DialogHelper.showError(articleView.getContext(),
                            message,
                            null);
                }
            }

        }

        /**
         * Handles page loads started by loadWordPage. It fills in the headword and dictionary
         * name, and decides between returning to a history entry and pushing a new one. It also
         * builds status pages for not-found and network errors, and passes forceLoad to each
         * showDocument it makes.
         */
        class WordLoadCallback extends DictionaryManager.DictionaryLoadCallback {
            String requestedWord;
            boolean forceLoad = false;

            public WordLoadCallback(String url, boolean forceLoad) {
                super(url);
                this.forceLoad = forceLoad;
            }

            /**
             * requestedWord, reported through onQueryWord, picks between the word and the document
             * message. For example, "No entry for %s." gives a paragraph "No entry for ", a styled
             * node holding the word, and a tail "."; without %s the whole message is one
             * paragraph.
             */
            @Override
            public void onNotFound(String url) {
                if (articleView != null) {
                    ArticleContent root = createMessageRoot();
                    String message;
                    if (requestedWord == null) {
                        message = articleView.getResources().getString(R.string.document_not_found);
                    } else {
                        message = articleView.getResources().getString(R.string.word_not_found);
                    }
                    ArticleContent paragraph = root.addChild(1);
                    int wordIndex = message.indexOf("%s");
                    if (wordIndex >= 0) {
                        message.substring(0, wordIndex);
                        paragraph.setText(message.substring(0, wordIndex));
                        // Insert the requested word in place of %s
                        ArticleContent wordNode = root.addChild(3);
                        StyleAttributes wordAttributes = new StyleAttributes();
                        wordAttributes.color = 0L;
                        wordAttributes.alignment = 2;
                        wordAttributes.flags = 576;
                        wordNode.setStyle(wordAttributes);
                        wordNode.addChild(1).setText(requestedWord);
                        ArticleContent tail = root.addChild(1);
                        // Skips the two characters of %s.
                        wordIndex += 2;
                        tail.setText(message.substring(wordIndex));
                    } else {
                        paragraph.setText(message);
                    }
                    showDocument(root, forceLoad);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Only network errors get a message page. It holds a link to the URL being loaded
                // so the user can retry. Other errors show an empty document.
                if (articleView != null && NetworkException.class.isInstance(throwable)) {
                    ArticleContent root = createMessageRoot();
                    root.addChild(1).setText(articleView.getResources().getString(R.string.msg_network_error));
                    ArticleContent link = root.addChild(12).addChild(7);

                    // Link to the current entry
                    StyleAttributes linkAttributes = new StyleAttributes();
                    linkAttributes.decoration = 1;
                    linkAttributes.color = Color.BLUE;
                    linkAttributes.flags = 8704;
                    link.setStyle(linkAttributes);
                    // Attribute 1 holds the link target, the same attribute findDataUrl reads.
                    link.setAttribute(1, getUrl());
                    link.addChild(1).setText(articleView.getResources().getString(R.string.label_retry));
                    showDocument(root, forceLoad);
                }
                else
                    showDocument(null, false);
                super.onError(throwable);
            }

            @Override
            public void onQueryWord(String name) {
                requestedWord = name;
            }

            @Override
            public void onArticleLoaded(String name, ArticleContent root, String url) {
                // Only a non-empty name updates the headword. The dictionary name is looked up
                // only when more than one dictionary is installed; otherwise it is cleared.
                if (name != null && name.length() > 0) {
                    DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());
                    String dictionaryName = null;
                    if (dictionaryManager.getDictionaries().length > 1)
                        for (DictionaryInfo di : dictionaryManager.getDictionaries())
                            if (di.getPath().equals(dictionaryManager.getCurrentDictionaryId()))
                                dictionaryName = di.getName();
                    currentDictionary = dictionaryName;
                    currentUrl = name;
                }
                // Matching the history URL means a return to a history entry through goBack or
                // restored state. Nothing is pushed, and the saved offset is restored if it is
                // positive.
                if (url.equals(getHistoryUrl())) {
                    showDocument(root, forceLoad);
                    int offset = history.getCurrentPosition();
                    if (offset > 0) {
                        articleView.scrollToOffset(offset);
                    }
                } else {
                    // New document; add it to history
                    isCurrentPage = false;
                    if (pageChangeListener != null)
                        pageChangeListener.onPageChanged(name);
                    history.pushUrl(url);
                    showDocument(root, forceLoad);
                    String fragment = ParsedUrl.parse(url).getFragment();
                    if (fragment != null) {
                        int offset;

                        offset = articleView.getDocView().findAnchor(fragment);

                        if (offset < 0) {
                            try {
                                String correctedFragment = QueryParser
                                        .normalizeWord(fragment);

                                offset = articleView.getDocView().findAnchor(correctedFragment);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only positive offsets scroll; an anchor at 0 leaves the view where
                        // showDocument put it.
                        if (offset > 0) {
                            // Move to specified offset
                            System.out.println("Moving to fragment offset: " + offset);
                            articleView.scrollToOffset(offset);
                        }
                    }
                }
            }

            /**
             * Root node for both status pages, with margins of 12 on each side and gray text
             * (0x808080).
             */
            ArticleContent createMessageRoot() {

                // Base document for status messages
                StyleAttributes attrs = new StyleAttributes();
                attrs.leftMargin = 12;
                attrs.topMargin = 12;
                attrs.rightMargin = 12;
                attrs.bottomMargin = 12;
                attrs.color = 0x808080;
                attrs.flags = 514;
                ArticleContent root = ArticleContent.create(0);
                root.setStyle(attrs);
                return root;
            }

        }
    }
}
