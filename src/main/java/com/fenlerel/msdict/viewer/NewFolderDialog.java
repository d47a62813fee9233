package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.fenlerel.msdict.engine.data.BookmarkNode;

/**
 * Asks for a name and adds a new folder at the end of the given folder. The parent is kept as a
 * path of child indices, as in BookmarkRenameDialog.
 */
public class NewFolderDialog extends DialogFragment {
	EditText nameInput;

	// name is shown in the field at first; null leaves it empty.
	static NewFolderDialog newInstance(BookmarkNode parent, String name) {
		NewFolderDialog dialog = new NewFolderDialog();
		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", BookmarkRenameDialog.buildBookmarkPath(parent));
		args.putString("name", name);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
		BookmarkNode node = BookmarkStore.getBookmarks(getActivity());
		for (int i = 0; i < path.length; ++i)
			node = node.getChild(path[i]);
		final BookmarkNode parent = node;

		View layout = View.inflate(getActivity(), R.layout.rename_bookmark, null);
		nameInput = (EditText)layout.findViewById(R.id.name);
		nameInput.setText(getArguments().getString("name"));

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.new_folder_dialog_title);
		b.setView(layout);
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int btn) {
				String name = nameInput.getText().toString();
				if (name.length() != 0) {
					// A null URL makes the new node a folder.
					parent.addChild(name, null);
					BookmarkStore.persistBookmarks(getActivity());
				}
			}
		});
		return b.create();
	}
}
