package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks before the current bookmark folder is emptied. On OK the target fragment gets
 * onActivityResult(its request code, 1, null). The caller adds this dialog in a transaction that it
 * puts on the back stack, so the dialog leaves by popping that entry.
 */
public class ClearBookmarksDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.clear_bookmarks_dialog_title);
		b.setMessage(R.string.clear_bookmarks_dialog_description);
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
			}
		});
		return b.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closed by a button or back: popping the caller's entry removes this fragment. When the
		// fragment itself is going away, its dialog is dismissed too and nothing is popped.
		if (isResumed())
			getFragmentManager().popBackStack();
	}
}
