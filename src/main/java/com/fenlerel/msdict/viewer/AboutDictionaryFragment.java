package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;

/**
 * About one dictionary: the vendor's picture (served by ArticleAboutProvider), name, description,
 * version and copyright. Shown as a dialog or, with setShowsDialog(false), as a pane.
 *
 * In registration mode (shown while the dictionary is not licensed) it also shows the trial
 * state and a button that opens the redeem dialog; it cannot be cancelled, and once the trial is
 * over its Close button ends the app. Once the dictionary is licensed the host (a
 * RegistrationHost) gets onRegistered and the dialog closes.
 */
public class AboutDictionaryFragment extends DialogFragment {

	/**
	 * Implemented by the activity that shows this fragment in registration mode.
	 */
	public interface RegistrationHost {
		void onRegistered();
	}

	public static AboutDictionaryFragment newInstance(String dictionaryPath, boolean registration) {
		AboutDictionaryFragment fragment = new AboutDictionaryFragment();
		Bundle args = new Bundle();
		args.putString("dictionary", dictionaryPath);
		args.putBoolean("registration", registration);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * About the dictionary at this position of DictionaryManager.getDictionaries().
	 */
	public static AboutDictionaryFragment newInstance(Activity activity, int position) {
		DictionaryInfo[] dicts = DictionaryManager.getInstance(activity).getDictionaries();
		return newInstance(dicts[position].getPath(), false);
	}

	private boolean isRegistration() {
		return getArguments() != null && getArguments().getBoolean("registration", false);
	}

	private DictionaryInfo findDictionary() {
		String path = getArguments() != null ? getArguments().getString("dictionary") : null;
		DictionaryInfo[] dicts = DictionaryManager.getInstance(getActivity()).getDictionaries();
		if (dicts == null || dicts.length == 0) {
			return null;
		}
		for (DictionaryInfo info : dicts) {
			if (info.getPath().equals(path)) {
				return info;
			}
		}
		return dicts[0];
	}

	private boolean isLicensed() {
		DictionaryManager manager = DictionaryManager.getInstance(getActivity());
		return LicenseHelper.getInstance(getActivity()).isLicensed(manager.getProductId(),
				manager.getSubProductId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRegistration()) {
			setCancelable(false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		DictionaryInfo info = findDictionary();
		if (info != null) {
			dialog.setTitle(info.getName());
		}
		return dialog;
	}

	private TextView addText(LinearLayout parent, CharSequence text, float sizeSp) {
		TextView view = new TextView(parent.getContext());
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		view.setPadding(0, 0, 0, dp(8));
		parent.addView(view);
		return view;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		ScrollView scroll = new ScrollView(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(16), dp(16), dp(16), dp(16));
		scroll.addView(content);

		String vendor = DictionaryManager.getInstance(context).getVendor();
		if (vendor != null) {
			ArticleAboutProvider provider = new ArticleAboutProvider(context,
					getActivity().getWindowManager().getDefaultDisplay());
			BitmapSize page = (BitmapSize) provider.getPage(vendor);
			ImageView image = new ImageView(context);
			image.setImageBitmap(page.bitmap);
			image.setAdjustViewBounds(true);
			content.addView(image);
		}

		DictionaryInfo info = findDictionary();
		if (info != null) {
			addText(content, info.getName(), 20).setTypeface(Typeface.DEFAULT_BOLD);
			if (info.getDescription() != null) {
				addText(content, info.getDescription(), 16);
			}
			addText(content, getString(R.string.label_version) + " " + info.getVersion(), 14);
			if (info.getCopyright() != null) {
				addText(content, info.getCopyright(), 14);
			}
		}

		if (isRegistration()) {
			int daysLeft = LicenseHelper.getInstance(context).getTrialDaysLeft();
			if (daysLeft > 0) {
				addText(content, getString(R.string.label_about_trial_period, daysLeft), 16);
			} else {
				addText(content, getString(R.string.label_about_no_trial), 16);
			}

			Button register = new Button(context);
			register.setText(R.string.btn_register);
			register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).showRedeemDialog(false);
					}
				}
			});
			content.addView(register);

			Button close = new Button(context);
			close.setText(R.string.btn_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With the trial over and no licence, closing ends the app as the buy dialog does.
					if (LicenseHelper.getInstance(getActivity()).getTrialDaysLeft() <= 0 && !isLicensed()) {
						getActivity().finish();
					}
					dismissAllowingStateLoss();
				}
			});
			content.addView(close);
		}

		return scroll;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isRegistration() && isLicensed()) {
			if (getActivity() instanceof RegistrationHost) {
				((RegistrationHost) getActivity()).onRegistered();
			}
			dismissAllowingStateLoss();
		}
	}
}
