package com.fenlerel.msdict.viewer;

import android.view.View;

/**
 * The banners of the home pane and the search results: "go premium" while the user is not premium,
 * and "more dictionaries" while the vendor has a store address. Either one may be missing from a
 * layout.
 */
public class BannerController {

    public interface BannerListener {
        void onGoPremium();

        void onMoreDictionaries();
    }

    private final View root;
    private final View premiumBanner;
    private final View moreBanner;

    public BannerController(final BannerListener listener, View root) {
        this.root = root;
        premiumBanner = root.findViewById(R.id.banner_go_premium);
        moreBanner = root.findViewById(R.id.banner_more_dictionaries);
        if (premiumBanner != null) {
            premiumBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGoPremium();
                }
            });
        }
        if (moreBanner != null) {
            moreBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreDictionaries();
                }
            });
        }
        refresh();
    }

    public void refresh() {
        if (premiumBanner != null) {
            premiumBanner.setVisibility(MSDictApp.isProUser(root.getContext()) ? View.GONE : View.VISIBLE);
        }
        if (moreBanner != null) {
            boolean hasStore = DictionaryUrls.BASE_URLS != null && DictionaryUrls.BASE_URLS.length > 0;
            moreBanner.setVisibility(hasStore ? View.VISIBLE : View.GONE);
        }
    }
}
