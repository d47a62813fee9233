/*
 * Builds the settings screen from the settings XML resource and sets each preference up from the
 * state of the shared DictionaryManager and registration. Depending on that state, an entry is
 * removed, disabled, or given click and change listeners. onCreate must fetch the manager before
 * the setup methods run, because the word-of-the-day and redeem setups read it. The search view is
 * hidden while the fragment is created or started, and onStop makes it and the search toolbar
 * visible again, so onStart and onStop act as a pair.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.registration.RegistrationUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;

public class SettingsFragment extends SettingsFragmentBase implements Preference.OnPreferenceChangeListener
{
    /**
     * Set in onCreate and read by the setup methods that onCreate calls after it.
     */
    private DictionaryManager dictionaryManager;
    private void setupDownloadPreference()
    {

        Preference downloadPref = findPreference("download_data");
        // The download entry is dropped when no dictionary is installed or a download is already
        // running, so no second download can be started from this screen.
        if(MainActivity.isNoDictionaryInstalled(getActivity()) || DownloadService.isRunning())
        {
            getPreferenceScreen().removePreference(downloadPref);
        }
        else
        {
            downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if(getActivity() instanceof MainActivity)
                    {
                        ((MainActivity)getActivity()).startDownload();
                    }
                    // Returning true marks the click as handled, even when the host is not a
                    // MainActivity and nothing starts.
                    return true;
                }
            });

        }
    }

    private void setupCirclePreference()
    {
        Preference shareFragPref = findPreference("circle_share");
        shareFragPref.setSummary(R.string.summary_circle_share);
        shareFragPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                Boolean check = Boolean.valueOf(o.toString());
                // Returning true accepts every change, so the checkbox keeps its new value.
                return true;
            }
        });
    }

    private void setupRedeemPreference()
    {
        Preference redeemPref = findPreference("redeem_code");
        // The entry is removed unless one of the two checks below keeps it: a dictionary that
        // needs registration and is not registered, or a device that can register and has not
        // redeemed.
        boolean removeThisPref = true;

        if(dictionaryManager.requiresRegistration() && dictionaryManager != null && dictionaryManager.requiresRegistration())
        {
            LicenseHelper helper = LicenseHelper.getInstance(getContext());
            if(!(helper.isRegistered(dictionaryManager.getRegistrationName(), dictionaryManager.getLicenseKey())))
            {
                removeThisPref = false;
            }
        }

        if(RegistrationUtils.canRegister(getContext()) && !(MSDictApp.isRedeemed()))
        {
            removeThisPref = false;
        }

        if(removeThisPref)
        {
            getPreferenceScreen().removePreference(redeemPref);
        }
        else
        {
            redeemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    if (getActivity() instanceof MainActivity)
                    {
                        ((MainActivity) getActivity()).showRedeemDialog(false);
                    }
                    return true;
                }
            });


        }
    }

    private void setupWordDayPreference()
    {
        Preference wordFragPref = findPreference("word_day");
        wordFragPref.setSummary(R.string.summary_word_day);
        // When word of the day is off in the dictionary, the entry stays on screen but cannot be
        // toggled.
        if(!dictionaryManager.isWotdEnabled())
        {
            wordFragPref.setEnabled(false);
        }
        wordFragPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                Boolean check = Boolean.valueOf(o.toString());
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The preferences must be added before the setup methods look them up with findPreference.
        addPreferencesFromResource(R.xml.settings);

        // Fetched before the setup calls below, since setupWordDayPreference and
        // setupRedeemPreference read it.
        dictionaryManager = DictionaryManager.getInstance(getContext());

        View searchBar = getActivity().findViewById(R.id.search_view);
        if (searchBar != null) {


            searchBar.setVisibility(View.GONE);
        }

        setHasOptionsMenu(false);
        setupDownloadPreference();
        setupWordDayPreference();
        setupCirclePreference();
        setupRedeemPreference();

        // The text size list shows its chosen entry as the summary, and follows a change.
        ListPreference textSize = (ListPreference) findPreference("TextSize");
        textSize.setSummary(textSize.getEntry());
        textSize.setOnPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        ((MainActivity)getActivity()).setTitle(R.string.drawer_settings);
        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        ((MainActivity)getActivity()).clearToolbarMenu();

        // Clears whatever the container already shows before the preference list is inflated into
        // it.
        container.removeAllViews();



        View v = super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Only the TextSize list registers this listener, so the cast holds. The value is set
        // before getEntry is read, so the summary shows the newly chosen entry and not the old
        // one.
        ListPreference listPref = (ListPreference)preference;
        listPref.setValue((String) newValue);
        listPref.setSummary(listPref.getEntry());
        return true;
    }



    @Override
    public void onStart()
    {

        // Both search widgets stay hidden while settings are on screen; onStop shows them again.
        View searchBar = getActivity().findViewById(R.id.search_view);
        if (searchBar != null) {


            searchBar.setVisibility(View.GONE);
        }

        View tBar = getActivity().findViewById(R.id.searchbar);
        if (tBar != null)
            tBar.setVisibility(View.GONE);


        super.onStart();
    }

    @Override
    public void onStop()
    {
        Toolbar tBar = (android.support.v7.widget.Toolbar) getActivity().findViewById(R.id.searchbar);
        if (tBar != null)
            tBar.setVisibility(View.VISIBLE);

        View searchBar = getActivity().findViewById(R.id.search_view);
        if (searchBar != null) {


            searchBar.setVisibility(View.VISIBLE);
        }
        super.onStop();

    }
}
