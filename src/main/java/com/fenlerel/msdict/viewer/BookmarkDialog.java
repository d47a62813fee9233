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
 * The article's bookmark action. For a bookmark that exists it asks whether to remove it; for a new
 * one (an article without a headword) it asks for the name and adds the bookmark to a folder. The
 * node is kept as a path of child indices, as in BookmarkRenameDialog, so a recreated dialog finds
 * it again.
 */
public class BookmarkDialog extends DialogFragment {
	EditText nameInput;

	// Asks to remove an existing bookmark.
	static BookmarkDialog newInstance(BookmarkNode bookmark) {
		BookmarkDialog dialog = new BookmarkDialog();
		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", BookmarkRenameDialog.buildBookmarkPath(bookmark));
		dialog.setArguments(args);
		return dialog;
	}

	// Asks for the name of a new bookmark to url, added to the folder parent.
	static BookmarkDialog newInstance(BookmarkNode parent, String url) {
		BookmarkDialog dialog = newInstance(parent);
		dialog.getArguments().putString("url", url);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
		final String url = getArguments().getString("url");
		BookmarkNode node = BookmarkStore.getBookmarks(getActivity());
		for (int i = 0; i < path.length; ++i)
			node = node.getChild(path[i]);
		final BookmarkNode target = node;

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setNegativeButton(android.R.string.cancel, null);

		if (url == null) {
			b.setTitle(target.getName());
			b.setPositiveButton(R.string.menu_remove_bookmark, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int btn) {
					target.remove();
					BookmarkStore.persistBookmarks(getActivity());
				}
			});
		} else {
			View layout = View.inflate(getActivity(), R.layout.rename_bookmark, null);
			nameInput = (EditText)layout.findViewById(R.id.name);
			b.setTitle(R.string.menu_add_bookmark);
			b.setView(layout);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int btn) {
					String name = nameInput.getText().toString();
					if (name.length() != 0) {
						target.addChild(name, url);
						BookmarkStore.persistBookmarks(getActivity());
					}
				}
			});
		}

		return b.create();
	}
}
