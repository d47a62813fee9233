package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

/**
 * Explains the word of the day screen.
 */
public class WordDayInfoFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getThemedContext(getActivity()));
		builder.setTitle(R.string.word_day_info_title);
		builder.setMessage(R.string.word_day_info_text);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The caller adds this dialog in a transaction on the back stack: popping that entry
		// removes it. When the fragment itself is going away nothing is popped.
		if (isResumed())
			getFragmentManager().popBackStack();
	}
}
