/*
 * Runs the main screen of a dictionary viewer: a toolbar search field, a side drawer menu, and one
 * or two fragment panes (category_pane and details_pane) whose arrangement follows the
 * multi_pane_layout resource flag. Links, intents and drawer choices are routed into those panes
 * as search lists, article pagers, tables of contents, bookmarks, history or settings. After each
 * back-stack change, updateLayout, updatePanes and updateDrawerSelection work out pane visibility
 * and the checked drawer row again from whatever fragments the panes hold. onResume gets the
 * dictionary loaded, through a callback when needed, and onDictionaryReady then replays the
 * pending intent and runs the license, registration, ad and pending-purchase checks in that order.
 * Around this sit banner and interstitial ads, buy, rate and redeem dialogs, a storage-permission
 * request loop, and a draggable floating button that opens an invite dialog.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.common.util.DelayedRunner;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.engine.data.query.DictionaryLink;
import com.fenlerel.msdict.engine.data.query.ParsedUrl;
import com.fenlerel.msdict.engine.data.query.PathResolver;
import com.fenlerel.msdict.engine.data.query.QueryBuilder;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.registration.RedeemDialogFragment;
import com.fenlerel.msdict.registration.RegistrationSubmitter;
import com.fenlerel.msdict.registration.RegistrationUtils;
import com.fenlerel.msdict.utils.AdsManager;
import com.fenlerel.msdict.utils.NetworkUtils;
import com.fenlerel.msdict.utils.ScreenUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;
import com.fenlerel.msdict.viewer.dictionary.info.ProductInfo;
import com.fenlerel.msdict.viewer.invite.InviteFriendsDialog;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// main activity hosting the side menu and the dictionary panes
public class MainActivity extends AppCompatActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback,
		AdapterView.OnItemClickListener,
		BillingManager.BillingListener,
		RegistrationSubmitter.RegistrationCallback,
		MSDictApp.ViewerHost,
		AboutDictionaryFragment.RegistrationHost,
		HistoryFragment.HistoryOpenListener,
		SearchResultsFragment.SearchHost,
		ArticleFragment.WordDayListener,
		BaseListFragment.TocHost,
		BookmarksFragment.BookmarkPathListener {

    /**
     * When null, onKeyDown and onSearchRequested skip expanding the search action, so typed keys
     * are left to the default handling.
     */
    protected MenuItem searchMenuItem = null;
    /**
     * checkPendingPurchase shows or hides this item according to billing availability, but only
     * when it is non-null.
     */
    protected MenuItem upgradeMenuItem = null;
    protected MenuItem registerMenuItem = null;
    
    /**
     * Toolbar search field; setupSearchView installs its listeners in onStart and onStop removes
     * the query listener again, so lookups only run while the activity is started.
     */
    protected SearchView searchView;
    protected DrawerLayout drawerLayout;
    protected ListView drawerList = null;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Language pushed into the search field; it survives recreation through onSaveInstanceState
     * and onRestoreInstanceState under the key MainActivity.SearchLanguage.
     */
    protected String searchLanguage;

    /**
     * Created by loadInterstitial and dropped by hideAds; while it is null, maybeShowInterstitial
     * returns false and leaves the shared counter untouched.
     */
    InterstitialAd interstitialAd;

    /**
     * Held as a plain View because updateAds may put either an AdView or an IMAdView here; pause,
     * resume and destroy are forwarded only when it is an AdView.
     */
    View adView;
    /**
     * Fallback image that swapViews exchanges with adView, depending on whether an ad request
     * succeeded or failed.
     */
    ImageView adBanner;
    /**
     * Recorded in onActionModeStarted so that showInDetailsPane can finish it before the details
     * fragment is replaced.
     */
    ActionMode actionMode;

    /**
     * Assigned in onCreate and read by the static getInstance and checkPlayServices, which return
     * early when it is still null.
     */
    private static MainActivity instance = null;
    private FrameLayout globalView;
	private Button circleButton;
	private PremiumDialogFragment buyFragment;
	/**
	 * Holds the EventTracker singleton; the purchase and redeem paths read
	 * EventTracker.getInstance() into it again before each use.
	 */
	private EventTracker billingManager;
	/**
	 * Last known search list fragment. It can be null or refer to a fragment no longer in a pane,
	 * so openSearch and showSearchResults look it up from the panes again.
	 */
	private SearchResultsFragment searchFragment;
	/**
	 * When fired, runs refreshViews(false) through runOnUiThread, so the refresh touches views on
	 * the UI thread whichever thread fires it.
	 */
	private DelayedRunner delayedRunner;
	private Snackbar snackbar;
	private AlertDialog permissionDialog;
	private InviteFriendsDialog inviteDialog;
	/**
	 * Number of storage-permission requests made by this instance; once a slow denial arrives with
	 * the count at 2 or more, onRequestPermissionsResult finishes the activity.
	 */
	private int permissionRequestCount;
	/**
	 * Set by checkPermissionJustRequested; checkStoragePermission reads it later to decide whether
	 * to show the settings dialog.
	 */
	private boolean permissionJustRequested;
	/**
	 * Time of the last permission request in milliseconds; zero means no request is pending, and
	 * it is reset to zero after a grant.
	 */
	private long lastPermissionRequestTime;
	/**
	 * Left and top of the floating button saved before it animates to the screen centre, so
	 * animateCircleToEdge can return it there.
	 */
	private int circleX;
	private int circleY;
	/**
	 * Created at the end of onCreate; periodicRunnable reposts itself through it.
	 */
	private Handler handler;

	/**
	 * Keeps the current fragment and layout in step with the back stack; with
	 * finishOnEmptyBackStack set, emptying the stack closes the activity instead.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener = 
			new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0
					&& finishOnEmptyBackStack) {
				finish();
			} else {
				// make sure current fragment is used
				List<Fragment> list = getSupportFragmentManager().getFragments();
				// The last entry of getFragments() is taken as the fragment shown most recently;
				// an empty or null list leaves no current fragment.
				if ((list != null) && (list.size() > 0)) {
					currentFragment = list.get(list.size() - 1);
				} else {
					currentFragment = null;
				}
				// Every back-stack change re-runs the full layout pass, which also fixes the panes
				// and the drawer check.
				updateLayout();
			}
		}
	};

    /**
     * Reopens the search list; onStop removes this runnable from the search field's queue, so a
     * post that is still pending cannot run after the activity stops.
     */
    private Runnable refreshRunnable = new Runnable() {
    	@Override
    	public void run() {
    		openSearch();
    	}
    };

    /**
     * Refreshes AdsManager and posts itself again 60,000 ms (1000 * 60) later, so once started it
     * repeats every minute until its callbacks are removed from handler.
     */
    private Runnable periodicRunnable = new Runnable() {
		@Override
		public void run() {
			AdsManager.getInstance().refresh(MainActivity.this);
			handler.postDelayed(periodicRunnable, 1000 * 60);
		}
	};
	
	/**
	 * Read by backStackListener; goBack clears it before popping, so a pop started there never
	 * finishes the activity.
	 */
	private boolean finishOnEmptyBackStack = false;
	private Fragment currentFragment;
	private boolean adNeedsReload = false;
	private boolean premiumChecked = false;
	/**
	 * When true, onDictionaryReady feeds getIntent() through onNewIntent. It is false after a
	 * state restore and whenever an intent was already handled while resumed.
	 */
	boolean shouldHandleIntent = true;
	/**
	 * Set true in onDictionaryReady rather than in onResume, so it stays false until the
	 * dictionary is loaded; onNewIntent stores intents for replay while it is false.
	 */
	boolean resumed = false;
	/**
	 * Suppresses the download prompt for this instance only; the persistent choice lives in the
	 * preference suppres-download-prompt.
	 */
	boolean downloadPromptSuppressed = false;
	/**
	 * Non-null while the download prompt is up; maybeShowDownloadPrompt treats a non-null value as
	 * a prompt already being shown.
	 */
	AlertDialog downloadPromptDialog = null;
	/**
	 * Query text waiting to be written back into the search field by searchQueryUpdater; set on
	 * submit and by openWord.
	 */
	String pendingSearchQuery = null;
	boolean interstitialShown = false;
	int interstitialCount = 0;
	boolean licenseShown = false;
	/**
	 * The newest word lookup started from the search field; results from any older callback are
	 * ignored.
	 */
	LocateCallback locateCallback = null;

	// Looks up the typed word and selects the row of the first entry not before it
	class LocateCallback extends DictionaryManager.DictionaryLoadCallback {
		LocateCallback(String url) {
			super(url);
		}

		@Override
		public void onWordIndex(int index) {
			// The identity check drops results from a lookup that a later keystroke has already
			// replaced, and the list must still have an adapter to update.
			if ((locateCallback == this) && (searchFragment != null)
					&& (searchFragment.getListAdapter() != null)) {
				QueryBuilder b = new QueryBuilder();
				b.setType((byte) 1);
				b.setPosition(index);
				String url = getUrl();
				// Keeps the callback URL up to and including its first '?' and appends the new
				// query, so "base?old" becomes "base?" plus the builder text; a URL without '?'
				// gives an empty prefix.
				searchFragment.updateSearch(url.substring(0, url.indexOf('?') + 1) + b.toString());
			}
		}
	}

    /********************************
     *********** Listeners **********
     ********************************/
    
    // called when dismissing search view
	@Override
	public void onSearchDismiss() {
		// Dismissing the search field tears down the search list state through closeSearch.
		closeSearch();
	}

	/**
	 * Builds the pager word list around startWord: its idx= number is binary-searched in the
	 * adapter and up to 35 rows on each side are taken. Returns the position of startWord in list,
	 * or -1. For example, with 100 rows and a match at row 10, rows 0 to 45 are scanned. An empty
	 * adapter gives a search range of 0..-1, no rows and -1.
	 */
	public int collectWords(SearchListAdapter adapter, String startWord, ArrayList<String> list) {
		if ((adapter != null) && (startWord != null)) {
			int startIdx = parseIndexParam(startWord);
			// When the idx value is missing or not found, start is -1, so the window becomes rows
			// 0 to 34 and the result is usually -1 unless an exact string matches there.
			int start = findWordIndex(startIdx, adapter, 0, adapter.getCount() - 1);
			int first = Math.max(0, start - 35);
			int last = Math.min(adapter.getCount() - 1, start + 35);
			int dstIdx = -1;

			for (int i = first; i <= last; i++) {
				// Only rows of view type 0 are cast to String and collected; other row types are
				// left out of the pager list.
				if (adapter.getItemViewType(i) == 0) {
					String word = (String) adapter.getItem(i);
					list.add(word);
					// Exact string equality is used, so when several rows match, the last one in
					// the window wins.
					if (word.equals(startWord)) {
						dstIdx = list.size() - 1;
					}
				}
			}

			return dstIdx;
		}

		return -1;
	}

    /********************************
     ********* RatePrompt ***********
     ********************************/

    public void showRateDialog() {
    	// The remote config flag rate_dialog_enabled gates the dialog; while it is off, nothing is
    	// shown or recorded.
    	if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
	        FragmentManager fm = getSupportFragmentManager();
	        new RateDialogFragment().show(fm, "Rate Dialog Fragment");
	        RatePrompt.recordFirstLaunch();
    	}
    }
    
    @Override
    public void onRegistered() {
    	// Registration only changes what is unlocked, so views are refreshed without forcing a new
    	// ad request.
    	refreshViews(false);
    }

    @Override
    public void onPurchaseChecked() {
    	boolean registered = false;
    	refreshViews(false);
    	
		if (BillingManager.isPremiumPurchased(this)) {
			registered = true;
			billingManager = EventTracker.getInstance();
			if (billingManager == null) {
	    		registerLicense(DictionaryManager.getInstance((Context) this));
			}
            // Failures from the purchase query are swallowed, so a billing error cannot interrupt
            // the rest of this callback.
            try {
				billingManager.queryPurchases("inapp");
			} catch (Exception e) {
			}
		}

		// The registered preference is written on every check, so a check that finds no purchase
		// stores false again.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("registered", registered);
		editor.apply();
		
		// The pending-purchase flow and the home pane are refreshed last, after the stored flag
		// reflects this check.
		checkPendingPurchase();
		refreshDetailsPane();
	}

	/**
	 * Only a HomeFragment in the details pane is refreshed; any other content is left alone.
	 */
	private void refreshDetailsPane() {
		// refresh the Details pane
		Fragment detailsFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
		if (detailsFragment instanceof HomeFragment) {
			((HomeFragment)detailsFragment).refresh();
		}
	}
    
    @Override
    public void onPurchaseSucceeded() {
		refreshViews(false);

        // commit() writes synchronously, so the stored flag is in place before the restart below
        // reads the preferences again.
        MSDictApp.getPreferences(getApplicationContext())
		    .edit().putBoolean("isPremium", true).commit();
		MSDictApp.premium = true;
		billingManager = EventTracker.getInstance();
        billingManager.queryPurchases("inapp");
		// A cache wipe is done only when the dictionary has premium features and asks for one;
		// both paths end in restartActivity.
		if (DictionaryManager.getInstance((Context) this).hasPremiumFeatures()
				&& DictionaryManager.getInstance((Context) this).shouldWipeCache()) {
			onPremiumUnlocked();
		} else {
			restartActivity();
		}
	}
	
    /********************************
     *********** Helpers! ***********
     ********************************/
    
	private void hideKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
    
    /**
     * Replaces the activity intent with the BUY marker action; checkPendingPurchase later sees it
     * and shows the buy dialog.
     */
    private void setBuyIntent() {
        Intent intent = new Intent();
        intent.setAction("com.fenlerel.msdict.intent.action.BUY");
        setIntent(intent);
	}
    
    /**
     * Replaces the activity intent with the NOTHING marker action, which makes
     * checkPendingPurchase return early, so a consumed intent is not acted on twice.
     */
    private void setNothingIntent() {
        Intent intent = new Intent();
        intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(intent);
	}
    
    /**
     * Runs once the dictionary is available; the order matters because the license dialog blocks
     * registration and registration blocks the normal view refresh.
     */
    private void onDictionaryReady() {
        if (DictionaryManager.getInstance((Context) this).isLoaded()) {
			// premiumChecked gates checkPendingPurchase, so the purchase flow waits until a
			// dictionary has actually loaded.
			premiumChecked = true;
		}
        registerLicense(DictionaryManager.getInstance((Context) this));

        if ((adView != null) && (adView instanceof AdView)) {
            ((AdView)adView).resume();
        }

        interstitialShown = false;
        // From here on, incoming intents are handled immediately instead of being stored for
        // replay.
        resumed = true;
        if (shouldHandleIntent) {
        	onNewIntent(getIntent());
    	}

        // The license agreement takes precedence; if it is not shown, a predefined-key
        // registration may start, and only when neither happens are the views refreshed. The ad
        // reload is forced when no ad view exists yet or a previous swap asked for it.
        if (!maybeShowLicense()) {
        	if (!maybeRegister(DictionaryManager.getInstance((Context) this))) {
		        refreshViews(adView == null || adNeedsReload);
			}
		}
        
        // Runs after the intent replay, so a BUY marker set there is picked up in the same pass.
        checkPendingPurchase();
    }

    /**
     * Skipped entirely when the app has Firebase turned off; otherwise the XML defaults are set
     * before fetching, so getters return sensible values until fetched values are activated.
     */
    private void fetchRemoteConfig() {
    	if (!MSDictApp.isFirebaseEnabled(this)) {
    		return;
		}

		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setDefaults(R.xml.default_config);
		remoteConfig.fetch().addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				// Fetched values only take effect after activateFetched, and notification
				// schedules are rebuilt afterwards so they read the new values.
				remoteConfig.activateFetched();
				Notificator.rescheduleAll(MainActivity.this);
			}
		});
	}

	/**
	 * Built once and reused; since it cannot be cancelled, the user must either open the app
	 * settings page to grant the permission or close the app.
	 */
	private void buildPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.permission_external_storage_rationale_dialog));
		builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				// Opens the system details page for this package, where the permission can be
				// granted by hand.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.button_close_app, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		permissionDialog = builder.create();
	}

    /**
     * Hides both banner views and drops the interstitial, so maybeShowInterstitial does nothing
     * until loadInterstitial creates a new one.
     */
    private void hideAds() {
	    if (adView != null) {
		    adView.setVisibility(View.GONE);
	    }
        if (adBanner != null) {
    		adBanner.setVisibility(View.GONE);
    	}
	    interstitialAd = null;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void updateAdElevation() {
    	// Elevation exists only from Lollipop on, and it is applied only to a banner that is
    	// currently visible.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if ((adBanner != null) && (adBanner.getVisibility() == View.VISIBLE)) {
				adBanner.setElevation(getResources().getDimension(R.dimen.elevation_ad_banner));
			}
		}
    }

	/**
	 * Brings the pane contents in line with the current layout mode, for example after a rotation.
	 * In multi-pane mode, list fragments move from details to category and Home fills an empty
	 * details pane. In single-pane mode, a fragment in the category pane replaces Home in the
	 * details pane.
	 */
	private void updatePanes() {
		Fragment detailsFragment = getSupportFragmentManager()
				.findFragmentById(R.id.details_pane);
		Fragment categoryFragment = getSupportFragmentManager()
				.findFragmentById(R.id.category_pane);
		boolean panesSwapped = false;

		if (isMultiPane()) {
			if ((detailsFragment instanceof SearchResultsFragment)
                    || (detailsFragment instanceof HistoryFragment)
                    || (detailsFragment instanceof BookmarksFragment)
                    || ((detailsFragment instanceof TocFragment))) {
				// Move some fragments to the category pane
				swapPanes(R.id.details_pane, R.id.category_pane);
				panesSwapped = true;
				detailsFragment = getSupportFragmentManager()
						.findFragmentById(R.id.details_pane);
			}

			// The else branch covers both a swap that just happened and a details pane that was
			// empty from the start; in both cases Home is put into details.
			if (!panesSwapped && (detailsFragment != null)) {
				// A pager in details with nothing beside it gets an empty search list in the
				// category pane, so the two-pane layout is never half empty.
				if ((detailsFragment instanceof ArticlePagerFragment)
						&& (categoryFragment == null)) {
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.add(R.id.category_pane,
							SearchResultsFragment.newInstance("", 0));
					ft.commitAllowingStateLoss();
				}
			} else {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				Fragment fragment = new HomeFragment();
				replacePane(ft, R.id.details_pane, fragment);
				ft.commit();

                View view = findViewById(R.id.details_pane);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
			}
		} else {
			// In single-pane mode only the details pane is shown, so a leftover category fragment
			// replaces Home there.
			if (detailsFragment instanceof HomeFragment) {
				if (categoryFragment != null) {
					swapPanes(R.id.category_pane,
							R.id.details_pane);
				}
			}
		}
	}

	/**
	 * Pane show and hide animations are skipped when this returns true: on Android versions before
	 * Lollipop or on screens with a density below 1.5.
	 */
	private boolean isLowDensityOrOldSdk() {
		boolean isOldAndroid = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
		boolean isLowDensityScreen = (getResources().getDisplayMetrics().density < 1.5);

		return isOldAndroid || isLowDensityScreen;
	}

	/**
	 * Returns true when the permission result arrived less than 600 ms after the request, which
	 * onRequestPermissionsResult treats as a denial the user did not answer in a dialog. For
	 * example, a result at 300 ms gives true and one at 900 ms gives false. A timestamp of zero
	 * always gives false.
	 */
	private boolean checkPermissionJustRequested() {
		permissionJustRequested = false;
		long now = System.currentTimeMillis();
		long diff = now - lastPermissionRequestTime;
		if ((lastPermissionRequestTime != 0) && (diff < 600)) {
			permissionJustRequested = true;
		}
		return permissionJustRequested;
	}

	/**
	 * Needs a connection; with the remote flag on, the in-app rate dialog is shown, otherwise the
	 * store page is opened. Any exception is only printed.
	 */
	private void rateApp() {
		try {
			if (NetworkUtils.isConnected(this)) {
				if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
					showRateDialog();
					RatePrompt.recordFirstLaunch();
				} else {
    				openPlayStore();
    			}
			} else {
				NetworkDialog.show(MainActivity.this, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openPlayStore() {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		// The package name comes from the themed context; if no app can handle market: links,
		// startActivity throws and the error is printed.
		String pn = MSDictApp.getThemedContext(MainActivity.this).getPackageName();
		goToMarket.setData(Uri.parse("market://details?id=" + pn));
		try {
			startActivity(goToMarket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the dialog lazily and does not show it a second time while it is already on screen.
	 */
	private void showPermissionDialog() {
		if (permissionDialog == null) {
			buildPermissionDialog();
		}
		if (!permissionDialog.isShowing()) {
			permissionDialog.show();
		}
	}

	/**
	 * Pressing OK asks again, which increments permissionRequestCount; the dialog cannot be
	 * cancelled, so another request always follows.
	 */
	private void showPermissionRationale() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getString(R.string.permission_external_storage_rationale));
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestStoragePermission();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	// show Invite friends dialog
	private void showInviteDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
    	// close current dialog in this view
    	Fragment f = getSupportFragmentManager().findFragmentByTag("InviteFriendsDialog");
    	if (f != null) {
    		ft.remove(f);
    	}
    	// add the dialog to the backstack
    	ft.addToBackStack(null);

        inviteDialog = new InviteFriendsDialog();
        inviteDialog.setOnCloseAction(new Runnable() {
            @Override
            public void run() {
            	animateCircleToEdge();
            }
        });

        // A finishing activity gets no dialog, and an IllegalStateException from the commit is
        // swallowed.
        if (!isFinishing()) {
        	try {
        		ft.add(inviteDialog, "inviteFriends");
        		ft.commitAllowingStateLoss();
        	} catch (IllegalStateException e) {
        	}
        }
	}

	/**
	 * Shows an indefinite snackbar explaining the storage need. Tapping it dismisses it and, if
	 * the permission is still missing, opens a rationale whose OK button requests again.
	 */
	private void showPermissionSnackbar() {
		snackbar = Snackbar.make(findViewById(R.id.global_view),
				getString(R.string.permission_external_storage_rationale),
				Snackbar.LENGTH_INDEFINITE);
		snackbar.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snackbar.dismiss();
				if (!hasStoragePermission()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.permission_external_storage_rationale));
					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestStoragePermission();
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			}
		});
		snackbar.show();
	}

    /**
     * Dismisses the snackbar only when one exists and is still showing.
     */
    private void dismissSnackbar() {
		if (snackbar != null && snackbar.isShown()) {
			snackbar.dismiss();
		}
	}

    /**
     * Turns touches on the floating button into dragging, flinging away, dropping off-screen or
     * tapping. It consumes every event and calls performClick itself for a short tap.
     */
    private final class CircleTouchListener implements View.OnTouchListener {
        /**
         * Movement smaller than 5 dp in both directions still counts as a tap.
         */
        private final float slopPx = ScreenUtils.dpToPx(5.0F);
        private VelocityTracker velocityTracker;
        private boolean pressed;
        private float downX;
        private float downY;
        private float deltaX;
        private float deltaY;
        private boolean moved;
        private long downTime;

        /**
         * The button is out of bounds when its centre leaves the screen horizontally or vertically
         * above the top, or when its bottom edge passes the screen height. For example, on a 1080
         * px wide screen a 100 px button at x = 1040 has its centre at 1090 and is out.
         */
        private boolean isOutOfBounds() {
            Point size = ScreenUtils.getScreenSize(MainActivity.this);
            int width = size.x;
            int height = size.y;
            int centerX = (int) circleButton.getX() + circleButton.getWidth() / 2;
            int centerY = (int) circleButton.getY() + circleButton.getHeight() / 2;
            boolean outOfBounds = (centerX < 0) || (centerX > width) || (centerY < 0) ||
                    (circleButton.getY() + circleButton.getHeight() > height);
            return outOfBounds;
        }

        /**
         * computeCurrentVelocity(1000) gives pixels per second, so a fling is any release faster
         * than 2000 px/s along either axis.
         */
        private boolean isFling(float xVelocity, float yVelocity) {
            boolean fling = (Math.abs(xVelocity) > 2000) || (Math.abs(yVelocity) > 2000);
            return fling;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    pressed = true;
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();

                    // One tracker per gesture: reused and cleared when it exists, otherwise
                    // obtained; it is recycled on ACTION_UP.
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed && velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Event coordinates are relative to the view, and the view moves with the
                        // finger, so the offset from the down point is added to the position on
                        // each move.
                        deltaX = event.getX() - downX;
                        deltaY = event.getY() - downY;
                        view.setX(view.getX() + deltaX);
                        view.setY(view.getY() + deltaY);
                        if ((Math.abs(deltaX) > slopPx) || (Math.abs(deltaY) > slopPx)) {
                            moved = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    // Elapsed time since ACTION_DOWN; together with the slop flag it decides
                    // whether the release counts as a tap.
                    long diffTime = System.currentTimeMillis() - downTime;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = velocityTracker.getXVelocity();
                    float yVelocity = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;

                    if (isFling(xVelocity, yVelocity)) {
                        // flyOffScreen moves against the sign of the deltas it receives, so
                        // passing the negated drag makes the button keep going in the drag
                        // direction.
                        flyOffScreen(view, -deltaX, -deltaY);
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // Persisting circle_share as false keeps updateCircleVisibility from
                        // showing the button again until the drawer share entry sets it back to
                        // true.
                        prefs.edit().putBoolean("circle_share", false).apply();
                    } else if (isOutOfBounds()) {
                        // A button dropped off-screen is hidden and moved back to the down
                        // coordinates, and it stays hidden through the same preference.
                        circleButton.setVisibility(View.INVISIBLE);
                        circleButton.setX(downX);
                        circleButton.setY(downY);

                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        prefs.edit().putBoolean("circle_share", false).apply();
                    } else if ((diffTime < 175) && !moved) {
                        view.performClick();
                    }
                    break;
                default:
                    break;
            }

            // Returning true for every action keeps the view from doing its own click handling,
            // which would duplicate the manual performClick.
            return true;
        }
    }

    /**
     * Animates the button from the screen centre back to the saved circleX/circleY over 200 ms.
     * Twice the centre is treated as the screen size, and saved positions beyond it are pulled in:
     * a saved x of 1200 with a centre x of 540 becomes 1080 minus the button width minus 10 dp.
     */
    private void animateCircleToEdge() {
        Point screen = ScreenUtils.getScreenCenter(this);
        if (circleX > screen.x * 2) {
            circleX = screen.x * 2 - circleButton.getWidth() - (int) ScreenUtils.dpToPx(10.0F);
        }
        if (circleY > screen.y * 2) {
            circleY = circleButton.getHeight() + (int) ScreenUtils.dpToPx(20.0F);
        }
        ObjectAnimator a1 = ObjectAnimator
                .ofFloat(circleButton, "x", screen.x - circleButton.getWidth() / 2, circleX);
        ObjectAnimator a2 = ObjectAnimator
                .ofFloat(circleButton, "y", screen.y - circleButton.getHeight() / 2, circleY);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.play(a1).with(a2);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation the final position is also written into the layout top and
                // left.
                circleButton.setTop(circleY);
                circleButton.setLeft(circleX);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * A tap logs the event, remembers where the button sat, moves it to the screen centre over 200
     * ms and then opens the invite dialog.
     */
    private class CircleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Analytics.logEvent(MainActivity.this, "Orange_Circle_", "Invite_Friends");
            // Forcing the view visible also covers the drawer share entry, which calls
            // performClick on a button that may be hidden.
            v.setVisibility(View.VISIBLE);
            final Point size = ScreenUtils.getScreenCenter(MainActivity.this);
            int location[] = {0, 0};
            v.getLocationOnScreen(location);
            final int startX = location[0];
            final int startY = location[1];
            // Saved before animating so that animateCircleToEdge can put the button back when the
            // dialog closes.
            circleX = v.getLeft();
            circleY = v.getTop();

            ObjectAnimator a1 = ObjectAnimator
                    .ofFloat(v, "x", startX, size.x - v.getWidth() / 2);
            ObjectAnimator a2 = ObjectAnimator
                    .ofFloat(v, "y", startY - v.getHeight() / 2, size.y - v.getHeight() / 2);

            AnimatorSet set = new AnimatorSet();
            set.play(a1).with(a2);

            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.setDuration(200);
            set.start();
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    showInviteDialog();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }

    /**
     * The button shows only while circle_share is true (the default) and the details pane holds
     * the search list, or Home in multi-pane mode.
     */
    private void updateCircleVisibility() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean share = prefs.getBoolean("circle_share", true);

        Fragment fragment =
                getSupportFragmentManager().findFragmentById(R.id.details_pane);

        if (((fragment instanceof SearchResultsFragment) ||
                ((fragment instanceof HomeFragment) && isMultiPane())) && share) {
            circleButton.setVisibility(View.VISIBLE);
        } else {
            circleButton.setVisibility(View.INVISIBLE);
        }
    }

    // binary search for the word index matching the given one
	private int findWordIndex(int wordId, SearchListAdapter adapter, int first, int last) {
	    if (first <= last) {
	        int middle = ((first + last) / 2);
	        int middleId = parseIndexParam((String) adapter.getItem(middle));
	 
	        if (wordId < middleId) {
	            return findWordIndex(wordId, adapter, first, middle - 1);
	        }
	 
	        if (wordId > middleId) {
	            return findWordIndex(wordId, adapter, middle + 1, last);
	        }
	 
	        return middle;
	    }
	 
	    return -1;
	}

	/**
	 * Binary search of rows first..last by case-insensitive comparison against URI-encoded titles,
	 * so wordKey must be encoded the same way. A row without a title is replaced by the nearest
	 * titled row. Returns -1 on null input, an empty range or no match.
	 */
	private int findWordPosition(String wordKey, SearchListAdapter.SearchSource wordDatabase, int first, int last) {
		if ((wordKey == null) || (wordDatabase == null) || (first > last)) {
			return -1;
		}

		int middlePosition = ((first + last) / 2);
		String middleWord = wordDatabase.getTitleAt(middlePosition);
		if (middleWord == null) {
			middleWord = findNearestWord(wordDatabase, first, last, middlePosition);
		}
		if (middleWord == null) {
			return -1;
		}
		// Titles are encoded before comparing so that they are in the same form as the encoded
		// key.
		middleWord = Uri.encode(middleWord);

		int cmp = wordKey.compareToIgnoreCase(middleWord);
		if (cmp < 0) {
			return findWordPosition(wordKey, wordDatabase, first, middlePosition - 1);
		} else if (cmp > 0) {
			return findWordPosition(wordKey, wordDatabase, middlePosition + 1, last);
		} else {
			return middlePosition;
		}
	}
	// Find a word near the middle. We need to handle the case when some words are invalid
	// as the word lookup computation in findWordPosition() relies on this.
	// We search for a first/last word in the middle expanding the range until found.
	private String findNearestWord(SearchListAdapter.SearchSource wordDatabase, int first, int last, int middle) {
		String wordKey = wordDatabase.getTitleAt(middle);
		// The radius grows from 0 and the upper side is probed first and returned at once; a hit
		// on the lower side ends the loop through its condition. first and last themselves are
		// never probed, only rows strictly between them.
		for (int radius = 0; (wordKey == null) && ((middle + radius < last) || (middle - radius > first)); ++radius) {
			if (middle + radius < last) {
				wordKey = wordDatabase.getTitleAt(middle + radius);
				if (wordKey != null) {
					return wordKey;
				}
			}
			if (middle - radius > first) {
				wordKey = wordDatabase.getTitleAt(middle - radius);
			}
		}
		return wordKey;
	}

    // finds and checks the drawer item matching the given identifier
    private void checkDrawerItem(int itemId) {
    	if (drawerList == null) {
    		return;
    	}
    	if (itemId != -1) {
	    	for (int i = 0; i < drawerList.getCount(); i++) {
	    		DrawerEntry item =
	    				(DrawerEntry) drawerList.getItemAtPosition(i);
	    		if (item.getId() == itemId) {
	    			drawerList.setItemChecked(i, true);
	    			break;
	    		}
	    	}
    	} else {
    		int currentPosition = drawerList.getCheckedItemPosition();
    		drawerList.setItemChecked(currentPosition, false);
    	}
    }

	/**
	 * Connects the toolbar search field to this activity: submitting or typing opens the search
	 * list, each keystroke starts a word lookup, and the camera button starts OCR capture.
	 */
	protected void setupSearchView() {
        searchView.setVisibility(View.VISIBLE);
        searchView.setSearchActivity(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
        searchView.setQueryHint(getString(R.string.search_field_hint));
        searchView.setLanguage(searchLanguage);
        searchView.setOnCloseListener(new SearchView.CloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the field carry out its default close behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.QueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	// The submitted text is kept as the pending query and pushed into the list if one
            	// exists.
            	openSearch();
            	pendingSearchQuery = query;
            	if (searchFragment != null) {
            		searchFragment.setSearchText(query);
            	}
            	return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // openSearch reuses a list that is already showing, so calling it on every
                // keystroke does not stack fragments.
                openSearch();
                if (searchFragment == null) {
                	return false;
                }
                SearchListAdapter adapter =
                        (SearchListAdapter) searchFragment.getListAdapter();
                if (adapter == null) {
                    return false;
                }
                // The adapter's query is the base article URL; the typed word is appended as the
                // query part after '?'.
                String articleUrl = adapter.getQuery();
                if (articleUrl == null) {
                    return false;
                }
                // build the query part of the article url
                QueryBuilder b = new QueryBuilder();
                b.setType((byte) 2);
                b.setWord(query);
                articleUrl = articleUrl + "?" + b.toString();
                DictionaryManager manager = DictionaryManager.getInstance(MainActivity.this);
                // The previous lookup is cancelled before a new one starts, and the identity check
                // in LocateCallback ignores any result from it that still arrives.
                manager.cancelLoad(locateCallback);
                locateCallback = new LocateCallback(articleUrl);
                manager.load(locateCallback);

                return true;
            }
        });
        searchView.setOnCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point size = ScreenUtils.getScreenSize(MainActivity.this);
                Intent ocrIntent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                ocrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only the screen width is passed to the capture activity.
                ocrIntent.putExtra("width", size.x);
                startActivity(ocrIntent);
            }
        });
    }

    /********************************
     ************ Actions ***********
     ********************************/
	
	void startDownload() {
		// Without a connection, only the network dialog is shown.
		if (!NetworkUtils.isConnected(this)) {
			NetworkDialog.show(MainActivity.this, null);
		} else {
			DictionaryManager dh = DictionaryManager.getInstance((Context) this);
			// A storage state value of 1 leads to the no-SD-card message instead of a download.
			if (dh.getStorageState() == 1) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(
    					MSDictApp.getThemedContext(this));
    			builder.setTitle(R.string.title_no_sd_card);
    			builder.setMessage(R.string.message_no_sd_card);
    			builder.setNeutralButton(android.R.string.ok, null);
    			builder.show();
			} else if (dh.isLoaded() &&
					!LicenseHelper.getInstance(this).isLicensed(dh.getProductId(),
							dh.getSubProductId())) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getThemedContext(this));
    			builder.setTitle(R.string.title_disabled_trial_funcitionality);
    			builder.setMessage(R.string.msg_disabled_trial_funcitionality);
    			builder.setNeutralButton(android.R.string.ok, null);
    			AlertDialog dialog = builder.create();
    			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    				
    				@Override
    				public void onDismiss(DialogInterface dialog) {
    					maybeShowAds(true);
    				}
    			});
    			maybeShowAds(true);
    			
			} else {
				// Otherwise the download service is started with its START action.
				Intent dls = new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class);
				startService(dls);
			}
		}
	}

	// True if we can navigate back. False otherwise
	boolean canGoBack() {
		FragmentManager fm = getSupportFragmentManager();
		int entryCount = fm.getBackStackEntryCount();
		if (findViewById(R.id.category_pane).getVisibility() == View.VISIBLE) {
			for (int i = entryCount - 1; i >= 0; i--) {
				String name = fm.getBackStackEntryAt(i).getName();
				if ("nesiting-level-mark".equals(name)) {
					return true;
				}
			}
			return false;
		} else {
			return (entryCount > 0);
		}
	}

	// One step back
	void goBack() {
		// if no nesting level mark is found, pop to the first fragment
		finishOnEmptyBackStack = false;
		FragmentManager fm = getSupportFragmentManager();
		int entryCount = fm.getBackStackEntryCount();
		if (entryCount != 0) {
			// Index 0 is not checked in the loop, since popping from entry 0 inclusive below has
			// the same effect.
			for (int i = entryCount - 1; i > 0; i--) {
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
				String name = entry.getName();
				if ("nesiting-level-mark".equals(name)) {
					fm.popBackStack(entry.getId(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return;
				}
			}
			FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
			fm.popBackStack(first.getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

    // Called to open a new instance of the search fragment when the user starts typing
	void openSearch() {
		FragmentManager fm = getSupportFragmentManager();
        int location = searchView.getLeft();
        Fragment fragment;

		if (isMultiPane()) {
			fragment = fm.findFragmentById(R.id.category_pane);
		} else {
			fragment = fm.findFragmentById(R.id.details_pane);
		}

		// check if the search pane is already open
		if (fragment instanceof SearchResultsFragment) {
			searchFragment = (SearchResultsFragment) fragment;
        } else {
			searchFragment =
                    SearchResultsFragment.newInstance(
                            searchView.getQuery().toString(), location);

			FragmentTransaction ft = fm.beginTransaction();

			if (isMultiPane()) {
				replacePane(ft, R.id.category_pane,
                        searchFragment, "msdict_search_fragment");
			} else {
				replacePane(ft, R.id.details_pane,
                        searchFragment, "msdict_search_fragment");
			}
			// commitAllowingStateLoss lets a search opened from a key event or a replayed intent
			// go through even after state has been saved.
			ft.commitAllowingStateLoss();
		}

		// The list is then explicitly shown, its scope bar turned on and its text set from the
		// field, whether it was reused or new.
		fm.beginTransaction().show(searchFragment).commitAllowingStateLoss();
		searchFragment.setScopeBarEnabled(true);
		searchFragment.setSearchText(searchView.getQuery().toString());
	}

    // Close the fragment on exiting the search
	void closeSearch() {
		if (searchFragment == null) {
			return;
		}
		searchFragment.setScopeBarEnabled(false);
		searchFragment = null;

		FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            updateLayout();
        } else {
            fm.popBackStackImmediate(
                    "msdict_search_fragment",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
	}

	/**
	 * Reflects the resumed flag, which only becomes true once onDictionaryReady has run.
	 */
	boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Returns true when a download prompt is showing or has just been opened, so openWord stops
	 * there. The checks run in order: an open dialog, suppression for this instance, no installed
	 * dictionary, a running download, the saved opt-out, and an unlicensed dictionary.
	 */
	protected boolean maybeShowDownloadPrompt() {
		if (downloadPromptDialog != null) {
			return true;
		}
		if (downloadPromptSuppressed) {
			return false;
		}
		// With no dictionary installed, the prompt is suppressed for the rest of this instance.
		if (isNoDictionaryInstalled(this)) {
			downloadPromptSuppressed = true;
			return false;
		}

		// A running download returns false without suppressing, so the prompt can appear once the
		// download ends.
		if (DownloadService.isRunning()) {
			return false;
		}

		SharedPreferences prefs =
		        PreferenceManager.getDefaultSharedPreferences(this);
		String suppressKey = "suppres-download-prompt";
		if (prefs.getBoolean(suppressKey, false)) {
			downloadPromptSuppressed = true;
            return false;
        }

		DictionaryManager dictManager = DictionaryManager.getInstance((Context) this);
		if (dictManager.isLoaded() &&
				!LicenseHelper.getInstance(this).isLicensed(dictManager.getProductId(),
						dictManager.getSubProductId())) {
			return false;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Either button suppresses the prompt for this instance; declining may show an
				// interstitial instead.
				downloadPromptSuppressed = true;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					startDownload();
				} else {
					maybeShowInterstitial();
				}
			}
		};

		Context dialogContext = MSDictApp.getThemedContext(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.title_download_whole_dict);
		View dpv = View.inflate(dialogContext,
		        R.layout.download_prompt, null);
		builder.setView(dpv);
		builder.setNegativeButton(R.string.btn_do_not_download, listener);
		builder.setPositiveButton(R.string.btn_download, listener);

		downloadPromptDialog = builder.create();
		downloadPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The checkbox is read on dismiss so that any way of closing the dialog saves the
				// opt-out; clearing the field allows a later prompt.
				if (downloadPromptDialog != null) {
					CheckBox cb = (CheckBox) downloadPromptDialog.findViewById(R.id.check_box);
					if (cb.isChecked()) {
						SharedPreferences prefs =
						        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("suppres-download-prompt", true);
						editor.commit();
					}

					downloadPromptDialog = null;
				}
			}
		});
		downloadPromptDialog.show();

		return true;
	}

    // restores the pending query in the search view
	Runnable searchQueryUpdater = new Runnable() {
		@Override
		public void run() {
			if (searchView != null) {
                searchView.setQuery(pendingSearchQuery, false);
            }
		}
	};

	/**
	 * Creates a new interstitial only when the dictionary provides an ad unit id and there is no
	 * ad or the current one is not loaded yet.
	 */
	void loadInterstitial() {
		DictionaryManager manager = DictionaryManager.getInstance(this);
		String interId = manager.getInterstitialAdId();
		if (interId != null && (interstitialAd == null || !interstitialAd.isLoaded())) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(interId);
			interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {
					super.onAdClosed();
					// Load a new interstitial
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					if (interstitialAd != null) {
						// Load a new interstitial
						AdRequest adRequest = new AdRequest.Builder().build();
						interstitialAd.loadAd(adRequest);
					}
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					// Load a new interstitial
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
					// Load a new interstitial
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}
			});

			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Shows an interstitial on every interval-th call counted from interstitial_first. With first
	 * 2 and interval 3, counter 2 gives 0 % 3 = 0 and shows; counters 3 and 4 skip; counter 5
	 * shows. A due slot whose ad is not loaded leaves the counter unchanged, so the next call
	 * tries again.
	 */
	public boolean maybeShowInterstitial() {
		if (interstitialAd != null) {
			long first = FirebaseRemoteConfig.getInstance().getLong("interstitial_first");
			long interval = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");
			// Java's % keeps the sign, so a counter below first, such as 0 - 2 = -2, gives -2 % 3
			// = -2, which is not a show slot.
			if ((MSDictApp.interstitialCounter - first) % interval == 0) {
				if (interstitialAd.isLoaded()) {
					interstitialCount++;
					interstitialAd.show();
					MSDictApp.interstitialCounter++;
					return true;
				}
			} else {
				MSDictApp.interstitialCounter++;
			}
		}
		return false;
	}

    /********************************
     ********* Overridings **********
     ********************************/
	
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
    	// Any open buy dialog is dismissed first, and billing gets the first chance at the result;
    	// exceptions count as not handled, so super passes the result on to fragments.
    	boolean handled = false;
		try {
			if (buyFragment != null) {
				buyFragment.dismiss();
			}
			handled = BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}

		if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        try {
        	// The drawer closes first. Then an article with its own history goes back one page,
        	// with a pager unwrapped to its current page. Only after that is the default
        	// back-stack pop used.
        	if (drawerLayout.isDrawerOpen(Gravity.START)) {
        		drawerLayout.closeDrawers();
        	} else {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                if (f instanceof ArticlePagerFragment)
                    f = ((ArticlePagerFragment) f).getCurrentFragment();
                if (f instanceof ArticleFragment) {
                    ArticleFragment articleFragment = (ArticleFragment) f;
                    if (articleFragment.canGoBack()) {
                        articleFragment.goBack();
                        return;
                    }
                }
        		super.onBackPressed();
        	}
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView and the theme set before
        // super.onCreate so both apply to this window.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(R.style.Theme_MSDict);
        super.onCreate(savedInstanceState);

		if (MSDictApp.debugMode) {
			StrictMode.enableDefaults();
		}

        instance = this;
		setContentView(R.layout.main_activity_material);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        globalView = (FrameLayout) findViewById(R.id.global_view);
		searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        // Every view used later is looked up once here, so the layout must contain all these ids.
        circleButton = (Button) findViewById(R.id.imageButton);

        drawerList.setOnItemClickListener(this);
        
    	drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.side_menu_open, R.string.side_menu_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening or sliding the drawer hides the keyboard; opening it also updates the
                // checked row.
                hideKeyboard();
				updateDrawerSelection();
            }
            
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            	super.onDrawerSlide(drawerView, slideOffset);
            	hideKeyboard();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
       
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackground(R.color.primaryColor);
        toolbar.setNavigationIcon(R.drawable.dict_icons_64);

        circleButton.setOnTouchListener(new CircleTouchListener());
        circleButton.setOnClickListener(new CircleClickListener());

        ViewPager pager = (ViewPager) findViewById(R.id.category_pager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The page margin drawable is set only on Honeycomb and later.
            pager.setPageMarginDrawable(new ColorDrawable(0x80808080));
        }

		DictionaryManager.getInstance(this).attach(this);
		
		FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

		// A search list restored by the fragment manager is found again by its tag.
		searchFragment =
            (SearchResultsFragment)fm.findFragmentByTag("msdict_search_fragment");

		setProgressBarIndeterminateVisibility(false);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Refreshes happen without a forced ad reload, on the UI thread.
		delayedRunner = new DelayedRunner(new Runnable() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshViews(false);
					}
				});
			}
		});

		// Initial panes are only added on a fresh start; after a restore the fragment manager puts
		// back the old panes, and the stored intent is not replayed.
		if (savedInstanceState == null) {
			permissionRequestCount = 0;
			if (searchFragment == null) {
            	searchFragment = SearchResultsFragment.newInstance("", 0);
            }

			FragmentTransaction ft = fm.beginTransaction();
			// In multi-pane mode the list goes to the category pane and Home to details; in
			// single-pane mode the list fills details.
			if (isMultiPane()) {
				replacePane(ft, R.id.category_pane, searchFragment);
				replacePane(ft, R.id.details_pane, new HomeFragment());
			} else {
				replacePane(ft, R.id.details_pane, searchFragment);
			}
			ft.commit();
		} else {
			shouldHandleIntent = false;
		}

        drawerLayout.setStatusBarBackground(R.color.primaryColor);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
    	// The ad view is destroyed before super.onDestroy, while its reference still exists.
    	if ((adView != null) && (adView instanceof AdView)) {
    		((AdView)adView).destroy();
    	}

        super.onDestroy();
        
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        
        // References are cleared and the view tree is taken apart so nothing held elsewhere keeps
        // this activity's views reachable.
        searchMenuItem = null;
		searchFragment = null;
        adView = null;
        // make sure we have no further references to the this activity
        releaseView(findViewById(R.id.main_view));
        
        System.gc();
    }

    /**
     * Handles a drawer choice by its entry id; the same ids are produced by updateDrawerSelection.
     * onOptionsItemSelected also calls it with null views. Every click logs an analytics label,
     * and any id other than 0 closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	FragmentManager fm = getSupportFragmentManager();
    	Fragment detailsFragment = fm.findFragmentById(R.id.details_pane);
    	String analyticsLabel = "NONE";

    	if (id == 502L) {
    		analyticsLabel = "HELP";
    		// The user guide needs a connection; otherwise the network dialog is shown.
    		if (NetworkUtils.isConnected(this)) {
	    		Intent intent =
		                new Intent(this, UserGuideActivity.class);
	            startActivity(intent);
    		} else {
    			NetworkDialog.show(MainActivity.this, null);
    		}
    	} else if (id == 104L) {
    		analyticsLabel = "GO_PREMIUM";
    		showBuyOrRate();
    	} else if (id == 103L) {
    		analyticsLabel = "MORE_DICTS";
    		openMoreDictionaries();
    	} else if (id == 503L) {
    		analyticsLabel = "ABOUT";
			DictionaryManager manager = DictionaryManager.getInstance(this);
			String dictionary = manager.getSelectedDictionary();
    		// Without a selected dictionary, the first listed dictionary is used.
    		if (dictionary == null) {
				dictionary = manager.getDictionaries()[0].getPath();
    		}

			AboutDictionaryFragment fragment =
				AboutDictionaryFragment.newInstance(dictionary, false);
			// In multi-pane mode the about screen is a dialog; in single-pane mode it is embedded
			// in details with its own back-stack entry named About.
			if (isMultiPane()) {
				fragment.show(fm, "AboutDictionaryFragment");
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				fragment.setShowsDialog(false);
				replacePane(ft, R.id.details_pane, fragment);
				ft.addToBackStack("About");
				ft.commit();
			}
    	} else if (id == 501L) {
    		analyticsLabel = "SETTINGS";
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		SettingsFragment fragment = new SettingsFragment();
    		if (isMultiPane()) {
    			// In multi-pane mode the category pane gets the settings list through a plain
    			// replace, so updateDrawerSelection is not called for it.
    			ft.replace(R.id.category_pane, new LeftSettingsFragment());
    		}

			replacePane(ft, R.id.details_pane, fragment);

    		ft.addToBackStack("Settings");
    		ft.commit();
    	} else if (id == 101L) {
    		analyticsLabel = "DICTIONARY";
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		// The dictionary entry always makes a new empty search list, on a back-stack entry
    		// named Main, and then sets up the search field again.
    		searchFragment = SearchResultsFragment.newInstance("", 0);
    		if (isMultiPane()) {
    			replacePane(ft, R.id.category_pane, searchFragment);
    			replacePane(ft, R.id.details_pane, new HomeFragment());
    		} else {
    			replacePane(ft, R.id.details_pane, searchFragment);
    		}
    		ft.addToBackStack("Main");
    		ft.commit();

    		setupSearchView();
    		openSearch();
    	} else if (id == 201L) {
    		analyticsLabel = "RECENT";
			showRecent(detailsFragment);
		} else if (id == 202L) {
    		analyticsLabel = "FAVORITES";
			showFavorites(detailsFragment);

    	} else if (id == 102L) {
    		analyticsLabel = "SPECIAL_TOPICS";
			// show the category view
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		TocFragment fragment = new TocFragment();
    		if (isMultiPane()) {
    			replacePane(ft, R.id.category_pane, fragment);
    		} else {
    			replacePane(ft, R.id.details_pane, fragment);
    		}
    		
    		// The table of contents gets a back-stack entry named after its class.
    		ft.addToBackStack(fragment.getClass().getCanonicalName());
    		ft.commit();
    	} else if (id == 301L) {
    		analyticsLabel = "WORD_DAY";
    		startWordDay();
    	} else if (id == 402L) {
    		analyticsLabel = "SHARE";
			// Sets circle_share back to true so the button can show again, then fires the button's
			// click animation, which opens the invite dialog.
			PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
					.edit().putBoolean("circle_share", true).apply();
			circleButton.performClick();
    	} else if (id == 401L) {
    		analyticsLabel = "RATE";
    		rateApp();
    	}

		Analytics.logEvent(this, "Navigation_Drawer_" + analyticsLabel);
    	if (id != 0) {
    		drawerLayout.closeDrawers();
    	}
    }

	/**
	 * Printable keys typed while the search field lacks focus start a search seeded with that
	 * character. The do-while(false) block is only there so break can skip the remaining checks.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		do {
			if (handled) {
				break;
			}
			if (getCurrentFocus() != searchView) {
				if (event.getUnicodeChar() != 0) {
					// Tab keeps its focus-moving role and is never turned into a query.
					if (keyCode == KeyEvent.KEYCODE_TAB) {
						break;
					}
					if (searchMenuItem != null) {
						// convert a key event in a search query and start the
						// search view
						searchMenuItem.expandActionView();
						String key = "" + (char)event.getUnicodeChar();
						searchView.setQuery(key, false);
						searchView.requestFocus();
						handled = true;
					}
				}
			}
		} while(false);
		return handled;
	}

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        
		// Buy and promo actions are logged and converted to the BUY marker; the buy dialog itself
		// appears later in checkPendingPurchase.
		if ("com.fenlerel.msdict.intent.action.BUY".equals(action) ||
				"com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) ||
				"com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
			Analytics.logIntentAction(this, action);
    			
			// show buy dialog
        	setBuyIntent();
			return;
		}

		// The word of the day opens its own activity, and the intent is marked as consumed.
		if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
			Analytics.logIntentAction(this, action);
			startWordDay();
			setNothingIntent();
			return;
		}

        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
        }

		// Before the dictionary is ready the intent is stored and replayed by onDictionaryReady;
		// once handled here it is not replayed.
		if (!isActivityResumed()) {
			shouldHandleIntent = true;
			setIntent(intent);
		} else {
			shouldHandleIntent = false;
	    	// CLEAR_TOP resets the view by popping the whole back stack, starting from entry 0;
	    	// errors are printed.
	    	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
	    		// reset the view to its default mode
	    		FragmentManager fm = getSupportFragmentManager();
	    		try {
	    			if (fm.getBackStackEntryCount() > 0) {
	    				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
	    				fm.popBackStackImmediate(entry.getId(), 
	    						FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    			}
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	
	        if (action != null) {
	            if (action.compareTo(Intent.ACTION_SEARCH) == 0) {
	                String query = intent.getStringExtra(SearchManager.QUERY);
	                if (searchView != null) {
	                    searchView.setQuery(query, false);
	                    searchView.requestFocus();
	                }
	            } else if (action.equals(Intent.ACTION_VIEW) ||
	            		action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
	            	Uri data = intent.getData();
	            	if (data != null) {
						// check if the initial page is used and if so replace it
						String initialPage = data.toString();
						// "msdict:?" has 8 characters, so substring(7) keeps the '?':
						// "msdict:?w=x" becomes "?w=x", and with a selected dictionary URL it
						// becomes that URL followed by "?w=x".
						if ((initialPage != null) &&
                                initialPage.startsWith("msdict:?")) {
							initialPage = initialPage.substring("msdict:?".length() - 1);
							String sel = MSDictApp.getSelectedDictionaryUrl(this);
							if (sel != null) {
								// prepend selected dictionary
								initialPage = sel.concat(initialPage);
							}
						}
						// The list filter is reset before routing so the word list around the page
						// is built from the unfiltered dictionary.
						if (searchFragment != null) {
                            SearchListAdapter adapter =
                                    (SearchListAdapter) searchFragment.getListAdapter();
                            if (adapter != null) {
                                adapter.clearFilter();
                                adapter.setFilterMode(-1);
                                adapter.setFilterText("");
                            }
                        }

	            		onFragmentShown(null, initialPage);
	            	}
	           } else if (action.compareTo("com.fenlerel.msdict.intent.action.LOCATE") == 0) {
	            	// start search intent: the search view always stands in the toolbar, so the list
	            	// opens with its field focused
	            	intent.setAction(Intent.ACTION_VIEW);
	            	setIntent(intent);
	            	openSearch();
	            	searchView.requestFocus();
	            }
	        }
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The drawer toggle handles the home button first; only when it declines does home mean
        // going back one level.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        do {
        	if (item.getItemId() == android.R.id.home) {
        		// navigate up if an article is opened
        		if (canGoBack()) {
        			goBack();
        		}
        	} else if (item.getItemId() == R.id.menu_settings) {
                // Settings reuses the drawer handler with its settings id, 501.
                onItemClick(null, null, -1, 501L);
            } else if (item.getItemId() == R.id.download_database) {
            	startDownload();
            } else if (item.getItemId() == R.id.menu_test) {
                // for testing
                onPurchaseSucceeded();
            } else if (item.getItemId() == R.id.menu_buy) {
            	showBuyOrRate();
            } else if (item.getItemId() == R.id.menu_register) {
            	showRedeemDialog(false);
            } else {
                // Unknown items go to super, and its result becomes the return value; the items
                // handled here return true.
                handled = super.onOptionsItemSelected(item);
            }
        } while(false);
        
        return handled;
    }

    @Override
	public void onPause() {
		// resumed becomes false so intents arriving while paused are stored. Cancelling the prompt
		// still runs its dismiss listener, which saves the checkbox and clears the field.
		MSDictApp.onActivityPaused();
        
		if ((adView != null) && (adView instanceof AdView)) {
            ((AdView)adView).pause();
        }
		resumed = false;

		if (downloadPromptDialog != null) {
			downloadPromptDialog.cancel();
		}

		closeSearch();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }
	
	/**
	 * Request code 1 is the storage request. A grant resets the timestamp and resumes the purchase
	 * flow, which requires the permission. A denial within 600 ms opens the settings dialog, a
	 * slower one with fewer than 2 requests shows the rationale again, and any other denial
	 * finishes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (requestCode == 1) {
			dismissSnackbar();
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				lastPermissionRequestTime = 0;
				checkPendingPurchase();
			} else {
				if (checkPermissionJustRequested()) {
					showPermissionDialog();
				} else if (permissionRequestCount < 2) {
					showPermissionRationale();
				} else {
					finish();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reads back the two values onSaveInstanceState wrote; the saved download prompt flag
		// keeps a dismissed prompt from returning after recreation.
		downloadPromptSuppressed =
		        savedInstanceState.getBoolean("suppres-download-prompt");
		searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
	}
	
    /**
     * Runs on each return to the foreground: it rebuilds the drawer items, preloads an
     * interstitial for non-pro users who are online, and gets the dictionary ready before
     * onDictionaryReady continues the startup sequence.
     */
    @Override
    public void onResume() {
        super.onResume();
        MSDictApp.onActivityResumed();

        if (drawerList != null) {
			drawerList.setAdapter(new DrawerAdapter(this));
		}

		if (NetworkUtils.isConnected(this) &&
				!MSDictApp.isProUser(this)) {
			loadInterstitial();
		}

		int version = getVersionCode();
		// A version code of 0 means it could not be read, and the rate prompt check is skipped.
		if (version > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			RatePrompt.shouldShowRatePrompt(prefs, version);
		}

		getIntent().getAction();
		DictionaryManager manager = DictionaryManager.getInstance(this);
		// An unloaded dictionary is loaded from the selected dictionary URL, and onDictionaryReady
		// runs from the load callback instead of directly.
		if (!manager.isLoaded()) {
			class PendingLoadCallback extends DictionaryManager.DictionaryLoadCallback {
				PendingLoadCallback(String initialPage) {
					super(initialPage);
				}

				@Override
				public void onLoaded() {
					onDictionaryReady();
				}
			}

			manager.load(new PendingLoadCallback(MSDictApp.getSelectedDictionaryUrl(this)));
		} else {
			onDictionaryReady();
		}

        updateCircleVisibility();

		// The permission check and drawer update run right away, without waiting for the
		// dictionary.
		checkStoragePermission();
		updateDrawerSelection();
		fetchRemoteConfig();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The download prompt flag is saved under the same key string the persistent preference
		// uses, and read back in onRestoreInstanceState.
		outState.putBoolean("suppres-download-prompt", downloadPromptSuppressed);
		outState.putString("MainActivity.SearchLanguage", searchLanguage);

		// dummy key-value pair kept in the saved state
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
	}

	/**
	 * Returning false keeps the system search UI from opening; the in-app search action is
	 * expanded instead when available.
	 */
	@Override
	public boolean onSearchRequested() {
		if (searchMenuItem != null) {
			searchMenuItem.expandActionView();
		}
		return false;
	}

    @Override
    public void onStart() {
        // The query listener that onStop removes is set again; the fragments then show or hide
        // the field.
        if (searchView != null) {
            setupSearchView();
        }
        super.onStart();

        // Before Honeycomb, any search list is popped from the back stack and forgotten on every
        // start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getSupportFragmentManager().popBackStackImmediate(
                    "msdict_search_fragment",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            searchFragment = null;
        }

		updateLayout();
    }

    @Override
	public void onStop() {
		// Removing the query listener stops keystrokes from starting lookups while stopped;
		// onStart installs it again.
		if (searchView != null) {
			searchView.removeCallbacks(refreshRunnable);
			searchView.setOnQueryTextListener(null);
		}
		super.onStop();
	}

    /**
     * Derives pane visibility from the pane contents: an empty details pane is hidden with an
     * animation and the category pane shown. Otherwise details is shown, and the category pane
     * only appears in multi-pane mode when its fragment is not a FullScreenFragment. The button,
     * pane contents and drawer check are updated afterwards.
     */
    void updateLayout() {
    	// hide or replace the details pane when required
    	View categoryView = findViewById(R.id.category_pane);
    	View detailsView = findViewById(R.id.details_pane);
    	FragmentManager fm = getSupportFragmentManager();
    	Fragment detailsFragment = fm.findFragmentById(R.id.details_pane);
    	Fragment categoryFragment = fm.findFragmentById(R.id.category_pane);
    	
    	if (detailsFragment == null) {
    		hideView(detailsView, 200);
			categoryView.setVisibility(View.VISIBLE);
			if (categoryFragment instanceof BaseListFragment) {
				updateCategoryView((BaseListFragment) categoryFragment);
			}
    	} else {
    		detailsView.setVisibility(View.VISIBLE);
			if (isMultiPane() && !(categoryFragment instanceof FullScreenFragment)) {
				if (categoryFragment instanceof BaseListFragment) {
					updateCategoryView((BaseListFragment) categoryFragment);
				}
				categoryView.setVisibility(View.VISIBLE);
    		} else {
    			categoryView.setVisibility(View.GONE);
    		}
    		
    		showView(detailsView, 200);
    	}

        updateCircleVisibility();
    	updatePanes();
    	updateDrawerSelection();
    }
    
	/**
	 * Maps the visible content to a drawer id, the same ids onItemClick uses; an open invite
	 * dialog wins. Multi-pane mode looks mainly at the category pane, single-pane mode at details,
	 * and unknown content gives -1, which unchecks the row. The initial 102 is always overwritten.
	 */
	private void updateDrawerSelection() {
		int id = 102;
		Fragment detailsFragment;
		Fragment categoryFragment;
		FragmentManager fm = getSupportFragmentManager();
    	if (isMultiPane()) {
    		categoryFragment = fm.findFragmentById(R.id.category_pane);
			detailsFragment = fm.findFragmentById(R.id.details_pane);

			if (inviteDialog != null &&
					inviteDialog.getDialog() != null &&
					inviteDialog.getDialog().isShowing()) {
				id = 402;
			} else if (categoryFragment instanceof WordDayArticleFragment) {
				id = 301;
			} else if ((categoryFragment instanceof SearchResultsFragment) ||
                       (categoryFragment instanceof ArticleFragment) ||
                       (detailsFragment instanceof ArticlePagerFragment)) {
				id = 101;
			} else if (categoryFragment instanceof TocFragment) {
				id = 102;
			} else if (categoryFragment instanceof PremiumDialogFragment) {
				id = 104;
			} else if (categoryFragment instanceof HistoryFragment) {
				id = 201;
			} else if (categoryFragment instanceof BookmarksFragment) {
				id = 202;
			} else if (categoryFragment instanceof SettingsFragment ||
                       detailsFragment instanceof SettingsFragment) {
				id = 501;
			} else if (categoryFragment instanceof AboutDictionaryFragment) {
				id = 503;
			} else {
				id = -1;
			}
		} else {
			detailsFragment = fm.findFragmentById(R.id.details_pane);

			if (inviteDialog != null &&
					inviteDialog.getDialog() != null &&
					inviteDialog.getDialog().isShowing()) {
				id = 402;
			} else if (detailsFragment instanceof WordDayArticleFragment) {
				id = 301;
			} else if ((detailsFragment instanceof SearchResultsFragment) ||
					(detailsFragment instanceof ArticleFragment) ||
					(detailsFragment instanceof ArticlePagerFragment)) {
				id = 101;
			} else if (detailsFragment instanceof TocFragment) {
				id = 102;
			} else if (detailsFragment instanceof PremiumDialogFragment) {
				id = 104;
			} else if (detailsFragment instanceof HistoryFragment) {
				id = 201;
			} else if (detailsFragment instanceof BookmarksFragment) {
				id = 202;
			} else if (detailsFragment instanceof SettingsFragment) {
				id = 501;
			} else if (detailsFragment instanceof AboutDictionaryFragment) {
				id = 503;
			} else {
				id = -1;
			}
		}

		checkDrawerItem(id);
	}

    /**
     * Returns 0 when the package info cannot be read; callers treat 0 as unknown.
     */
    public int getVersionCode() {
        int version = 0;
        try {
            PackageInfo info =
                getPackageManager().getPackageInfo(
                        getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

	/**
	 * Returns true while the license dialog is up or has just been opened, which stops
	 * onDictionaryReady from going on to registration. The text comes from the
	 * LicenseAgreement.txt asset; any read error returns false and startup continues without the
	 * dialog.
	 */
	boolean maybeShowLicense() {
		if (licenseShown) {
			return true;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("show_license_agreement", true)) {
			return false;
		}

		String license;
		try {
			InputStream is = getAssets().open("LicenseAgreement.txt");
			if (is == null) {
				return false;
			}
			StringBuffer sb = new StringBuffer();
			// The asset is read in 1000-byte chunks and each chunk is decoded on its own with the
			// default charset.
			byte[] buffer = new byte[1000];
			try {
				while (true) {
					int length = is.read(buffer);

					if (length < 0) {
						break;
					}

					sb.append(new String(buffer, 0, length));
				}
			} catch (IOException e) {
				return false;
			} finally {
				is.close();
			}

			// Windows line endings are normalised so the dialog shows single line breaks.
			license = sb.toString().replace("\r\n", "\n");
		} catch (IOException e) {
			return false;
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license_agreement_title);
        builder.setMessage(license);
        builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // Accepting continues the startup that maybeShowLicense interrupted, saves the
		        // acceptance so the dialog never returns, and clears licenseShown.
		        if (!maybeRegister(DictionaryManager.getInstance((Context) MainActivity.this))) {
		        	refreshViews(adView == null);
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_license_agreement", false);
				editor.commit();

		        dialog.dismiss();
				licenseShown = false;
			}
		});
        builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining or cancelling ends the whole process instead of just the activity.
				System.exit(0);
			}
		});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

        	@Override
        	public void onCancel(DialogInterface dialog) {
        		System.exit(0);
        	}
        });
        builder.show();
		licenseShown = true;

		return true;
    }
    
    /**
     * Shows a one-time branding notice when the dictionary vendor matches one of four fixed names,
     * compared ignoring case. The checked flag is stored before the vendor is compared, so the
     * check happens at most once per install whatever the vendor. Returns true only when the
     * notice was shown.
     */
    boolean maybeShowBrandingNotice() {
    	boolean shown = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = "barding-notice-checked";
        if (!prefs.getBoolean(key, false)) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(key, true);
        	editor.commit();

            String name = DictionaryManager.getInstance(this).getVendor();
            if (name.equalsIgnoreCase("Pons") ||
            		name.equalsIgnoreCase("pons(hidden)") ||
            		name.equalsIgnoreCase("hidden(pons)") ||
            		name.equalsIgnoreCase("Klett")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_branding_notice);
                String format = getResources().getString(R.string.msg_branding_notice);
                String message = String.format(format, "Partner Press");
                builder.setMessage(message);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();
                shown = true;
            }
        }
        
        return shown;
    }
    
    @Override
    public void setTitle(int titleId) {
    	// Both setTitle overloads write the title into the custom toolbar text view when it exists
    	// and also keep the framework title.
    	TextView titleView = (TextView) findViewById(R.id.toolbar_title);
    	if (titleView != null) {
    		titleView.setText(titleId);
    	}
        super.setTitle(titleId);
    }

	@Override
    public void setTitle(CharSequence title) {
    	TextView titleView = (TextView) findViewById(R.id.toolbar_title);
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    	super.setTitle(title);
    }

    /**
     * Clears every item from the toolbar menu when the toolbar exists.
     */
    public void clearToolbarMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    /********************************
     ********* Premium logic ********
     ********************************/

    void checkPendingPurchase() {
    	if ("com.fenlerel.msdict.intent.action.NOTHING".equals(getIntent().getAction())
    			|| "com.fenlerel.msdict.intent.action.WOTD".equals(getIntent().getAction())
    			|| isFinishing()
    			|| !hasStoragePermission()) {
    		return;
    	}

		if (premiumChecked && MSDictApp.billingReady) {
			DictionaryManager licenseManager = DictionaryManager.getInstance((Context) this);
 			// A pro user with premium features gets one restart to show the ads-removed notice;
 			// the flag is set before restarting so the restart cannot loop.
 			if (MSDictApp.isProUser(this) &&
 					licenseManager.hasPremiumFeatures() &&
 					!MSDictApp.isAdsRemovedNoticeShown(this) &&
 					licenseManager.getProductId() != 0 &&
 					!MSDictApp.isBuyShownFromMain(this) &&
 					!MSDictApp.isFullVersion()) {
				MSDictApp.setAdsRemovedNoticeShown(true, this);
				restartActivity();
 			}
 			
	        if (upgradeMenuItem != null) {
	        	upgradeMenuItem.setVisible(BillingManager.isBillingAvailable(this));
	        }
            DrawerAdapter adapter =
            		(DrawerAdapter) drawerList.getAdapter();
			// The drawer items are rebuilt so purchase-dependent entries match the new state.
			adapter.buildItems();
            // The first pass in this process runs the promotion; later passes show the buy dialog
            // for a pending BUY intent and then mark it consumed.
            if (!MSDictApp.promoShown) {
            	maybeShowAds(true);
            } else if ("com.fenlerel.msdict.intent.action.BUY".equals(
    				getIntent().getAction())) {
        		showBuyDialog();
        		setNothingIntent();
    		}
 		} else if ("com.fenlerel.msdict.intent.action.BUY".equals(
	        		getIntent().getAction())) {
			showBuyDialog();
			setNothingIntent();
		}
    }

	/**
	 * Call this after a premium feature has been unlocked.
	 */
	public void onPremiumUnlocked() {
		// Cached dictionary data, the recent list and bookmarks are wiped and saved empty before
		// the restart.
		DictionaryManager.clearCache(this);
		RecentList items = RecentList.getInstance(this);
		items.clear();
		items.save(this);
		BookmarkStore.getBookmarks(this).clear();
		BookmarkStore.persistBookmarks(this);

		restartActivity();
	}
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void restartActivity() {
		// recreate keeps the task and intent on Honeycomb and later; older versions finish and
		// start again with the same intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recreate();
		} else {
			finish();
			startActivity(getIntent());
		}
	}

	public void showDownloadReady() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_download_ready_title);
		builder.setMessage(R.string.message_download_ready_text);
		builder.setNeutralButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Converts bytes to MiB for the message: 52,428,800 / (1024.0 * 1024.0) gives 50.0. The dialog
	 * cannot be cancelled, so it always sends either RESUME or STOP to the download service.
	 */
	public void showDownloadWarning(long contentLength) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_download_warning_title);
		builder.setMessage(String.format(getString(R.string.message_download_warning_text),
				contentLength / (1024.0 * 1024.0)));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent dls = new Intent(
						"com.fenlerel.msdict.RESUME", null, MainActivity.this,
    	    			DownloadService.class);
				startService(dls);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent dls = new Intent(
						"com.fenlerel.msdict.STOP", null, MainActivity.this,
    	    			DownloadService.class);
				startService(dls);
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Always false: this host leaves list fragments to handle their own items.
	 */
	@Override
	public boolean canHandleListFragment(BaseListFragment fragment) {
		return false;
	}

	@Override
	public Activity getHostActivity() {
		return this;
	}

	/**
	 * Called when an article opens. It counts the article for the promotion cadence, may prompt
	 * for a rating, runs the ad and prompt checks, shows an interstitial, and stores the headword
	 * for the search field.
	 */
	@Override
	public void openWord(final String startPage, String lastUrl,
			boolean restoreSelectedWord) {
		MSDictApp.articleCount++;
        DictionaryManager manager = DictionaryManager.getInstance((Context) this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int version = getVersionCode();
		// The rate prompt is offered here only to premium purchasers who are online and due for
		// it.
		if (BillingManager.isPremiumPurchased(this) &&
				RatePrompt.shouldShowRatePrompt(prefs, version) &&
				NetworkUtils.isConnected(this)) {
			showRateDialog();
			RatePrompt.recordFirstLaunch();
		}

		if (adNeedsReload) {
			refreshViews(true);
		}

        // Promotions only run when resumed, with no license dialog, a loaded dictionary, and an
        // article not opened from bookmarks.
        boolean checkAds = isActivityResumed() && !licenseShown && manager.isLoaded();
        if (lastUrl != null && lastUrl.startsWith("//bookmarks/")) {
        	checkAds = false;
		}

		// While the license dialog is up, the gating is skipped and the code goes straight to the
		// interstitial; otherwise a branding notice or download prompt ends the method early.
		if (!licenseShown) {
            if (!checkAds) {
                return;
            }

            if (maybeShowBrandingNotice()) {
                return;
            }

            if (maybeShowDownloadPrompt()) {
                return;
            }

            maybeShowAds(false);
        }

		maybeShowInterstitial();

		// The formatted headword becomes the pending query and is written back on the next frame
		// when the caller asks to restore it.
		if (startPage != null && startPage.length() > 0) {
			pendingSearchQuery =
		            HeadwordFormatter.format(startPage);
			if (restoreSelectedWord) {
				View mainView = findViewById(R.id.main_view);
				if (mainView != null) {
					mainView.post(searchQueryUpdater);
				}
			}
		}

		Fragment detailsFragment =
    		getSupportFragmentManager().findFragmentById(R.id.details_pane);
    	if (detailsFragment instanceof ArticleFragment) {
    		ArticleFragment fa = (ArticleFragment) detailsFragment;
    		fa.setTitle(startPage);
    	}
    }

    @Override
    public void onFragmentShown(Fragment fragment, String initialPage) {
    	// open the initial page into the details pane
    	ParsedUrl pu = ParsedUrl.parse(initialPage);
		if (pu.getScheme() != null) {
			// an external url is handed to the system
			if (!pu.getScheme().equalsIgnoreCase("msdict")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse(pu.toString()));
				startActivity(intent);
				return;
			}

			// it's an internal url so remove the scheme name and handle accordingly
			initialPage = initialPage.substring(7);
			pu = ParsedUrl.parse(initialPage);
		}
        if (handleNoDictionaryLink(initialPage)) {
            return;
        }

        if (handleDictionaryLink(initialPage, pu)) {
            return;
        }

        if (handleBookmarkLink(initialPage)) {
            return;
        }

		if (showSearchResults(initialPage)) {
			return;
		}

		showWordDefinition(initialPage);
    }

    /**
     * With details visible, the list's action view is made active. Otherwise the list background
     * turns transparent and its actions inactive; both views must exist.
     */
    void updateCategoryView(BaseListFragment fragment) {
		if (fragment.getView() != null && fragment.getActionsView() != null) {
			View detailsView = findViewById(R.id.details_pane);
			if (detailsView.getVisibility() == View.VISIBLE) {
				fragment.getActionsView().setActive(true);
			} else {
				fragment.getView().setBackgroundResource(
						android.R.color.transparent);
				fragment.getActionsView().setActive(false);
			}
		}
	}

	/**
	 * Opens a pager containing just this one URL.
	 */
	public void showWordList(String url) {
		ArrayList<String> words = new ArrayList<String>();
		words.add(url);
		showInDetailsPane(ArticlePagerFragment.newInstance(words, 0));
	}

	/**
	 * Builds a fresh adapter over dictionaryPath, finds the word by binary search and pages
	 * through up to 35 rows on each side, selecting the row whose item id equals the found
	 * position. When the word is not found, only url is shown.
	 */
	public void showWordListAt(String word, String dictionaryPath, String url) {
		SearchListAdapter adapter = new SearchListAdapter();
		adapter.setActivity(this);
		adapter.setSearchText(dictionaryPath);
		adapter.setFilterText("");
		ArrayList<String> words = new ArrayList<String>();
		int start = findWordPosition(word, adapter.getSource(), 0, adapter.getCount() - 1);
		int idx = 0;

		if (start != -1) {
			int first = Math.max(0, start - 35);
			int last = Math.min(adapter.getCount() - 1, start + 35);

			for (int i = first; i <= last; i++) {
				if (adapter.getItemViewType(i) == 0) {
					words.add((String) adapter.getItem(i));
                    if (adapter.getItemId(i) == start)
                        idx = words.size() - 1;
				}
			}
		} else {
			words.add(url);
		}
		showInDetailsPane(ArticlePagerFragment.newInstance(words, idx));
	}

	/**
	 * Same window as showWordListAt around a known position: position 10 gives rows 0 to 45. The
	 * selected page is the row whose item id equals position, or page 0 when none does.
	 */
	public void showWordAt(int position, String dictionaryPath) {
		SearchListAdapter adapter = new SearchListAdapter();
		adapter.setActivity(this);
		adapter.setSearchText(dictionaryPath);
		adapter.setFilterText("");
		ArrayList<String> words = new ArrayList<String>();
		int start = Math.max(0, position - 35);
		int last = Math.min(adapter.getCount() - 1, position + 35);
		int idx = 0;

		for (int i = start; i <= last; i++) {
			if (adapter.getItemViewType(i) == 0) {
				words.add((String) adapter.getItem(i));
				if (adapter.getItemId(i) == position)
					idx = words.size() - 1;
			}
		}

		showInDetailsPane(ArticlePagerFragment.newInstance(words, idx));
	}

	/**
	 * In multi-pane mode, history goes to the category pane and a settings screen in details is
	 * replaced by Home so it does not stay beside the list.
	 */
	private void showRecent(Fragment fragment) {
		// open the recently visited list
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		HistoryFragment historyFragment = new HistoryFragment();
		
		if (isMultiPane()) {
			replacePane(ft, R.id.category_pane, historyFragment);
			if (fragment instanceof SettingsFragment) {
				replacePane(ft, R.id.details_pane, new HomeFragment());
			}
		} else {
            replacePane(ft, R.id.details_pane, historyFragment);
        }
		ft.addToBackStack("Recent");
		ft.commit();
	}

	/**
	 * Same layout rules as showRecent, applied to the bookmarks list.
	 */
	private void showFavorites(Fragment fragment) {
		// open the favorites list
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		BookmarksFragment favoritesFragment = new BookmarksFragment();

		if (isMultiPane()) {
			replacePane(ft, R.id.category_pane, favoritesFragment);
			if (fragment instanceof SettingsFragment) {
				replacePane(ft, R.id.details_pane, new HomeFragment());
			}
		} else {
			replacePane(ft, R.id.details_pane, favoritesFragment);
        }

		ft.addToBackStack("Favorites");
		ft.commit();
	}

	/**
	 * Toggles the custom toolbar title between VISIBLE and GONE when it exists.
	 */
	public void setToolbarTitleVisible(boolean visible) {
		TextView headingText = (TextView) findViewById(R.id.toolbar_title);
		if (headingText != null) {
			if (visible) {
				headingText.setVisibility(View.VISIBLE);
			} else {
				headingText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Read from resources each time, so it follows the current configuration, for example after a
	 * rotation.
	 */
	public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	/**
	 * Runs promotion for unlicensed users. With billing available and no purchase, it shows buy or
	 * rate on the due article. Otherwise it makes sure the license is registered and opens the
	 * about dialog in license mode. Product ids fall back to 0 if reading them throws.
	 */
	void maybeShowAds(boolean forceReload) {
		boolean displayed = false;
		DictionaryManager licManager = DictionaryManager.getInstance((Context) this);
		LicenseHelper licenseManager = LicenseHelper.getInstance(this);
		int productId = 0;
		int subId = 0;
		try {
			productId = licManager.getProductId();
			subId = licManager.getSubProductId();
		} catch (Exception ex) {}
		if (licenseManager.isLicensed(productId, subId)) {
			return;
		}

		// The trial running out forces promotion just as forceReload does.
		boolean force = (licenseManager.getTrialDaysLeft() <= 0) | forceReload;
		long articleStartInterval = FirebaseRemoteConfig.getInstance().getLong("article_buy_screen_interval");
		if (licManager.getInterstitialAdId() != null) {
			long interstitialInterval = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");

			// With article_buy_screen_interval 5, articles 5, 10, 15 qualify; when interstitials
			// exist, a qualifying article that also falls on an interstitial slot is skipped so
			// both do not appear together.
			if ((MSDictApp.articleCount % articleStartInterval == 0
					&& MSDictApp.interstitialCounter % interstitialInterval != 0)
					|| force) {
				displayed = true;
			}
		} else {
			if ((MSDictApp.articleCount % articleStartInterval == 0) || force) {
				displayed = true;
			}
		}

		if (BillingManager.isBillingAvailable(this) && !BillingManager.isPremiumPurchased(this)) {
			if (displayed) {
				showBuyOrRate();
			}
		} else {
			// The license dialog path does not depend on the cadence; it only needs a loaded
			// dictionary and no such dialog already open.
			if (!licManager.isLoaded()) {
				return;
			}
			
			registerLicense(licManager);

			FragmentManager fm = getSupportFragmentManager();
			if (licenseManager.isLicensed(licManager.getProductId(), licManager.getSubProductId())
					|| (AboutDictionaryFragment) fm.findFragmentByTag("AboutDictionaryFragment") != null) {
				return;
			}
	    		
			AboutDictionaryFragment.newInstance(
	    				licManager.getSelectedDictionary(), true).show(fm, "AboutDictionaryFragment");
		}
		// Both flags are set whether or not anything was shown, as long as the method reaches this
		// point.
		interstitialShown = true;
		MSDictApp.promoShown = true;
	}

	/**
	 * List ads are enabled only in single-pane mode and only while a premium dictionary exists; in
	 * that case the search lists in both panes reload. Then banner and interstitial ads are either
	 * hidden or loaded.
	 */
	void refreshViews(boolean forceReload) {
		SearchListAdapter.adsEnabled = AdsManager.isAdsEnabled(this) && !isMultiPane();

		DictionaryManager manager = DictionaryManager.getInstance(this);
		if (manager.getPremiumDictionary() != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment detailsFragment =
					fm.findFragmentById(R.id.details_pane);
			Fragment categoryFragment =
					fm.findFragmentById(R.id.category_pane);

			if (categoryFragment instanceof SearchResultsFragment) {
				SearchResultsFragment sf =
						(SearchResultsFragment) categoryFragment;
				sf.refreshResults();
			}
			if (detailsFragment instanceof SearchResultsFragment) {
				SearchResultsFragment sf =
						(SearchResultsFragment) detailsFragment;
				sf.refreshResults();
			}
		} else {
			SearchListAdapter.adsEnabled = false;
		}
		
		if (!AdsManager.isAdsEnabled(this)) {
			hideAds();
		} else {
			loadInterstitial();
			updateAds(forceReload);
		}
	}

	/**
	 * Initialises the tracker once, when the dictionary is loaded; ProductInfo ids take precedence
	 * over the manager's ids, and all ids are narrowed to short.
	 */
	void registerLicense(DictionaryManager licenseHelper) {
		if (licenseHelper != null && licenseHelper.isLoaded() && EventTracker.getInstance() == null) {
			short productId = (short) licenseHelper.getProductId();
			short subId = (short) licenseHelper.getSubProductId();
			ProductInfo info = licenseHelper.getProductInfo();
			if (info != null) {
				productId = (short) info.getProductId();
				subId = (short) info.getSubProductId();
			}
			EventTracker.init(this, licenseHelper.getRegistrationName(), productId, subId, (short) 7);
		}
	}
	
	/**
	 * Returns true only when a predefined key has been submitted for registration; its result
	 * arrives in onLicenseResult. A missing key is recorded so the check is not repeated, while a
	 * key that cannot be submitted yet returns false and is tried again next time.
	 */
	boolean maybeRegister(DictionaryManager licenseHelper) {
        if (licenseHelper != null && licenseHelper.isLoaded()) {
        	registerLicense(licenseHelper);
        	EventTracker trk = EventTracker.getInstance();
        	if (!trk.isRegistered()) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("predefined-key-checked", false)) {
    				String predefinedKey = trk.getPredefinedKey();
    				if (predefinedKey == null) {
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.putBoolean("predefined-key-checked", true);
    					editor.commit();
    				} else if (RegistrationUtils.canRegister(this)) {
    					RegistrationSubmitter rs = new RegistrationSubmitter(this);
    					rs.submit(predefinedKey);
    					return true;
    				}
                }
        	}
		}

		return false;
	}

	/**
	 * Shows a banner only when there is no premium dictionary and the dictionary provides an ad
	 * unit. The first call creates the fallback image and the ad view; later calls re-show them
	 * and, when forced, request a new ad.
	 */
	private void updateAds(boolean forceReload) {
		DictionaryManager manager = DictionaryManager.getInstance(this);
	    if (manager.getPremiumDictionary() != null) {
	    	return;
	    }
	    
	    String adId = manager.getAdUnit();
	    boolean loadStarted = false;
	    
	    if (adId != null) {
	    	// The fallback image is built once with the tablet or phone drawable; tapping it opens
	    	// the vendor page in a browser.
	    	if (adBanner == null) {
	    		adBanner = new ImageView(this);
	    		if (MSDictApp.isTablet()) {
	    			adBanner.setImageResource(R.drawable.ad_banner_tablet);
	    		} else {
	    			adBanner.setImageResource(R.drawable.ad_banner_phone);
	    		}
	    		adBanner.setBackgroundColor(
	    				Color.parseColor("#b0000000"));
	    		adBanner.setVisibility(View.VISIBLE);
	    		adBanner.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent =
			                    new Intent(Intent.ACTION_VIEW)
			                            .setData(Uri.parse(
			                        "http://www.app-vendor.example/mobile"));
						startActivity(intent);
					}
				});
	    	} else {
	    		adBanner.setVisibility(View.VISIBLE);
	    	}
	    	
	    	if (adView == null) {
	    		loadStarted = true;
	    		// The dictionary decides between the InMobi view, inflated from its layout, and an
	    		// AdMob smart banner, both added to main_view; load results exchange the ad view
	    		// and the fallback image through swapViews.
	    		if (manager.isInMobiAds()) {
	    			LayoutInflater inflater = LayoutInflater.from(this);
	    			ViewGroup parent =
				    		(ViewGroup) findViewById(R.id.main_view);
	    			parent.addView(inflater.inflate(
	    					R.layout.ad_bar_inmobi,
				    		null, false));
				    adView = findViewById(R.id.ad_view_inmobi);
				    
				    ((IMAdView) adView)
				    	.setAppId(adId);
				        ((IMAdView) adView).setIMAdListener(new IMAdListener() {
				        	@Override
				        	public void onDismissAdScreen(IMAdView view) {}

				        	@Override
				            public void onAdRequestCompleted(IMAdView view) {
				                swapViews(adBanner, MainActivity.this.adView);
				        	}
				                
				        	@Override
				            public void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode errorCode) {
				                swapViews(MainActivity.this.adView, adBanner);
				            }

				        	@Override
				            public void onLeaveApplication(IMAdView view) {}

				        	@Override
				            public void onShowAdScreen(IMAdView view) {}
				        });
				        
				        ((IMAdView) adView).loadNewAd();
	    		} else {
	    			adView = new AdView(this);
				    
	   			((AdView)adView).setAdUnitId(adId);
	   			((AdView)adView).setAdSize(AdSize.SMART_BANNER);
	   			((AdView)adView).setBackgroundColor(
	   		    			Color.parseColor("#b0000000"));
	   			
	   			((AdView)adView).setAdListener(new AdListener() {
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
	
				    ViewGroup parent =
				    		(ViewGroup)findViewById(R.id.main_view);
	    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	    		            LinearLayout.LayoutParams.MATCH_PARENT,
	    		            LinearLayout.LayoutParams.WRAP_CONTENT);
				    parent.addView(adView, lp);
				    
                    AdRequest r = new AdRequest.Builder().build();
                    ((AdView) adView).loadAd(r);
	    		}
	    		
	    	} else {
	    		adView.setVisibility(View.VISIBLE);
	    	}

	    	// A forced reload only sends a new request when this call did not just create the
	    	// view, which already requested one.
	    	if (forceReload && (adView != null) && !loadStarted) {
	    		if (adView instanceof IMAdView) {
		    	    ((IMAdView) adView).loadNewAd();
		    	} else if (adView instanceof AdView) {
		    		AdRequest r = new AdRequest.Builder().build();
		    		((AdView)adView).loadAd(r);
		    	}
	    		
	    		loadStarted = true;
	    	}
	    }

		// adNeedsReload is cleared only when a request actually went out, so a skipped reload is
		// tried again later.
		if (loadStarted) {
			// reset the force reload flag only when a load was started
			adNeedsReload = false;
		}

		updateAdElevation();
	}
    
    /**
     * Exchanges two views inside the parent of from; it acts only when to is detached and from is
     * attached. addView appends, so to goes to the end of the parent.
     */
    void swapViews(View from, View to) {
    	if (to == null || to.getParent() != null) {
    		return;
    	}
    	
    	if (from == null || from.getParent() == null) {
    		return;
    	}
    	
    	ViewGroup parent =
		    	(ViewGroup) from.getParent();
		    	
		// detach the view from its parent
		parent.removeView(from);
				
		// attach the new view to the same parent
		parent.addView(to);
    	
    	// Removing the ad view marks it for a reload, so the next refresh asks for a new ad.
    	if (from == adView) {
    		adNeedsReload = true;
    	}
    }

	/**
	 * Stores the language so it survives recreation and applies it to the search field when
	 * present.
	 */
	@Override
	public void onSearchLanguageChanged(String language) {
		searchLanguage = language;
		if (searchView != null) {
			searchView.setLanguage(language);
		}
	}

	// true if none of the dictionaries is installed
	public static boolean isNoDictionaryInstalled(Context context) {
		DictionaryManager manager = DictionaryManager.getInstance(context);
		DictionaryInfo[] dicts = manager.getDictionaries();
		for (int i = 0; dicts != null && i < dicts.length; i++) {
			if (manager.isInstalled(dicts[i].getPath())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the page lies under the path of a dictionary that needs premium and the
	 * app is not the full version; the buy-or-rate flow is started instead of opening the page.
	 */
	private boolean handleNoDictionaryLink(String initialPage) {
		boolean handled = false;
        DictionaryInfo[] dicts =
                DictionaryManager.getInstance((Context) this).getDictionaries();
        for (DictionaryInfo info : dicts) {
            if (info.requiresPremium() && initialPage.startsWith(info.getPath())
                    && !MSDictApp.isFullVersion()) {
                showBuyOrRate();
                handled = true;
            }
        }
        return handled;
    }
	
    // handle the dictionary links
    private boolean handleDictionaryLink(String initialPage, ParsedUrl pu) {
        if (pu.getPath() != null) {
            DictionaryLink link = DictionaryLink.fromPath(pu.getPath());

            if ((link != null) && (link.getType() == PathResolver.TYPE_SPECIAL) && (link.getSubType() == 0)) {
            	showInCategoryPane(TocFragment.newInstance(initialPage));
                return true;
            }
        }

        return false;
    }

	/**
	 * Pages starting with //bookmarks/ open the bookmarks list at the parsed path.
	 */
	private boolean handleBookmarkLink(String initialPage) {
		if ((initialPage != null) &&
            initialPage.startsWith("//bookmarks/")) {
            showInCategoryPane(BookmarksFragment.newInstance(BookmarksFragment.parsePath(initialPage)));
            return true;
        }

		return false;
	}
	
	/**
	 * Opens the page in a pager together with its neighbours from the search list, or a fresh
	 * adapter over the selected dictionary when no list exists. If the page is not in the list it
	 * is shown alone. Always returns true.
	 */
	private boolean showSearchResults(String initialPage) {
		if (searchFragment == null) {
			// locate an existing search fragment
			FragmentManager fm = getSupportFragmentManager();
			Fragment detailsFragment =
				fm.findFragmentById(R.id.details_pane);
			Fragment categoryFragment =
				fm.findFragmentById(R.id.category_pane);
			if (detailsFragment instanceof SearchResultsFragment) {
				searchFragment = (SearchResultsFragment)detailsFragment;
			} else if (isMultiPane() && (categoryFragment instanceof SearchResultsFragment)) {
				searchFragment = (SearchResultsFragment)categoryFragment; 
			}
		}
		
		SearchListAdapter adapter;
    	if (searchFragment != null) {
    		adapter = (SearchListAdapter) searchFragment.getListAdapter();
    	} else {
    		adapter = new SearchListAdapter();
    		adapter.setActivity(this);
	        adapter.setSearchText(
             MSDictApp.getSelectedDictionaryUrl(this));
    	}

    	ArrayList<String> words = new ArrayList<String>();
    	int idx = collectWords(adapter, initialPage, words);
    	if (idx == -1) {
    		words.clear();
    		words.add(initialPage);
    		idx = 0;
    	}

    	showInDetailsPane(ArticlePagerFragment.newInstance(words, idx));

		return true;
	}

	/**
	 * Reuses the article fragment already in details or shows a new one, then loads the URL into
	 * it.
	 */
	private boolean showWordDefinition(String initialPage) {
		ArticleFragment articleFragment;
		FragmentManager fm = getSupportFragmentManager();

		Fragment fragment = fm.findFragmentById(R.id.details_pane);
		if (fragment instanceof ArticleFragment) {
			articleFragment = (ArticleFragment) fragment;
		} else {
			articleFragment = new ArticleFragment();
			showInDetailsPane(articleFragment);
		}

		articleFragment.setArticleUrl(initialPage);

		return true;
	}

	// extracts the number following "idx=" in the given url
	private int parseIndexParam(String url) {
		int index = -1;
		if (url != null) {
			int start = url.indexOf("idx=");
			if (start != -1) {
				String value = url.substring(start + "idx=".length());
				try {
					index = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return index;
	}

	/**
	 * Finishes any action mode first, since its fragment is being replaced; the commit runs
	 * immediately so callers can find the new fragment in the pane right away.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showInDetailsPane(Fragment fragment) {
		// dismiss the action mode if open because the fragments change
		if (actionMode != null) {
			actionMode.finish();
		}
		actionMode = null;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		replacePane(ft, R.id.details_pane, fragment, null);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/**
	 * Multi-pane mode adds a back-stack entry named after the fragment class; single-pane mode
	 * falls back to the details pane.
	 */
	private void showInCategoryPane(Fragment fragment) {
		// show in the category pane if multi-pane, the details pane if not
		if (isMultiPane()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			replacePane(ft, R.id.category_pane, fragment);
			ft.addToBackStack(fragment.getClass().getCanonicalName());
			ft.commit();
		} else {
			showInDetailsPane(fragment);
		}
	}

	public void replacePane(FragmentTransaction ft, int paneId, Fragment fragment) {
		replacePane(ft, paneId, fragment, null);
	}

	/**
	 * Removes the pane's current fragment explicitly before replacing. updateDrawerSelection runs
	 * before the caller commits, so it reads the panes as they are at that moment.
	 */
	public void replacePane(FragmentTransaction ft, int paneId, Fragment fragment, String tag) {
		Fragment current = getSupportFragmentManager().findFragmentById(paneId);
		if (current != null) {
			ft.remove(current);
		}
		if (tag == null) {
			ft.replace(paneId, fragment);
		} else {
			ft.replace(paneId, fragment, tag);
		}
		updateDrawerSelection();
	}

	@Override
	public void openBookmarks(ArrayList<String> words, int idx) {
		showInDetailsPane(ArticlePagerFragment.newInstance(words, idx));
	}

	// Creates a new instance of the fragment carrying over its saved state.
	// Used in cases we want to move a fragment from one view to another
	private Fragment recreateFragment(Fragment fragment) {
		try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment.SavedState savedState = fm.saveFragmentInstanceState(fragment);
			Fragment newInstance = fragment.getClass().newInstance();
            newInstance.setInitialSavedState(savedState);

			return newInstance;
		} catch (Exception e) {
            throw new RuntimeException("Cannot reinstantiate fragment " + fragment.getClass().getName(), e);
 		}
	}

	/**
	 * Moves the fragment in sourcePane to targetPane as a clone with its saved state; whatever
	 * targetPane held is removed, not moved. commitNow applies the change synchronously, so
	 * updatePanes can read the panes again right after.
	 */
	private void swapPanes(int sourcePane, int targetPane) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment sourceFragment = fm.findFragmentById(sourcePane);
        Fragment targetFragment = fm.findFragmentById(targetPane);
        // Always recreate the fragments so we get correct views
        Fragment sourceFragmentClone = recreateFragment(sourceFragment);

		if (sourceFragment != null) {
			ft.remove(sourceFragment);
		}
        if (targetFragment != null) {
            ft.remove(targetFragment);
        }

		ft.add(targetPane, sourceFragmentClone);
        ft.commitNow();
	}

	/**
	 * Walks the tree, detaching drawable callbacks, clearing image bitmaps and removing children.
	 */
	private void releaseView(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			bg.setCallback(null);
		}

		if (view instanceof ImageView) {
			((ImageView)view).setImageBitmap(null);
		}
		if (view instanceof ViewGroup) {
			int i = 0;
			for (; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				releaseView(child);
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Throws the view 5000 px along the angle of its deltas, against their signs, over 1500 ms,
	 * then hides it and puts it back at its start. With deltas -30 and -40, atan(40/30) gives
	 * about 0.93 rad, so dx is 3000 and dy 4000, and both are added: the view moves right and
	 * down.
	 */
	private void flyOffScreen(final View view, float deltaX, float deltaY) {
		int startPosition[] = new int[] {0, 0};
		view.getLocationOnScreen(startPosition);

		final int ix = startPosition[0];
		final int iy = startPosition[1];
		double upX = ix;
		double upY = iy;
		double flingDistance = 5000;
		double angle = Math.atan(deltaY / deltaX);
		double dx = flingDistance * Math.cos(angle);
		double dy = flingDistance * Math.sin(angle);

		float newX, newY;

		dx = Math.abs(dx);
		if (deltaX > 0) {
			upX = upX - dx;
			newX = (float) upX;
		} else {
			upX = upX + dx;
			newX = (float) upX;
		}

		dy = Math.abs(dy);
		if (deltaY > 0) {
			upY = upY - dy;
			newY = (float) upY;
		} else {
			upY = upY + dy;
			newY = (float) upY;
		}

		ObjectAnimator a1 = ObjectAnimator
				.ofFloat(view, "x", newX);
		ObjectAnimator a2 = ObjectAnimator
				.ofFloat(view, "y", newY);
		AnimatorSet set = new AnimatorSet();
		set.play(a1).with(a2);
		set.setDuration(1500);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.start();
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.INVISIBLE);
				view.setX(ix);
				view.setY(iy);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
	}

	/**
	 * The view becomes visible at once; on the less capable devices the scale-and-fade animation
	 * is skipped.
	 */
	private void showView(View view, int duration) {
		if (view == null) {
			return;
		}

		view.setVisibility(View.VISIBLE);

		if (isLowDensityOrOldSdk()) {
			return;
		}

		Animation appearAnimation =
                new ScaleAnimation(0, 1, 0, 1);
        appearAnimation.setDuration(duration);

        Animation fadeinAnimation =
                new AlphaAnimation(0, 1);
        fadeinAnimation.setDuration(duration);
        // With false, each animation in the set keeps its own interpolator.
        AnimationSet appear = new AnimationSet(false);
        appear.addAnimation(appearAnimation);
        appear.addAnimation(fadeinAnimation);
        view.startAnimation(appear);
	}

	private void hideView(View view, int duration) {
		if (view == null) {
			return;
		}

		// On the less capable devices the view is simply removed without animation.
		if (isLowDensityOrOldSdk()) {
			view.setVisibility(View.GONE);
			return;
		}

		Animation disappearAnimation =
                new ScaleAnimation(1, 0, 1, 0);
		disappearAnimation.setDuration(duration);
        Animation fadeoutAnimation =
                new AlphaAnimation(1, 0);
        fadeoutAnimation.setDuration(duration);
        AnimationSet disappear = new AnimationSet(false);
        disappear.addAnimation(disappearAnimation);
        disappear.addAnimation(fadeoutAnimation);
        view.startAnimation(disappear);
		view.setVisibility(View.GONE);
	}

	@Override
	public void onItemOpened(ArrayList<String> words, int idx) {
		showInDetailsPane(ArticlePagerFragment.newInstance(words, idx));
	}

	/**
	 * The extra startedFromMain is set to true for the word-of-the-day activity.
	 */
	private void startWordDay() {
		// start the word day activity in separate view
		Intent intent = new Intent(this, WordDayActivity.class);
		intent.putExtra("startedFromMain", true);
		startActivity(intent);
	}

	/**
	 * Opens the first base URL that launches without throwing; later URLs are tried only after a
	 * failure.
	 */
	void openMoreDictionaries() {
		String[] baseUrls = DictionaryUrls.BASE_URLS;
		if (baseUrls == null) {
			return;
		}

		for (String base : baseUrls) {
			try {
				Uri uri = Uri.parse(base);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLicenseResult(boolean registered) {
		SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("predefined-key-checked", true);
		editor.commit();
		
		refreshViews(adView == null);
		if (registered) {
		    MSDictApp.getPreferences(getApplicationContext())
	        		.edit().putBoolean("isPremium", true).commit();
			MSDictApp.premium = true;
			DictionaryManager licenseHelper = DictionaryManager.getInstance((Context) this);
			if (licenseHelper.shouldWipeCache()) {
				onPremiumUnlocked();
			}
		}

		if (registered) {
			restartActivity();
			if (buyFragment != null) {
				if (buyFragment.isAdded()) {
					buyFragment.dismiss();
				}
			}
		}

		if (!registered) {
			DictionaryManager.getInstance((Context) this);
			if (LicenseHelper.getInstance(this).getTrialDaysLeft() <= 0) {
				MSDictApp.promoShown = false;
				finish();
			}
		}
	}
	
	public static MainActivity getInstance() {
    	return instance;
    }

	/**
	 * Returns true only when Play Services report success. For the update-required, missing or
	 * disabled results, the Play Services error dialog is shown, but only while the app is in the
	 * foreground, and false is returned.
	 */
	public static boolean checkPlayServices() {
    	if (MainActivity.getInstance() == null) {
    		return false;
    	}

    	int resultCode =
    		GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.getInstance());
    	
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (((resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) ||
    				(resultCode == ConnectionResult.SERVICE_MISSING) ||
    				(resultCode == ConnectionResult.SERVICE_DISABLED)) &&
    				(MSDictApp.isInForeground())) {
	        	Dialog errorDialog =
	        			GooglePlayServicesUtil.getErrorDialog(
	        					resultCode,
	        					MainActivity.getInstance(),
	        					1);
	           
	            if (errorDialog != null) {
	            	errorDialog.show();
	            }
    		}
			return false;
		}
    }
	
	/**
	 * One buy fragment is reused: it is dismissed, with errors ignored, and shown again; returns
	 * false when the show fails because state was already saved.
	 */
	public boolean showBuyDialog() {
        boolean result = true;
        if (buyFragment == null) {
            buyFragment = new PremiumDialogFragment();
        }
        try {
            buyFragment.dismiss();
        } catch (Exception e) {}
        try {
            buyFragment.show(getSupportFragmentManager(), "Buy fragment");
        } catch (IllegalStateException e) {
            result = false;
        }
        return result;
    }

	/**
	 * The rate dialog replaces the buy dialog when a prompt is due, allowed and the device is
	 * online.
	 */
	public void showBuyOrRate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (RatePrompt.shouldShowRatePrompt(prefs, getVersionCode())
    			&& MSDictApp.canShowRatePrompt()
    			&& NetworkUtils.isConnected(this)) {
			showRateDialog();
			RatePrompt.recordFirstLaunch();
    	} else {
    		showBuyDialog();
    	}
	}

	/**
	 * Shows the redeem dialog only when a tracker exists and is not yet registered. closePremium
	 * is passed as closeOnExit, and dismissing without redeeming while registration is required
	 * finishes the activity.
	 */
	public void showRedeemDialog(boolean closePremium) {
		billingManager = EventTracker.getInstance();
		if (billingManager != null) {
			if (!billingManager.isRegistered()) {
				// close current dialog in this view
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment f = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
				if (f != null) {
					ft.remove(f);
				}
				// add the dialog to the backstack
				ft.addToBackStack(null);
				ft.commit();

				final RedeemDialogFragment dialog =
						new RedeemDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("closeOnExit", closePremium);
				dialog.setArguments(bundle);
				dialog.setDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						if (billingManager.isRegistrationRequired()) {
							if (!dialog.wasRedeemed()) {
								// exit
								finish();
							}
						}
					}
				});
				dialog.show(getSupportFragmentManager(), "RedeemDialog");
			}
		}
	}

	private boolean hasStoragePermission() {
		return (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The first check in this instance asks for the permission; later checks only show the
	 * settings dialog when it is still missing and the last denial came within 600 ms.
	 */
	private void checkStoragePermission() {
		if (permissionRequestCount == 0) {
			if (!hasStoragePermission()) {
				requestStoragePermission();
			}
		} else {
			if (!hasStoragePermission() && permissionJustRequested) {
				showPermissionDialog();
			}
		}
	}

	/**
	 * The snackbar appears alongside the system request. Request code 1 is what
	 * onRequestPermissionsResult matches, and the timestamp taken after the call drives the 600 ms
	 * check.
	 */
	private void requestStoragePermission() {
		showPermissionSnackbar();
		++permissionRequestCount;
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		lastPermissionRequestTime = System.currentTimeMillis();
	}
}
