/*
 * Lets the user rename one bookmark in a dialog. newInstance stores the node as a path of child
 * indices in the fragment arguments. onCreateDialog walks that path down from the root that
 * BookmarkStore returns, prefills the name and enables OK only for a non-empty, changed name.
 * Confirming writes the new name and persists the whole bookmark tree through BookmarkStore.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenlerel.msdict.engine.data.BookmarkNode;

public class BookmarkRenameDialog extends DialogFragment {
	EditText nameInput;
	BookmarkNode bookmark = null;
	String originalName = null;

	class RenameClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dlg, int btn) {
			if (btn == DialogInterface.BUTTON_POSITIVE) {
				boolean changed = false;
				String name = nameInput.getText().toString();
				// The name is compared again with the node's current name, so persistBookmarks
				// runs only when the name actually differs.
				if (!name.equals(bookmark.getName())) {
					bookmark.setName(name);
					changed = true;
				}
				if (changed)
					BookmarkStore.persistBookmarks(getActivity());
			}
		}
	}

	static BookmarkRenameDialog newInstance(BookmarkNode bookmark) {
		BookmarkRenameDialog dialog = new BookmarkRenameDialog();
		Bundle args = new Bundle();
		// Storing indices rather than the node lets onCreateDialog find the node again in the
		// stored tree, also after the fragment is recreated from its arguments.
		int[] path = buildBookmarkPath(bookmark);
		args.putIntArray("bookmark-path", path);
		dialog.setArguments(args);
		return dialog;
	}

	// Child indices leading from the root down to the given node
	static int[] buildBookmarkPath(BookmarkNode node) {
		BookmarkNode child = node;
		node = node.getParent();
		// The first pass counts the ancestors. The second pass fills the array from the end while
		// climbing, so root → child 1 → child 3 gives [1, 3], and the root itself gives an empty
		// array.
		int pathSize = 0;
		while (node != null) {
			++pathSize;
			node = node.getParent();
		}

		int[] ret = new int[pathSize];
		while (pathSize > 0) {
			--pathSize;
			node = child.getParent();
			int pos = 0;
			// This scan relies on the parent listing this exact node among its children.
			while (node.getChild(pos) != child)
				++pos;
			ret[pathSize] = pos;
			child = node;
		}
		return ret;
	}

	boolean isNameValid() {
		String name = nameInput.getText().toString();
		// OK stays disabled for an empty name or for the name the dialog opened with.
		return name != null && name.length() != 0 && !name.equals(originalName);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
		bookmark = BookmarkStore.getBookmarks(getActivity());
		for (int i = 0; i < path.length; ++i)
			bookmark = bookmark.getChild(path[i]);

		Context c = getActivity();
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new RenameClickListener());

		View layout = View.inflate(c, R.layout.rename_bookmark, null);
		nameInput = (EditText)layout.findViewById(R.id.name);
		// The setText call below fires this watcher while onCreateDialog is still running, when
		// getDialog() is still null, hence the null check.
		nameInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				final AlertDialog dlg = (AlertDialog)getDialog();
				if (dlg != null) {
					dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isNameValid());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		originalName = bookmark.getName();
		nameInput.setText(originalName);

		b.setTitle(R.string.menu_rename_bookmark);
		b.setView(layout);

		return b.create();
	}

	@Override
	public void onDestroyView() {
		// The view reference is dropped, and the soft keyboard left open by the text field is
		// hidden before the view goes away.
		nameInput = null;
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after the dialog is shown, so the button exists here. Because the field is
		// prefilled with the original name, OK starts out disabled.
		AlertDialog dlg = (AlertDialog)getDialog();
		boolean nameValid = isNameValid();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(nameValid);
	}
}
