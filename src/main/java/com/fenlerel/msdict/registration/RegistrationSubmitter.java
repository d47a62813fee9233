package com.fenlerel.msdict.registration;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends a registration key for the tracker's product to the licence server and reports its answer
 * on the main thread. An accepted key registers the install.
 */
public class RegistrationSubmitter {

    public interface RegistrationCallback {
        void onLicenseResult(boolean registered);
    }

    private final RegistrationCallback callback;

    public RegistrationSubmitter(RegistrationCallback callback) {
        this.callback = callback;
    }

    /**
     * Without a tracker there is no product to register, so the key is refused.
     */
    public void submit(final String key) {
        final EventTracker tracker = EventTracker.getInstance();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean accepted = tracker != null && LicenseServer.register(tracker.registrationName, key,
                        tracker.productId, tracker.subProductId, tracker.platform);
                if (accepted) {
                    tracker.setRegistered();
                }
                callback.onLicenseResult(accepted);
            }
        });
    }
}
