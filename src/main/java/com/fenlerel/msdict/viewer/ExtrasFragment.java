/*
 * Builds the extras screen as a column of tappable items. The items are the word of the day, a
 * user guide when its asset exists, a more-products link when base URLs are set, "about" entries
 * for the dictionaries and an about-the-app item. Each tap opens a dialog, an activity, or a
 * random article through the host. Dictionaries come from DictionaryManager, which also runs the
 * task that finds the random article.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ExtrasContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ExtrasFragment extends DialogFragment {

    /**
     * Builds the about dialog on a themed context; if the package lookup fails, the version label
     * ends after the space.
     */
    void showAboutDialog() {

        Context ctx = MSDictApp.getThemedContext(getActivity());
        String version = "";

        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        View v = View.inflate(ctx, R.layout.about, null);
        ((TextView) v.findViewById(R.id.version)).setText(getString(R.string.label_version) + " " + version);
        // Without base URLs, the product and site links in the layout are hidden.
        if (DictionaryUrls.BASE_URLS == null) {
            ((TextView) v.findViewById(R.id.for_more_products)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.fenlerel_site)).setVisibility(View.GONE);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setPositiveButton(R.string.btn_close, null);
        b.setView(v);
        b.show();
    }

    /**
     * position is an index into DictionaryManager's dictionary array, as chosen by addExtraItems.
     */
    void showDialog(int position) {
        DialogFragment newFragment = AboutDictionaryFragment.newInstance(getActivity(), position);
        newFragment.show(getFragmentManager(), null);
    }

    /**
     * Adds nothing when no dictionaries are loaded. When every dictionary has the same version and
     * format, a single item named after the app opens the about page of dictionary 0. Otherwise
     * each dictionary gets its own item. For example, versions 2, 2 and 3 give three items with
     * indices 0, 1 and 2.
     */
    void addExtraItems(ExtrasContainer container) {
        DictionaryInfo[] dictionaries = DictionaryManager.getInstance(
                getActivity()).getDictionaries();
        if (dictionaries == null || dictionaries.length == 0)
            return;

        boolean allVersionsEqual = true;
        int version = dictionaries[0].getVersion();
        int format = dictionaries[0].getFormat();
        for (int i = 1; i < dictionaries.length; i++) {
            if (version != dictionaries[i].getVersion() || format != dictionaries[i].getFormat()) {
                allVersionsEqual = false;
                break;
            }
        }

        // A local class, so each item keeps its own dictionary index.
        class ExtraItemClickListener implements View.OnClickListener {
            int position;

            ExtraItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                showDialog(position);
            }
        }

        if (allVersionsEqual) {
            String label = getString(R.string.menu_about_this_title, getString(R.string.app_full_name));
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_extras_about);
            container.addItem(label, null, icon, true).setOnClickListener(new ExtraItemClickListener(0));
        } else {
            for (int i = 0; i < dictionaries.length; i++) {
                String label = getString(R.string.menu_about_this_title, dictionaries[i].getName());
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_extras_about);
                container.addItem(label, null, icon, true).setOnClickListener(new ExtraItemClickListener(i));
                if (allVersionsEqual)
                    break;
            }
        }
    }

    /**
     * Opens the first base URL whose view intent starts without throwing; later URLs are tried
     * only after a failure, and if all fail nothing opens. This is reached only from the item
     * added when BASE_URLS is non-empty.
     */
    void openMoreProducts() {
        for (String base : DictionaryUrls.BASE_URLS) {
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(base)));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a BaseTask over all dictionaries with a freshly seeded Random. After it executes, a
     * valid articleUrl is shown through the host, an invalid one starts a new attempt, and a null
     * one ends with nothing shown.
     */
    void openRandomWord() {
        DictionaryManager dm = DictionaryManager.getInstance(
                getActivity());
        MSDictApp.BaseTask task = new MSDictApp.BaseTask(
                dm.getDictionaries(),
                new Random(MSDictApp.BaseTask.newSeed())) {
            @Override
            public void execute() {
                super.execute();
                if (articleUrl != null) {
                    // Each invalid result starts a fresh task, so attempts repeat until a valid
                    // URL or null comes back.
                    if (MSDictApp.BaseTask.isValid(articleUrl, ExtrasFragment.this.getActivity())) {
                        MSDictApp.ViewerHost host = (MSDictApp.ViewerHost) ExtrasFragment.this.getActivity();
                        // getActivity returns null once the fragment is detached, so the result is
                        // dropped in that case.
                        if (host != null)
                            host.onFragmentShown(
                                    ExtrasFragment.this, articleUrl);
                    } else
                        openRandomWord();
                }
            }
        };
        DictionaryManager.getInstance(getActivity()).runTask(task);
    }

    void openUserGuide() {
        startActivity(new Intent(getActivity(), UserGuideActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.extras, container,
                false);

        ExtrasContainer extras = (ExtrasContainer) v
                .findViewById(R.id.extras_container);

        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        // Falls back to the generic label when no word-of-the-day title is available.
        String wordOfTheDay = dm.getWordOfTheDayTitle();
        if (wordOfTheDay == null)
            wordOfTheDay = getString(R.string.menu_daily);

        extras.addItem(wordOfTheDay, getString(R.string.description_daily),
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_extras_daily), false).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRandomWord();
                    }
                });

        AssetManager assets = getActivity().getAssets();
        try {
            // The stream is opened only to check that the guide exists and is closed at once; an
            // IOException means no guide, so no item is added.
            InputStream is = assets.open("userguide/userguide.html");
            if (is != null) {
                is.close();
                extras.addItem(getString(R.string.menu_user_guide), null,
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_extras_userguide), true)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUserGuide();
                            }
                        });
            }
        } catch (IOException e) {
            // no user guide in the assets
        }

        if (DictionaryUrls.BASE_URLS != null && DictionaryUrls.BASE_URLS.length > 0)
            extras.addItem(
                    getString(R.string.menu_more_products),
                    getString(R.string.description_more_products),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_extras_shop), true)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            openMoreProducts();
                        }
                    });

        // The about-dictionary items come after the more-products item and before the about-app
        // item.
        addExtraItems(extras);

        extras.addItem(getString(R.string.menu_about_msdict), null,
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_extras_about), true)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAboutDialog();
                    }
                });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
