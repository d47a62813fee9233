package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.engine.data.BookmarkNode;

import java.util.ArrayList;

/**
 * Lists every folder of the bookmark tree, indented by depth, with the bookmark's own folder
 * checked. Picking another folder moves the bookmark to its end. The bookmark is kept as a path of
 * child indices, as in BookmarkRenameDialog.
 */
public class BookmarkMoveDialog extends DialogFragment {

	static BookmarkMoveDialog newInstance(BookmarkNode bookmark) {
		BookmarkMoveDialog dialog = new BookmarkMoveDialog();
		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", BookmarkRenameDialog.buildBookmarkPath(bookmark));
		dialog.setArguments(args);
		return dialog;
	}

	// Adds node and the folders below it, depth first, with their names indented by depth.
	static void collectFolders(BookmarkNode node, int depth, ArrayList<BookmarkNode> folders,
			ArrayList<String> names) {
		String indent = "";
		for (int i = 0; i < depth; i++)
			indent += "    ";
		folders.add(node);
		names.add(indent + node.getName());
		for (int i = 0; i < node.getChildCount(); i++) {
			BookmarkNode folder = node.getFolder(i);
			if (folder != null)
				collectFolders(folder, depth + 1, folders, names);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
		BookmarkNode root = BookmarkStore.getBookmarks(getActivity());
		BookmarkNode node = root;
		for (int i = 0; i < path.length; ++i)
			node = node.getChild(path[i]);
		final BookmarkNode bookmark = node;

		final ArrayList<BookmarkNode> folders = new ArrayList<BookmarkNode>();
		ArrayList<String> names = new ArrayList<String>();
		collectFolders(root, 0, folders, names);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.move_bookmark_dialog_title);
		b.setSingleChoiceItems(names.toArray(new String[names.size()]),
				folders.indexOf(bookmark.getParent()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				BookmarkNode target = folders.get(which);
				if (target != bookmark.getParent()) {
					bookmark.remove();
					target.addChild(bookmark, -1);
					BookmarkStore.persistBookmarks(getActivity());
				}
				dlg.dismiss();
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		return b.create();
	}
}
