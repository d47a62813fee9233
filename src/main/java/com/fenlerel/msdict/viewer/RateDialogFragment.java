/*
 * Asks the user to rate the app and logs an analytics event for rating and for leaving without
 * rating. The rated flag is reset whenever the view is built. It decides whether dismiss or cancel
 * logs the no-rate event. The rate button sets the flag before dismissing, then opens the store
 * page and tells RatePrompt to stop prompting.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.fenlerel.monetization.Analytics;

public class RateDialogFragment extends DialogFragment {

	private boolean rated;

	private void rateApp() {
		Analytics.logEvent(this.getActivity(), "Rate_Dialog_Rate");

		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		// The market: URI asks a store app to open this package's page; if starting the activity
		// throws, the exception is only printed.
		rateIntent.setData(Uri.parse("market://details?id="
				+ MSDictApp.getApp(this.getActivity()).getPackageName()));
		try {
			startActivity(rateIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		if (!rated)
			Analytics.logEvent(this.getActivity(), "Rate_Dialog_Dismiss_No_Rate");

		super.dismiss();
	}

	/**
	 * Back or a touch outside cancels the dialog without going through dismiss().
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (!rated)
			Analytics.logEvent(this.getActivity(), "Rate_Dialog_Dismiss_No_Rate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		View v = inflater.inflate(R.layout.rate_dialog, container, false);

		Button rateButton = (Button) v.findViewById(R.id.rate_now);
		Button noButton = (Button) v.findViewById(R.id.not_now);

		// The flag is reset on each view creation, so a rebuilt dialog starts out as not rated.
		rated = false;

		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The flag is set before dismiss() so that dismiss does not log the no-rate event.
				rated = true;
				RateDialogFragment.this.dismiss();
				RateDialogFragment.this.rateApp();
				RatePrompt.disablePrompt();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RateDialogFragment.this.dismiss();
			}
		});
		return v;
	}
}
