/*
 * Inflates the left settings pane from settings_left only when hosted by a MainActivity in
 * multi-pane mode; any other host gets no view at all.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LeftSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!(getActivity() instanceof MainActivity && ((MainActivity)getActivity()).isMultiPane()))
            return null;

        View v = inflater.inflate(R.layout.settings_left, container, false);

        return v;
    }

}
