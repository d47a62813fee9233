/*
 * Holds a drawer row's title, icon resource and numeric id, and reports itself as a plain item so
 * the adapter draws it with an icon.
 */
package com.fenlerel.msdict.viewer;

public class DrawerItem implements DrawerEntry{

	public DrawerItem(String title, int iconRes, int id) {
		this.title = title;
		this.iconRes = iconRes;
        this.id = id;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public ItemType getType() {		
		return ItemType.TYPE_ITEM;
	}

    @Override
    public int getId() {
        return id;
    }

    public int getIconRes() {
		return iconRes;
	}

	String title;
	int iconRes;
	int id;
}
