/*
 * Shows a word-of-the-day article in a single fragment and manages an ad bar below it, using a
 * static image banner as a fallback when no ad arrives. The shown date lives in wordDate, which
 * the article fragment reports back through onDateChanged and which survives recreation through
 * the saved-state bundle. refreshAds builds the ad view lazily on first use and later only shows
 * or reloads it, while the ad listeners call swapViews so that either the banner or the ad
 * occupies the slot. A premium purchase triggers an ad refresh and stores the premium flag.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.common.util.DelayedRunner;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.utils.AdsManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Calendar;

public class WordDayActivity extends FragmentActivity implements BillingManager.BillingListener, MSDictApp.ViewerHost,
		ArticleFragment.WordDayListener, WordDayArticleFragment.OnDateChangedListener {
	/**
	 * Kept so a dialog created by showBuyDialog can be reused and later dismissed by
	 * showWordFragment.
	 */
	private PremiumDialogFragment buyFragment;
	boolean startedFromMain = false;
	/**
	 * Milliseconds since the epoch; stays 0 if a restored bundle has no "date" entry.
	 */
	private long wordDate;
	private View adView;
	private ImageView adBanner;
	private DelayedRunner delayedRunner = null;
	/**
	 * True after the banner has replaced a failed ad; openWord passes it as forceReload so the
	 * next word triggers a fresh request.
	 */
	boolean fallbackShown = false;

	private void showFragment(Fragment f) {
		// Replacing rather than adding keeps a single fragment in the content container.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
	}

	/**
	 * Swaps only when newView is detached and oldView is attached, so a repeated failure or
	 * success callback is a no-op. The new view is appended at the end of the parent, not at the
	 * old view's index. Example: a failed load calls swapViews(adView, adBanner), the ad leaves
	 * the layout and fallbackShown becomes true; a later success swaps back but leaves the flag
	 * set.
	 */
	private void swapViews(View oldView, View newView) {
		if (newView == null || newView.getParent() != null) {
			return;
		}
		if (oldView == null || oldView.getParent() == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) oldView.getParent();
		parent.removeView(oldView);
		parent.addView(newView);
		if (oldView == adView) {
			fallbackShown = true;
		}
	}

	private void refreshAds(boolean forceReload) {
		// Together these clauses hide ads whenever isAdsEnabled is false or the Play services check
		// fails; the free-version flag does not change the outcome.
		if ((MSDictApp.isFreeVersion(this) && !AdsManager.isAdsEnabled(this))
				|| !MainActivity.checkPlayServices()
				|| !(MSDictApp.isFreeVersion(this)) && !AdsManager.isAdsEnabled(this)) {
			if (adView != null)
				adView.setVisibility(View.GONE);
			if (adBanner != null)
				adBanner.setVisibility(View.GONE);
			return;
		}
		// With no ad unit from the dictionary manager, nothing is created or requested and
		// adRequested ends false.
		DictionaryManager dm = DictionaryManager.getInstance(this);
		String unit = dm.getAdUnit();
		// true when a new ad request has been started
		boolean adRequested;
		if (unit != null) {
			if (adBanner == null) {
				// The banner is built once and reused; it is not added to the layout here, only by
				// swapViews when an ad fails.
				adBanner = new ImageView(this);
				if (MSDictApp.isTablet()) {
					adBanner.setImageResource(R.drawable.ad_banner_tablet);
				} else {
					adBanner.setImageResource(R.drawable.ad_banner_phone);
				}
				adBanner.setBackgroundColor(Color.parseColor("#b0000000"));//$NON-NLS-1$
				adBanner.setVisibility(View.VISIBLE);
				adBanner.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.dictionary-apps.example/mobile"));//$NON-NLS-1$
						startActivity(intent);
					}
				});
			} else {
				adBanner.setVisibility(View.VISIBLE);
			}
			if (adView == null) {
				if (dm.isInMobiAds()) {
					// The InMobi layout is inflated into main_view first, since findViewById can
					// only locate ad_view_inmobi once it is attached.
					ViewGroup parent = (ViewGroup) findViewById(R.id.main_view);
					parent.addView(LayoutInflater.from(this).inflate(R.layout.ad_bar_inmobi, null, false));
					adView = findViewById(R.id.ad_view_inmobi);
					((IMAdView) adView).setAppId(unit);
					((IMAdView) adView).setIMAdListener(new IMAdListener() {

						@Override
						public void onShowAdScreen(IMAdView arg0) {
						}

						@Override
						public void onLeaveApplication(IMAdView arg0) {
						}

						@Override
						public void onDismissAdScreen(IMAdView arg0) {
						}

						@Override
						public void onAdRequestFailed(IMAdView arg0, IMAdRequest.ErrorCode arg1) {
							swapViews(adView, adBanner);
						}

						@Override
						public void onAdRequestCompleted(IMAdView arg0) {
							swapViews(adBanner, adView);
						}
					});
					((IMAdView) adView).loadNewAd();
				} else {
					// Listener is set before loadAd so the first load result already reaches
					// swapViews.
					adView = new AdView(this);
					((AdView) adView).setAdUnitId(unit);
					((AdView) adView).setAdSize(AdSize.SMART_BANNER);
					((AdView) adView).setBackgroundColor(Color.parseColor("#b0000000"));//$NON-NLS-1$
					((AdView) adView).setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							swapViews(adView, adBanner);
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							swapViews(adBanner, adView);
						}
					});
					ViewGroup parent = (ViewGroup) findViewById(R.id.main_view);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					parent.addView(adView, lp);
					((AdView) adView).loadAd(new AdRequest.Builder().build());
				}
				// A freshly created view has just issued its first request, so the forceReload
				// block below must not request again.
				adRequested = true;
			} else {
				adView.setVisibility(View.VISIBLE);
				adRequested = false;
			}
			// Reloads an existing view only on request; a view created in this same call is
			// skipped through adRequested.
			if (forceReload && adView != null && !adRequested) {
				if (adView instanceof IMAdView) {
					((IMAdView) adView).loadNewAd();
				} else if (adView instanceof AdView) {
					((AdView) adView).loadAd(new AdRequest.Builder().build());
				}
				adRequested = true;
			}
		} else {
			adRequested = false;
		}

		// Any new request clears the fallback mark; the listeners will set it again if the banner
		// has to replace the ad.
		if (adRequested) {
			fallbackShown = false;
		}
	}

	private void showWordFragment() {
		// Closes an open premium dialog before the article fragment takes over the content
		// container.
		if (buyFragment != null) {
			buyFragment.dismiss();
		}
		showFragment(WordDayArticleFragment.newInstance(wordDate));
	}

	@Override
	public void onBillingReady() {
	}

	@Override
	public void onFragmentShown(Fragment fragment, String tag) {
	}

	@Override
	public void onDateChanged(long date) {
		// Kept so onSaveInstanceState and a rebuilt fragment use the date the user last navigated
		// to.
		wordDate = date;

	}

	@Override
	public void openWord(String word, String dictId, boolean background) {
		// The word is passed to the displayed fragment only when it is the word-of-the-day
		// article; other fragments are left untouched.
		Fragment articleFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (articleFragment instanceof WordDayArticleFragment) {
			((WordDayArticleFragment) articleFragment).setWord(word);
			((WordDayArticleFragment) articleFragment).refresh();
		}
		DictionaryManager dm = DictionaryManager.getInstance(this);
		// Ads are refreshed only while the dictionary manager has no current word, reloading just
		// when the fallback banner is showing.
		if (dm.getCurrentWord() == null) {
			refreshAds(fallbackShown);
		}
	}

	@Override
	public void onPremiumPurchased() {
		refreshAds(false);
		// commit writes the flag synchronously before the in-memory flag and purchase query are
		// updated.
		MSDictApp.getPreferences(this).edit().putBoolean("isPremium", true).commit();//$NON-NLS-1$
		MSDictApp.premium = true;
		EventTracker.getInstance().queryPurchases("inapp");//$NON-NLS-1$
	}

	public boolean isMultiPane() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	public void showBuyDialog() {
		try {
			// Lazily created once; show may throw IllegalStateException after state is saved,
			// which is swallowed below so the call does nothing.
			if (buyFragment == null) {
				buyFragment = new PremiumDialogFragment();
			}
			buyFragment.show(getSupportFragmentManager(), "Buy fragment");//$NON-NLS-1$
		} catch (IllegalStateException ex) {
			// ignored
		}
	}

	@Override
	public void onBackPressed() {
		// When opened from elsewhere, MainActivity is started with CLEAR_TOP so leaving this
		// screen lands on the main screen instead of exiting.
		if (!startedFromMain) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start shows today's word; a recreation restores the saved date.
		if (savedInstanceState == null) {
			wordDate = Calendar.getInstance().getTimeInMillis();
		} else {
			if (savedInstanceState.containsKey("date")) {
				wordDate = savedInstanceState.getLong("date");
			}
		}
		startedFromMain = getIntent().getBooleanExtra("startedFromMain", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.orangeDarkColor));
		}

		// The runnable may fire off the UI thread, so refreshAds, which touches views, is posted
		// with runOnUiThread.
		delayedRunner = new DelayedRunner(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshAds(false);
					}
				});
			}
		});

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Called on every create, so a fragment restored by the framework is replaced by one built
		// from wordDate.
		showWordFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// onCreate has already shown the fragment; it is rebuilt from wordDate, which
			// onDateChanged keeps current, only when none is shown.
			if (!isFinishing() && getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
				showWordFragment();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same "date" key that onCreate reads back.
		outState.putLong("date", wordDate);
		super.onSaveInstanceState(outState);
	}
}
