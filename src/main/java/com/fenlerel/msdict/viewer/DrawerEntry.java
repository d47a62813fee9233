package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer: a heading or a selectable item.
 */
public interface DrawerEntry {

	enum ItemType {
		TYPE_HEADER,
		TYPE_ITEM
	}

	String getTitle();

	ItemType getType();

	int getId();
}
