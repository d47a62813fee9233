/*
 * Hosts the home layout and a BannerController built on it. The controller calls back here to go
 * premium or to open more dictionaries, and both calls are forwarded to MainActivity only when
 * that is the host.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HomeFragment extends Fragment implements BannerController.BannerListener {

    private BannerController helper;

    /**
     * Uses the controller created in onCreateView, so it must not be called before the view
     * exists.
     */
    public void refresh() {
        helper.refresh();
    }

    @Override
    public void onGoPremium() {
                  if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showBuyOrRate();
    }

    @Override
    public void onMoreDictionaries() {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).openMoreDictionaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.home, container, false);
        helper = new BannerController(this, v);
        // use a software layer for this view
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the banner each time the fragment comes back.
        helper.refresh();
    }


}
