/*
 * On a received broadcast, sets Firebase Remote Config defaults from an XML resource and fetches
 * the remote values. Only when the fetch succeeds does it activate them and reschedule all
 * notifications through Notificator.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.default_config);
        // Keeps the process alive until the notifications are scheduled.
        final PendingResult result = goAsync();

        config.fetch().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            config.activateFetched();
                            Notificator.rescheduleAll(context);
                        }
                        // finish runs on success and failure alike, so the broadcast is released
                        // once the fetch completes.
                        result.finish();
                    }
                }
        );
    }
}
