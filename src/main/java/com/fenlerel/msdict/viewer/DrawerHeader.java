package com.fenlerel.msdict.viewer;

/**
 * Heading row of the drawer; it is not selectable.
 */
public class DrawerHeader implements DrawerEntry {

	public DrawerHeader(String title, int id) {
		this.title = title;
		this.id = id;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public ItemType getType() {
		return ItemType.TYPE_HEADER;
	}

	@Override
	public int getId() {
		return id;
	}

	String title;
	int id;
}
