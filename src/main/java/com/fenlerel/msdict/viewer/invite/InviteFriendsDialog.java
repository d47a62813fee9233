package com.fenlerel.msdict.viewer.invite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

/**
 * Invites friends by sharing the app's store link through any app that sends text.
 */
public class InviteFriendsDialog extends DialogFragment {

	private Runnable closeAction;

	/**
	 * Runs when the user closes the dialog.
	 */
	public void setOnCloseAction(Runnable closeAction) {
		this.closeAction = closeAction;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getThemedContext(getActivity()));
		builder.setTitle(R.string.invite_friends);
		builder.setMessage(R.string.invite_friends_message);
		builder.setPositiveButton(R.string.btn_share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String link = "https://play.google.com/store/apps/details?id="
						+ getActivity().getPackageName();
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				send.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_text, link));
				startActivity(Intent.createChooser(send, getString(R.string.invite_friends)));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The caller adds this dialog in a transaction on the back stack: popping that entry
		// removes it. When the fragment itself is going away nothing is popped or run.
		if (isResumed()) {
			getFragmentManager().popBackStack();
			if (closeAction != null) {
				closeAction.run();
			}
		}
	}
}
