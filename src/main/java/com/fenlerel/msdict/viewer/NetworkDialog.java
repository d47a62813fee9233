package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Tells the user that the action needs a network connection.
 */
public class NetworkDialog {

	/**
	 * Shows the dialog over the activity; the listener (may be null) gets the OK button.
	 */
	public static AlertDialog show(Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getThemedContext(activity));
		builder.setTitle(R.string.title_no_network);
		builder.setMessage(R.string.message_no_network);
		builder.setPositiveButton(android.R.string.ok, listener);
		return builder.show();
	}
}
