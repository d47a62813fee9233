/*
 * Lets a support fragment show framework preferences, which the support library cannot hold.
 * onCreate adds a headless framework PreferenceFragment to the activity's framework
 * FragmentManager, and the preference methods delegate to it. onCreateView then binds that
 * fragment's preference screen to a ListView owned by this fragment. onDestroy removes the holder
 * again.
 */
package com.fenlerel.msdict.viewer;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support Fragment that shows framework preferences. The preferences are held by a framework
 * PreferenceFragment added to the activity without a view; this fragment shows its preference
 * screen in its own list.
 */
public class SettingsFragmentBase extends Fragment {

    private static final String HOLDER_TAG = "SettingsFragmentBase.preferences";

    /**
     * Holds the PreferenceManager and the inflated preference screen.
     */
    public static class PreferenceHolder extends PreferenceFragment {
    }

    private PreferenceHolder holder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getActivity().getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        // A holder left under the tag, for example one the activity restored, is removed in the
        // same transaction, so only one holder exists.
        android.app.Fragment old = fm.findFragmentByTag(HOLDER_TAG);
        if (old != null) {
            ft.remove(old);
        }
        holder = new PreferenceHolder();
        ft.add(holder, HOLDER_TAG);
        ft.commitAllowingStateLoss();
        // Runs the add at once, so the holder's own onCreate has set up its PreferenceManager
        // before a subclass calls addPreferencesFromResource.
        fm.executePendingTransactions();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        holder.addPreferencesFromResource(preferencesResId);
    }

    public Preference findPreference(CharSequence key) {
        return holder.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return holder.getPreferenceScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // The screen exists only after addPreferencesFromResource, so a subclass must call that
        // before this fragment's view is created.
        getPreferenceScreen().bind(list);
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentManager fm = getActivity().getFragmentManager();
        // Once the framework manager is destroyed it takes no transactions, so the holder is
        // removed only while it is still live.
        if (holder != null && !fm.isDestroyed()) {
            fm.beginTransaction().remove(holder).commitAllowingStateLoss();
        }
        holder = null;
    }
}
