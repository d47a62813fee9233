package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

import com.fenlerel.msdict.registration.EventTracker;
import com.fenlerel.msdict.viewer.dictionary.info.ProductInfo;

/**
 * The licence of the install: the trial runs for the dictionary's trial length from the install
 * day that EventTracker keeps, and the licence holds only once the install is registered.
 */
public class LicenseHelper {

    private final Context context;

    private LicenseHelper(Context context) {
        this.context = context;
    }

    public static LicenseHelper getInstance(Context context) {
        return new LicenseHelper(context);
    }

    /**
     * Zero or less once the trial is over, or while no dictionary is loaded to tell its length.
     */
    public int getTrialDaysLeft() {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        EventTracker tracker = getTracker(manager);
        if (tracker == null) {
            return 0;
        }
        // A day before the install day (a clock set back) counts as the install day.
        return manager.getTrialLength() - Math.max(0, tracker.getDayIndex());
    }

    /**
     * The install holds one licence, the loaded dictionary's, which the product ids name.
     */
    public boolean isLicensed(int productId, int subProductId) {
        return isRegistered();
    }

    /**
     * The install holds one licence, the loaded dictionary's, which the name and key name.
     */
    public boolean isRegistered(String licenseName, String licenseKey) {
        return isRegistered();
    }

    private boolean isRegistered() {
        EventTracker tracker = getTracker(DictionaryManager.getInstance(context));
        return tracker != null && tracker.isRegistered();
    }

    /**
     * The tracker is set up for the loaded dictionary's product the first time it is needed.
     */
    private EventTracker getTracker(DictionaryManager manager) {
        if (EventTracker.getInstance() == null && manager.isLoaded()) {
            int productId = manager.getProductId();
            int subProductId = manager.getSubProductId();
            ProductInfo info = manager.getProductInfo();
            if (info != null) {
                productId = info.getProductId();
                subProductId = info.getSubProductId();
            }
            EventTracker.init(context, manager.getRegistrationName(), (short) productId, (short) subProductId,
                    (short) 7);
        }
        return EventTracker.getInstance();
    }
}
