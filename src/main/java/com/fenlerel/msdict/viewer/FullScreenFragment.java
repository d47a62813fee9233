package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;

/**
 * A fragment in the category pane that needs the whole window: while one is shown there and the
 * details pane holds a fragment, MainActivity.updateLayout hides the category pane even in the
 * multi-pane layout.
 */
public class FullScreenFragment extends Fragment {
}
