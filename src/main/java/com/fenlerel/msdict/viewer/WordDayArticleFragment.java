/*
 * Shows a word-of-the-day article for one date, built on ArticleFragment with its own toolbar of
 * buttons. The date lives in calendar: the arrow buttons move it a day at a time, call loadDate,
 * and report the new timestamp to the host through OnDateChangedListener. loadDate runs a
 * DictionaryManager task seeded from the date to pick an article URL, and retries when the pick
 * fails validation. WordDayLinkHandler keeps external, in-dictionary, anchor, absolute and
 * relative links in this fragment and sends other in-app links to a fresh MainActivity. The date
 * is read from the arguments or saved state in onCreate and saved again in onSaveInstanceState.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.utils.AdsManager;
import com.fenlerel.msdict.viewer.dialogs.WordDayInfoFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class WordDayArticleFragment extends ArticleFragment
{
    /**
     * Formats the date label as a two-digit day, the full English month name and a four-digit
     * year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    /**
     * Holds the shown date. The arrow handlers change this object in place, and loadDate replaces
     * it with whatever Calendar it is given.
     */
    private Calendar calendar = Calendar.getInstance();
    private OnDateChangedListener dateListener;

    private TextView dateText;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView closeButton;
    private ImageView shareButton;
    private ImageView favoriteButton;
    private ImageView infoButton;

    class WordDayLinkHandler extends FragmentPresenter
    {
        public WordDayLinkHandler(ArticleView articleView, ArticleFragment parent, Bundle savedInstanceState)
        {
            super(articleView, parent, savedInstanceState);
        }

        @Override
        public void openWordQuery(String word, String dictUrl)
        {
            // Stays null unless DictionaryManager knows a dictionary for dictUrl, in which case
            // the query is appended to that dictionary's path.
            String pseudoUrl = null;
            if (dictUrl != null)
            {
                DictionaryManager mger = DictionaryManager.getInstance(articleView.getContext());
                DictionaryInfo dinfo = mger.findDictionary(null, dictUrl);
                if (dinfo != null)
                    pseudoUrl = dinfo.getPath();
            }

            QueryBuilder querybuilder = new QueryBuilder();
            querybuilder.setWord(word);
            querybuilder.setType((byte) 2);
            String query = '?' + querybuilder.toString();

            // open a url in this app
            Uri uri = Uri.parse(pseudoUrl != null ? pseudoUrl + query : query);
            // The query opens in MainActivity with CLEAR_TOP, and this activity finishes.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri, getContext().getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            WordDayArticleFragment.this.startActivity(intent);
            WordDayArticleFragment.this.getActivity().finish();
        }

        @Override
        public void openUrl(String url)
        {
            articleView.stopScrolling();
            // Scroll position is saved before any navigation below can replace the page.
            saveScrollPosition();       // save current scroll position

            ParsedUrl purl = null;
            // A link is resolved against the current history URL when there is one, and parsed
            // alone otherwise.
            if(getHistoryUrl() != null)
            {
                purl = ParsedUrl.parse(getHistoryUrl());
            }

            ParsedUrl parsedUrl = ParsedUrl.parse(purl, url);

            // Only schemes other than msdict are handed off here. A link with no scheme falls
            // through to the checks below.
            if (parsedUrl.getScheme() != null && !parsedUrl.getScheme().equalsIgnoreCase("msdict"))
            {
                // handle http, mailto, etc... in a default manner
                super.openUrl(url);
                return;
            }

            if (matchesEntry(purl, parsedUrl))
            {
                // an entry in the same dictionary
                super.openUrl(url);
                return;
            }

            if (url.startsWith("#"))
            {
                // an anchor inside the same page, handled the default way
                super.openUrl(url);
            }
            else if (PathResolver.isAbsoluteLink(url))
            {
                // an absolute url (full path)
                // handle this the default way
                super.openUrl(url);
            }
            else if (PathResolver.isRelativeLink(url))
            {
                // this is also handled in the default way
                super.openUrl(url);
            }
            else
            {
                // open a url in this app
                Uri uri = Uri.parse(url);
                // Reached by msdict or schemeless links that are not anchors, absolute links or
                // relative links. They open in MainActivity, and the word-of-the-day activity
                // finishes.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, getContext().getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                WordDayArticleFragment.this.startActivity(intent);
                WordDayArticleFragment.this.getActivity().finish();
            }
        }
    }

    private void setupArticleView(Bundle savedInstanceState)
    {
        articleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        articleView.setZoomEnabled(true);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The article text size comes from the "TextSize" preference, "normal" when unset.
        String textSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(textSize);

        // The argument URL is opened only on first creation. On recreation the presenter was
        // already given the saved state.
        if(savedInstanceState == null && getArguments() != null)
        {
            String url = getArguments().getString("article-url");
            if(url != null)
            {
                presenter.openUrl(url);
            }
        }
    }

    private void loadDate(final Calendar date)
    {
        final FragmentActivity activity = getActivity();
        // Nothing happens once the fragment is detached from its activity.
        if (activity == null)
            return;

        // Loading goes ahead only for pro users or when MainActivity.isNoDictionaryInstalled
        // returns true.
        if (!MSDictApp.isProUser(getActivity()) &&
            !MainActivity.isNoDictionaryInstalled(getActivity()))
            return;

        Calendar current = Calendar.getInstance();

        calendar = date;

        // decide if to activate the right button
        Calendar nextday = (Calendar) date.clone();
        // The right arrow is disabled when the day after the given date is later than now. E.g.
        // for today's date, adding a day gives a moment after now, so the arrow is disabled.
        nextday.add(Calendar.DAY_OF_MONTH, 1);
        if(nextday.after(current))
        {
            rightButton.setImageResource(R.drawable.arrow_right);
            rightButton.setEnabled(false);
        }
        else
        {
            rightButton.setImageResource(R.drawable.arrow_full_right);
            rightButton.setEnabled(true);
        }

        DictionaryManager dm = DictionaryManager.getInstance(activity);

        // A Random built from one seed yields the same sequence every time, so one seed always
        // leads to the same pick.
        final long dateSeed = MSDictApp.BaseTask.seedFor(date);
        Random r = new Random(dateSeed);
        // With more than one dictionary, one value is drawn and thrown away before the task uses
        // r, which shifts the sequence it sees.
        if (dm.getDictionaries().length > 1)
            r.nextInt(2);

        MSDictApp.BaseTask dayTask = new MSDictApp.BaseTask(dm.getDictionaries(), r)
        {
            @Override
            public void execute()
            {
                // articleUrl below is the task's own field, read after super.execute() has run.
                super.execute();

                // A null word leaves the page and date label unchanged. A word that fails
                // isValid() makes this method run again for the same date with a new task.
                if (articleUrl != null)
                {
                    if (isValid(articleUrl, activity))
                    {
                        // The fragment's own articleUrl is set as well as the page shown, so later
                        // actions refer to this word.
                        WordDayArticleFragment.this.articleUrl = articleUrl;
                        setArticleUrl(articleUrl);
                        // format date
                        dateText.setText(dateFormat.format(date.getTime()));
                    }
                    else
                        loadDate(date);
                }
            }
        };
        // The task runs through DictionaryManager, not directly.
        DictionaryManager.getInstance(activity).runTask(dayTask);
    }

    private void showUnavailable()
    {
        // Hides the article and its actions, disables both arrows, and shows the premium prompt
        // without a click handler.
        articleView.setVisibility(View.INVISIBLE);
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
        rightButton.setImageResource(R.drawable.arrow_right);
        leftButton.setImageResource(R.drawable.arrow_left);
        favoriteButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        audioButton.setVisibility(View.INVISIBLE);
        DialogHelper.showPremiumPrompt(getActivity(), (DialogInterface.OnClickListener) null);
    }

    private void setupLeftButton()
    {
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // BaseTask.counter is reset before each date change, as it is in onCreateView.
                MSDictApp.BaseTask.counter = 0;
                // calendar is moved back a day in place, loaded, and its new timestamp is reported
                // to the host.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                loadDate(calendar);
                dateListener.onDateChanged(calendar.getTimeInMillis());
            }
        });
    }

    private void setupRightButton()
    {
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same as the left arrow, one day forward. loadDate then decides whether this
                // arrow stays enabled.
                MSDictApp.BaseTask.counter = 0;
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                loadDate(calendar);
                dateListener.onDateChanged(calendar.getTimeInMillis());
            }
        });
    }

    private void setupCloseButton()
    {
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast needs a WordDayActivity host. Unless that activity came from
                // MainActivity, MainActivity is opened with CLEAR_TOP before finishing.
                if (!((WordDayActivity) getActivity()).startedFromMain)
                {
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                getActivity().finish();
            }
        });
    }

    private void setupFavoriteButton()
    {
        favoriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The icon follows toggleBookmark's result, using the same two images that
                // updateBanner picks from isBookmarked.
                if(toggleBookmark())
                    favoriteButton.setImageResource(R.drawable.fav_white);
                else
                    favoriteButton.setImageResource(R.drawable.fav_white_2);
            }
        });
    }

    private void setupShareButton()
    {
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareArticle();
            }
        });
    }

    private void setupInfoButton()
    {
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The info fragment is added on the back stack under the tag "WOTDInfo".
                // commitAllowingStateLoss avoids an exception if state was already saved.
                FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                tr.addToBackStack(null);
                tr.add(new WordDayInfoFragment(), "WOTDInfo");
                tr.commitAllowingStateLoss();
            }
        });
    }

    void updateBanner()
    {
        // update bookmark button image
        ImageView fav =(ImageView)getActivity().findViewById(R.id.icon_favorite);
        // The icon is found through the activity's views rather than the favoriteButton field.
        if(isBookmarked())
            fav.setImageResource(R.drawable.fav_white);
        else
            fav.setImageResource(R.drawable.fav_white_2);
    }

    // WordDayActivity calls these when the shown article changes: the title and the favourite icon
    // follow it.
    public void setWord(String word)
    {
        setTitle(word);
    }

    public void refresh()
    {
        updateBanner();
    }

    public interface OnDateChangedListener
    {
        /**
         * The new date in milliseconds since the epoch.
         */
        void onDateChanged(long timetamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On first creation the host must implement OnDateChangedListener. Without a "date"
        // argument, calendar keeps the current time.
        if (savedInstanceState == null)
        {
            if (!(getActivity() instanceof OnDateChangedListener))
            {
                throw new IllegalStateException("ArticleFragmentWordDay must be contained " +
                                                     "inside an Activity that implements " +
                                                     "OnDateChangedListener"
                                                 );
            }
            dateListener = (OnDateChangedListener) getActivity();

            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("date"))
            {
                calendar.setTimeInMillis(bundle.getLong("date"));
            }
        }
        else
        {
            // On recreation a host without the interface is tolerated, and dateListener stays null.
            if (getActivity() instanceof OnDateChangedListener)
                dateListener = (OnDateChangedListener) getActivity();

            if (savedInstanceState.containsKey("date"))
            {
                calendar.setTimeInMillis(savedInstanceState.getLong("date"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Resets the shared BaseTask counter each time a view is created.
        MSDictApp.BaseTask.counter = 0;

        final View view = inflateLayout(inflater, container);

        // find sub-views
        articleView = (ArticleView) view.findViewById(R.id.article);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_article);
        closeButton = (ImageView) view.findViewById(R.id.icon_close);
        dateText = (TextView) view.findViewById(R.id.date);
        // The label shows today until the loadDate task sets the loaded date.
        dateText.setText(dateFormat.format(Calendar.getInstance().getTime()));
        leftButton = (ImageView) view.findViewById(R.id.icon_left);
        rightButton = (ImageView) view.findViewById(R.id.icon_right);
        favoriteButton = (ImageView) view.findViewById(R.id.icon_favorite);
        shareButton = (ImageView) view.findViewById(R.id.icon_share);
        infoButton = (ImageView) view.findViewById(R.id.icon_info);
        audioButton = (ImageView) view.findViewById(R.id.icon_audio);

        // The presenter must exist before setupArticleView, which opens the argument URL through
        // it.
        presenter = new WordDayLinkHandler(articleView, this, savedInstanceState);
        // Every page change inside the article saves the word as recent.
        presenter.setPageChangeListener(new ArticlePresenter.PageChangeListener()
        {
            @Override
            public void onPageChanged(String url)
            {
                saveRecentWord();
            }
        });

        setupArticleView(savedInstanceState);

        setupLeftButton();
        setupRightButton();
        setupCloseButton();
        setupFavoriteButton();
        setupShareButton();
        setupInfoButton();

        boolean hasPremium = MSDictApp.isProUser(getActivity());
        final DictionaryManager mger =
                DictionaryManager.getInstance(getActivity());

        // The date loads for pro users or when the manager has no dictionaries. Otherwise the
        // unavailable state is shown.
        if (hasPremium || !mger.hasDictionaries() || MSDictApp.isProUser(getActivity()))
        {
            // give a try to the dict
            loadDate(calendar);

            setHasOptionsMenu(false);
        }
        else
            showUnavailable();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The date is saved under the key that onCreate reads back on recreation.
        outState.putLong("date", calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container)
    {
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        // The layout with ads is used only when ads are enabled and a dictionary is selected.
        final boolean diWorking = (dm.getSelectedDictionary() != null);

        if( AdsManager.isAdsEnabled(getActivity()) &&
            diWorking)
            return inflater.inflate(R.layout.article_word_day, container, false);
        else
            return inflater.inflate(R.layout.article_word_day_no_ad, container, false);
    }

    /**
     * timestamp is in milliseconds and becomes the "date" argument read in onCreate.
     */
    public static WordDayArticleFragment newInstance(long timestamp)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("date", timestamp);
        WordDayArticleFragment f = new WordDayArticleFragment();
        f.setArguments(bundle);
        return f;
    }
}
