/*
 * Decides whether to show the rate prompt, using launch data kept in SharedPreferences.
 * shouldShowRatePrompt counts launches, records the first-launch time and restarts the wait when
 * the version code changes. It also keeps the first preferences it receives in a static field,
 * which recordFirstLaunch and disablePrompt write to. It therefore must run before either of them.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

public class RatePrompt {

	private static int daysBeforePrompt = 3;
	private static int launchLimit = 10;
	private static SharedPreferences prefs;

	public static void recordFirstLaunch() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("date_firstlaunch", System.currentTimeMillis());
		editor.commit();
	}

	public static boolean shouldShowRatePrompt(SharedPreferences pref, int versionCode) {

		if (prefs == null) {
			prefs = pref;
		}

		boolean result = false;

		// Once disabled, launches are no longer counted until the version code changes.
		if (pref.getBoolean("dontshowagain", false) && pref.getInt("savedVersionCode", 0) == versionCode) {
			result = false;
		} else {
			SharedPreferences.Editor editor = pref.edit();

			// Increment launch counter
			long launch_count = pref.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = pref.getLong("date_firstlaunch", 0);
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			int saveLastVersionCode = pref.getInt("savedVersionCode", 0);
			// A new version code resets the first-launch time to now and clears the disabled flag,
			// so the wait starts again from this launch.
			if (saveLastVersionCode != versionCode) {

				editor.putInt("savedVersionCode", versionCode);
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
				editor.putBoolean("dontshowagain", false);
			}

			editor.commit();

			// Wait at least daysBeforePrompt days after the first launch before prompting
			result = System.currentTimeMillis() >= date_firstLaunch
					+ (daysBeforePrompt * 24 * 60 * 60 * 1000)
					&& date_firstLaunch > 0;
		}
		// For a first launch recorded at time T, the result is false until T plus 259,200,000 ms
		// (three days, which fits in an int). After that it is true on each launch until
		// disablePrompt is called.
		return result;
	}

	public static void disablePrompt() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dontshowagain", true);
		editor.commit();
	}
}
