/*
 * Supplies the rows of the navigation drawer list. buildItems assembles a fixed sequence of
 * section headers and numbered items, and picks the optional rows from the dictionary manager, the
 * edition checks and the billing state. getView then turns each entry into a view. The upgrade
 * row, id 104, is drawn with the label held in upgradeLabel: buildItems sets that label and
 * getView reads it, so buildItems must run before such a row is drawn.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    /*
     * Label of the upgrade item
     */
    private String upgradeLabel;

    /**
     * Replaced wholesale by buildItems, so a list passed to the two-argument constructor is
     * dropped on the next rebuild.
     */
    private List<DrawerEntry> items;
    private Context context;

    public DrawerAdapter(Context context) {
        // The empty list is discarded right away when buildItems creates its own.
        this(context, new ArrayList<DrawerEntry>());

        buildItems();
    }

    public DrawerAdapter(Context context, List<DrawerEntry> items) {
        this.items = items;
        this.context = context;
    }

    public String getText(int id) {
        return this.context.getString(id);
    }

    public void buildItems() {
        DictionaryManager dictMan = DictionaryManager.getInstance(context);

        boolean isPremium = MSDictApp.isProUser(context);

        boolean hasRemovePremiumDictGoodie = false;

        // A null BASE_URLS hides the social section and the more-dictionaries row further down.
        String sources[] = DictionaryUrls.BASE_URLS;

        items = new ArrayList<>();

        // A blank header opens the list, so the first item sits under an empty heading.
        items.add(new DrawerHeader(" ", 0));

        String dictName = dictMan.getDictionaryName();
        // Falls back to the generic dictionary label when no name is available.
        if (dictName == null) {
            dictName = getText(R.string.drawer_dictionary);
        }

        items.add(new DrawerItem(
                dictName,
                R.drawable.a_z,
                101));

        if (dictMan.hasContents()) {
            items.add(new DrawerItem(getText(R.string.drawer_contents),
                    R.drawable.dict_icons_36,
                    102));
        }

        // Only the second entry of the dictionary list is checked; with zero or one dictionary the
        // flag stays false.
        if (dictMan.getDictionaries().length > 1) {
            DictionaryInfo di = dictMan.getDictionaries()[1];

            // a premium-only dictionary is installed while premium is not active
            hasRemovePremiumDictGoodie = !MSDictApp.isFullVersion() && di.requiresPremium();
        }

        /*
         * Show the upgrade item when not premium, when the WordNet ads removal is not bought
         * or when a premium-only dictionary is used without premium
         */
        if (!isPremium
                || ((MSDictApp.isWordNet(context) && !BillingManager.isPremiumPurchased(context))
                || hasRemovePremiumDictGoodie))
        {
            // The label checks run in order and each later match overwrites the earlier one, so AH
            // Plus beats WordNet, which beats Collins, which beats go-premium mode; e.g. a WordNet
            // build in go-premium mode ends with the remove-ads label.
            upgradeLabel = getText(R.string.drawer_get_full);

            if (dictMan.isGoPremiumMode()) {
                upgradeLabel = getText(R.string.drawer_go_premium);
            }

            if (MSDictApp.isCollins(context)) {
                upgradeLabel = getText(R.string.menu_premium_upgrade);
            }

            if (MSDictApp.isWordNet(context)) {
                upgradeLabel = getText(R.string.menu_remove_ads);
            }

            if (MSDictApp.isAhPlus(context)) {
                upgradeLabel = getText(R.string.menu_get_thesaurus_ah);
            }

            items.add(new DrawerItem(upgradeLabel,
                    R.drawable.dict_icons_38,
                    104));
        }

        items.add(new DrawerHeader(getText(R.string.drawer_heading_history), 0));

        items.add(new DrawerItem(getText(R.string.drawer_recent),
                R.drawable.dict_icons_39,
                201));

        items.add(new DrawerItem(getText(R.string.drawer_favorites),
                R.drawable.dict_icons_11,
                202));

        items.add(new DrawerHeader(getText(R.string.drawer_heading_learning), 0));

        items.add(new DrawerItem(getText(R.string.drawer_word_day),
                R.drawable.dict_icons_40,
                301));

        if (sources != null) {
            items.add(new DrawerHeader(getText(R.string.drawer_heading_social), 0));

            items.add(new DrawerItem(getText(R.string.drawer_rate),
                    R.drawable.dict_icons_42_42,
                    401));

            items.add(new DrawerItem(getText(R.string.invite_friends),
                    R.drawable.dict_icons_17,
                    402));
        }

        items.add(new DrawerHeader(getText(R.string.drawer_heading_more), 0));

        items.add(new DrawerItem(getText(R.string.drawer_settings),
                R.drawable.dict_icons_43,
                501));

        String[] downloadSvr = sources;

        // AH editions never get the more-dictionaries row, even when sources exist.
        if (MSDictApp.isAhFree(context) || MSDictApp.isAhPlus(context)) {
            downloadSvr = null;
        }

        if (downloadSvr != null) {
            items.add(new DrawerItem(getText(R.string.drawer_more_dicts),
                    R.drawable.dict_icons_07,
                    103));
        }

        items.add(new DrawerItem(getText(R.string.drawer_help),
                R.drawable.dict_icons_19,
                502));

        items.add(new DrawerItem(getText(R.string.drawer_about),
                R.drawable.dict_icons_45,
                503));

        // Makes the attached list redraw from the new items.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's own id, not its position.
        DrawerEntry entry = (DrawerEntry) getItem(position);
        return entry.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is not reused; the layout depends
        // on the entry type and on the upgrade row's promo state.
        LayoutInflater inflater = LayoutInflater.from(context);

        DrawerEntry entry = (DrawerEntry) getItem(position);

        String item;
        int resource = R.layout.drawer_list_item;
        // -1 marks rows without an icon; only plain items set one.
        int icon = -1;

        switch (entry.getType()) {
            case TYPE_ITEM: {
                DrawerItem drawerItem = (DrawerItem) entry;
                item = drawerItem.getTitle();
                icon = drawerItem.getIconRes();

                /*
                 * The upgrade item gets orange layout and promo text while a promo is active
                 */
                resource = R.layout.drawer_list_item;

                int id = (int) getItemId(position);
                if (id == 104) {
                    // The upgrade row uses upgradeLabel rather than its stored title; while a
                    // promo is active it switches to the orange layout and appends the promo text.
                    item = upgradeLabel;

                    if (Notificator.isPromoActive(context)) {
                        resource = R.layout.drawer_list_item_orange;
                        item += Notificator.getPromoText(context);
                    }
                }
                break;
            }

            case TYPE_HEADER: {
                resource = R.layout.drawer_list_heading;
                item = entry.getTitle();
                break;
            }

            default: {
                item = entry.getTitle();
                break;
            }
        }

        View view = inflater.inflate(resource, parent, false);

        // Headers are made inert, so tapping a section title does nothing.
        if (entry.getType().equals(DrawerEntry.ItemType.TYPE_HEADER)) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
        }

        TextView title = (TextView) view.findViewById(R.id.drawer_title);
        title.setText(item);

        if (icon != -1) {
            ImageView iconView = (ImageView) view.findViewById(R.id.drawer_icon);

            // Layouts without a drawer_icon view skip the icon.
            if (iconView != null) {
                iconView.setImageDrawable(view.getResources().getDrawable(icon));
            }
        }

        return view;
    }
}
