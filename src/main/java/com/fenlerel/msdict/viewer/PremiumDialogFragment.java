/*
 * Shows the upgrade screen as a full-window dialog. onCreate reads the licensing state and
 * prepares the layout and dismiss listeners. onCreateView inflates the layout for the current
 * edition and mode, starts the price load and, outside go-premium mode, fills in the trial and
 * redeem parts. The buy button stays hidden behind a spinner until prices arrive, then starts a
 * purchase through the host activity. The window size follows each layout pass and is capped in
 * multi-pane hosts. On dismiss the stored listener may finish the host when the trial has run out,
 * and a close event is logged unless buy was pressed.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.LicenseHelper;

public class PremiumDialogFragment extends DialogFragment {

    private LinearLayout linearTop;
    private TextView titleView;
    private Button buyButton;
    private ImageView offlineIcon, supportIcon, noAdsIcon, audioIcon, bookIcon;
    private TextView trialDaysView;
    private TextView redeemCodeView;
    private View noAdsSection;

    /**
     * Captured once in onCreate, so the click and close analytics report the same variant.
     */
    private boolean promoVariant;
    /**
     * Set on a buy click and reset for each created view; it suppresses the close event in
     * onDismiss.
     */
    private boolean buyClicked;
    private boolean showRedeem;
    /**
     * True only when licensing is enabled and the manager is in go-premium mode; otherwise it
     * stays false and the get-full layout is used.
     */
    private boolean premium;

    private ProgressBar priceProgress;

    private DictionaryManager settings;
    private LicenseHelper trialState;

    private View.OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener dismissListener;

    private int getLayoutId()
    {
        // Each matching edition overrides the earlier choice, so the last check wins; all of them
        // are overridden by get_full when premium is false.
        int layout = R.layout.go_premium;

        if (MSDictApp.isCollins(getContext()))
        {
            layout = R.layout.go_premium_collins;
        }

        if (MSDictApp.isWordNet(getContext()))
        {
            layout = R.layout.go_premium_wordnet;
        }

        if (MSDictApp.isAhFree(getContext()))
        {
            layout = R.layout.go_premium_ah_free;
        }

        if (MSDictApp.isAhPlus(getContext()))
        {
            layout = R.layout.go_premium_ah_plus;
        }

        // outside of "go premium" mode the "get full" layout is shown
        if (!premium)
        {
            layout = R.layout.get_full;
        }

        return layout;
    }

    private String getTrialLabel() {
        int days = trialState.getTrialDaysLeft();
        // Zero and negative counts both show the no-trial text; e.g. with 5 days left, 5 is
        // formatted into the trial-period string.
        if (days <= 0) {
            return getString(R.string.label_about_no_trial);
        } else {
            return String.format(getString(R.string.label_about_trial_period), days);
        }
    }

    /*
     * Hides the "No Ads" section when there is no ads configuration
     */
    private void updateNoAdsSection() {
        if (settings.getAdsConfig() == null) {
            noAdsSection.setVisibility(View.GONE);
        }
    }

    private boolean isMultiPane() {
        boolean multiPane = false;

        // Only these two host types can report multi-pane; any other host counts as single-pane.
        if (getActivity() instanceof MainActivity) {
            multiPane = ((MainActivity) getActivity()).isMultiPane();
        } else if (getActivity() instanceof WordDayActivity) {
            multiPane = ((WordDayActivity) getActivity()).isMultiPane();
        }

        return multiPane;
    }

    /*
     * Loads the prices and shows the buy button once they are available
     */
    private void loadBillingPrice() {
        priceProgress.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
        MSDictApp.loadPrices(getActivity(), new BillingManager.BillingListener() {
            @Override
            public void onPricesLoaded() {
                // The callback can arrive after the fragment is detached, and showBuyButton needs
                // it attached to reach its resources and views.
                if (isAdded()) {
                    showBuyButton();
                }
            }

            // On failure the spinner stays visible and the button stays hidden.
            @Override
            public void onPricesFailed() {
            }
        });
    }

    private void setupRedeemLink() {
        //underline view
        redeemCodeView.setPaintFlags(redeemCodeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        redeemCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The redeem dialog opens on a MainActivity, either the host or the instance
                // MainActivity keeps; errors from the latter are printed and ignored, and with
                // neither available the click does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showRedeemDialog(showRedeem);
                } else if (MainActivity.getInstance() != null) {
                    try {
                        MainActivity.getInstance().showRedeemDialog(showRedeem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        //failed to open main activity
                        //do nothing
                    }
                }
            }
        });
    }

    private void showBuyButton() {
        priceProgress.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        String goPremiumLabel = getString(R.string.label_go_premium);

        // Without a price from the store, the generic go-premium label is shown instead.
        if (BillingManager.getPrice() != null) {
            buyButton.setText(BillingManager.getPrice());
        } else {
            //we could not get price from the market
            buyButton.setText(goPremiumLabel);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before anything else, so the close event is skipped even if the purchase
                // fails.
                buyClicked = true;

                if (promoVariant) {
                    Analytics.logEvent(getActivity(), "Buy_Screen_Promo_Click");
                } else {
                    Analytics.logEvent(getActivity(), "Buy_Screen_Regular_Click");
                }

                // The host activity receives the purchase result, so it must implement
                // BillingListener; otherwise the click throws, while a purchase error is shown as
                // a toast.
                if (getActivity() instanceof BillingManager.BillingListener) {
                    try {
                        BillingManager.purchase(getActivity(), false, (BillingManager.BillingListener) getActivity());
                    } catch (IllegalStateException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
                }
            }
        });
    }

    private void applyOrangeTheme() {
        // A view can be absent from the inflated layout, in which case findViewById returned null,
        // so each one is checked.
        if (linearTop != null) {
            linearTop.setBackgroundResource(R.drawable.go_premium_back_orange);
        }

        if (titleView != null) {
            // Appends the promo text to the current title.
            titleView.setText(titleView.getText() + Notificator.getPromoText(getActivity()));
        }

        if (buyButton != null) {
            buyButton.setBackgroundResource(R.drawable.button_transparent);
        }

        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.download_orange);
        }

        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.support_orange);
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.noads_orange);
        }

        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.sound_orange);
        }

        if (bookIcon != null) {
            bookIcon.setImageResource(R.drawable.book_orange);
        }
    }

    /**
     * Returns true if we are showing go premium dialog because trial period is over.
     */
    private boolean shouldFinishActivity() {
        boolean finishActivity = false;

        // The host needs closing only in get-full mode, with a current dictionary, an unregistered
        // license and no trial days left.
        if (!premium) {
            //Finish if a dictionary is active, the user is not registered and the trial has expired
            if (settings.getCurrentDictionaryId() != null) {
                int trialDays = trialState.getTrialDaysLeft();
                if (!trialState.isRegistered(settings.getRegistrationName(), settings.getLicenseKey()) && trialDays <= 0) {
                    finishActivity = true;
                }
            }
        }

        return finishActivity;
    }

    public void setWindowSizeLimited() {
        try {
            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Caps the window at 560 by 700 dp, converted to pixels; e.g. at density 2 an 800 dp
            // wide screen gives 1120 px, while a dimension within the cap stays MATCH_PARENT.
            if (config.screenWidthDp > 560) {
                width = Math.round(560 * density);
            }

            if (config.screenHeightDp > 700) {
                height = Math.round(700 * density);
            }

            // Throws NullPointerException when there is no dialog or window yet; the catch
            // swallows it and the size stays unchanged.
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException ex) {

        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setWindowFullSize() {
        try {
            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            // Sizes the window to the whole screen in pixels, e.g. 360 dp at density 3 is 1080 px,
            // and anchors it to the bottom.
            int width = Math.round(config.screenWidthDp * density);
            int height = Math.round(config.screenHeightDp * density);

            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        } catch (NullPointerException ex) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept if already set, otherwise taken from the shared instances.
        if (settings == null) {
            settings = DictionaryManager.getInstance(getContext());
        }

        if (trialState == null) {
            trialState = LicenseHelper.getInstance(getContext());
        }

        //init variables
        if (settings.isLicensingEnabled()) {
            // Inside the licensing branch only; when licensing is off, premium and showRedeem keep
            // their default false.
            showRedeem = false;

            premium = DictionaryManager.getInstance(getContext()).isGoPremiumMode();

            //show redeem code for trial users (expired or active)
            if (!trialState.isRegistered(settings.getRegistrationName(), settings.getLicenseKey())) {
                //force showing redeem code
                showRedeem = true;
            }
        }

        // Runs on every layout pass of the view, so the window size follows rotation and pane
        // changes.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    setWindowSizeLimited();
                } else {
                    setWindowFullSize();
                }
            }
        };

        // Replaces any listener set before onCreate, since it is assigned here unconditionally.
        // The host is kept: when the redeem dialog closes this one, or the screen turns, the
        // dismiss arrives after the fragment is gone. A turning screen shows the dialog again.
        final Activity host = getActivity();
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishes the host only outside a configuration change and only when
                // shouldFinishActivity holds.
                if (!host.isChangingConfigurations() && shouldFinishActivity()) {
                    //finish activity if the trial period is over and the user is not registered
                    host.finish();
                }
            }
        });

        promoVariant = Notificator.isPromoActive(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // An empty, full-size placeholder; DialogFragment puts the view from onCreateView into
        // this dialog.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // A transparent window background lets the inflated layout's own background show with no
        // frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // by default show get full
        View view = inflater.inflate(getLayoutId(), container, false);

        // A lookup yields null when the layout lacks that view; loadBillingPrice uses
        // priceProgress and buyButton without checks, so every layout needs them.
        linearTop = (LinearLayout) view.findViewById(R.id.linearTop);
        titleView = (TextView) view.findViewById(R.id.title);

        priceProgress = (ProgressBar) view.findViewById(R.id.progressPrice);
        buyButton = (Button) view.findViewById(R.id.buy_button);

        offlineIcon = (ImageView) view.findViewById(R.id.icon_offline);
        supportIcon = (ImageView) view.findViewById(R.id.icon_support);
        noAdsIcon = (ImageView) view.findViewById(R.id.icon_noads);
        audioIcon = (ImageView) view.findViewById(R.id.icon_audio);
        bookIcon = (ImageView) view.findViewById(R.id.icon_book);

        trialDaysView = (TextView) view.findViewById(R.id.trial_days);
        redeemCodeView = (TextView) view.findViewById(R.id.redeem_code);
        noAdsSection = view.findViewById(R.id.section_noads);

        if (Notificator.isPromoActive(getActivity())) {
            applyOrangeTheme();
        }

        // Reset for each newly created view, so an earlier click does not hide the close event.
        buyClicked = false;

        //Google play billing, load and show price
        loadBillingPrice();

        if (!premium)
        {
            // These views are used without null checks, so the get-full layout must contain them.
            trialDaysView.setText(getTrialLabel());

            //Go Premium screen, Redeem download code
            setupRedeemLink();

            updateNoAdsSection();
        }

        // Removed in onStop and added again in onStart.
        view.addOnLayoutChangeListener(layoutChangeListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The stored listener runs first; the close event is then logged only when buy was not
        // pressed.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        if (!buyClicked) {
            if (promoVariant) {
                Analytics.logEvent(getActivity(), "Buy_Screen_Promo_Close");
            } else {
                Analytics.logEvent(getActivity(), "Buy_Screen_Regular_Close");
            }
        }
    }

    /**
     * Adds the layout listener removed by onStop again; the view keeps it only once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutChangeListener != null) {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * Removes the layout listener from the view.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
