/*
 * Shows a swipeable ViewPager with one ArticleFragment page per URL passed in, starting at a given
 * index. The selected index and its URL are tracked through onPageSelected and saved across
 * recreation along with the URL list. When the primary page changes, the adapter tells a host
 * activity that implements WordDayListener which word and URL are on screen. The pages call back
 * into this fragment to show and hide the progress bar while loading. On resume it also sets up
 * the MainActivity toolbar and, once per install, shows a swipe hint that fades out.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.monetization.Analytics;

import java.util.ArrayList;

public class ArticlePagerFragment extends Fragment implements
        android.support.v4.view.ViewPager.OnPageChangeListener,
        ArticleFragment.ArticleFragmentListener
{
    /**
     * In milliseconds. It is used as the delay before the hint's fade starts, as the fade's
     * duration, and as the delay before the hint is set to GONE.
     */
    private static final long SWIPE_HINT_SHOW_TIME = 2000L;

    private ViewPager pager;
    private ArrayList<String> urls;
    private ArticlePagerAdapter pagerAdapter;
    private int position;
    /**
     * -1 means no scroll callback has been seen yet.
     */
    private int lastScrollPage = -1;
    private String currentUrl;
    /**
     * True only after a fresh creation without saved state. onCreateView clears it after its one
     * onPageSelected call.
     */
    private boolean initialized;

    private TextView swipeHint;
    private ProgressBar progressBar;

    /**
     * position is the index into urls of the page shown first.
     */
    public static ArticlePagerFragment newInstance(ArrayList<String> urls, int position)
    {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("urls", urls);
        bundle.putInt("position", position);
        ArticlePagerFragment f = new ArticlePagerFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onLoadStarted()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFinished()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            // -1 unless the arguments carry a position. currentUrl is set only for an index inside
            // the list, so e.g. three URLs with position 3 leave it null.
            position = -1;
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                if (bundle.containsKey("urls"))
                {
                    urls = bundle.getStringArrayList("urls");
                }
                if (bundle.containsKey("position"))
                {
                    position = bundle.getInt("position");
                }
                if (urls != null && position < urls.size() && position >= 0)
                {
                    currentUrl = urls.get(position);
                }
            }
            initialized = true;
        }
        else
        {
            // These keys are the ones written by onSaveInstanceState.
            if (savedInstanceState.containsKey("position"))
            {
                position = savedInstanceState.getInt("position");
            }
            if (savedInstanceState.containsKey("url"))
            {
                currentUrl = savedInstanceState.getString("url");
            }
            if (savedInstanceState.containsKey("urls"))
            {
                urls = savedInstanceState.getStringArrayList("urls");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.article_pager, container, false);
        pager = (ViewPager) v.findViewById(R.id.pagerArticle);
        swipeHint = (TextView) v.findViewById(R.id.textSwipe);
        progressBar = (ProgressBar) v.findViewById(R.id.progressLoadArticle);
        // The child fragment manager makes the article pages belong to this fragment rather than
        // to the activity.
        pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        // The listener is attached before the adapter and the starting item are set.
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
        if (initialized)
        {
            onPageSelected(position);
            initialized = false;
        }

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaching the listener stops the old pager from calling back into this fragment after
        // its view is gone.
        if (pager != null)
        {
            pager.removeOnPageChangeListener(this);
        }
    }

    /** The article page on screen; null before the pager shows one. */
    Fragment getCurrentFragment()
    {
        return pagerAdapter != null ? pagerAdapter.getCurrentFragment() : null;
    }

    private class ArticlePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * The object last handed to setPrimaryItem, which is the page on screen.
         */
        private Fragment currentFragment;

        private ArticlePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        private Fragment getCurrentFragment()
        {
            return currentFragment;
        }

        @Override
        public int getCount()
        {
            // Zero pages when the list is null or empty.
            return urls != null && urls.size() > 0 ? urls.size() : 0;
        }

        @Override
        public Fragment getItem(int position)
        {
            ArticleFragment f = new ArticleFragment();
            Bundle b = new Bundle();
            b.putString("article-url", urls.get(position));
            f.setArguments(b);
            // The listener lets the page's load start and finish toggle this fragment's progress
            // bar.
            f.setListener(ArticlePagerFragment.this);
            return f;
        }

        // Pages restored from saved state are not made by getItem, so the listener is set here too.
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The pager can give back a page restored from saved state here, so the cast relies on
            // every page being an ArticleFragment.
            Object item = super.instantiateItem(container, position);
            ((ArticleFragment) item).setListener(ArticlePagerFragment.this);
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            // The pager calls this repeatedly for the same page. The identity check reports to the
            // host only when a different page becomes primary.
            if (getCurrentFragment() != object)
            {
                currentFragment = (Fragment) object;
                // The host gets the new page's title, or "" with no fragment, and its URL. The
                // page then records itself as a recent word.
                if (pagerAdapter != null && getActivity() instanceof ArticleFragment.WordDayListener)
                {
                    String word = "";
                    if(currentFragment!=null){
                        word = ((ArticleFragment)currentFragment).getArticleTitle();
                    }
                    ((ArticleFragment.WordDayListener) getActivity()).openWord(word, urls.get(position), false);
                    if (currentFragment != null)
                        ((ArticleFragment) currentFragment).saveRecentWord();
                }
            }

            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // The first callback only records the page. Each later change of the leftmost visible page
        // index logs one Article_Scroll event, e.g. a swipe from page 2 to 3 logs once.
        if (lastScrollPage == -1)
        {
            lastScrollPage = position;
        }
        else if (lastScrollPage != position)
        {
            lastScrollPage = position;
            Analytics.logEvent(getActivity(), "Article_Scroll");
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // currentUrl and position change only when a different page is selected.
        if (this.position != position)
        {
            if (urls != null)
            {
                currentUrl = urls.get(position);
            }
            this.position = position;
        }
    }

    @Override
    public void onResume()
    {
        // The host must be a MainActivity, because its toolbar is reconfigured here without a type
        // check.
        super.onResume();
        ((MainActivity) getActivity()).setToolbarTitleVisible(false);
        ((MainActivity) getActivity()).clearToolbarMenu();
        ((MainActivity) getActivity()).setupSearchView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // On the first resume ever, this only clears "before-ad". On the next resume the hint
        // shows and "swipe-shown" is set, and later resumes do neither.
        if (prefs.getBoolean("before-ad", true))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("before-ad", false);
            editor.apply();
        }
        else if (!prefs.getBoolean("swipe-shown", false))
        {
            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setInterpolator(new AccelerateInterpolator());
            fade.setStartOffset(SWIPE_HINT_SHOW_TIME);
            fade.setDuration(SWIPE_HINT_SHOW_TIME);

            // The constructor's false argument lets the fade keep its own accelerate interpolator.
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fade);

            if (swipeHint != null)
            {
                swipeHint.setVisibility(View.VISIBLE);
                swipeHint.setAnimation(animation);
                // The hint is hidden after SWIPE_HINT_SHOW_TIME, whatever state the animation is
                // in.
                swipeHint.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeHint.setVisibility(View.GONE);
                    }
                }, SWIPE_HINT_SHOW_TIME);
            }

            // The flag is stored even when the layout has no hint view, so the hint is never
            // retried.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("swipe-shown", true);
            editor.apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads back when the fragment is recreated.
        outState.putString("url", currentUrl);
        outState.putInt("position", position);
        outState.putStringArrayList("urls", urls);
    }
}
