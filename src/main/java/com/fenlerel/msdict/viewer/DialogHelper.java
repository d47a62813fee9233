/*
 * Builds the app's plain alert dialogs: a premium prompt whose "go premium" button either hands
 * off to a caller's listener or falls back to the buy dialog of the activity behind the context,
 * and a one-button error message.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * Tells that a feature needs premium. "Go premium" runs the listener, or without one opens the
     * buy dialog of the activity behind the context.
     */
    public static void showPremiumPrompt(final Context context, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_premium_feature)
                .setMessage(R.string.msg_premium_feature)
                .setPositiveButton(R.string.label_go_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener takes precedence; with no listener and a context
                        // that is neither MainActivity nor WordDayActivity, the button only closes
                        // the dialog.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else if (context instanceof MainActivity) {
                            ((MainActivity) context).showBuyDialog();
                        } else if (context instanceof WordDayActivity) {
                            ((WordDayActivity) context).showBuyDialog();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The listener may be null, and then OK simply dismisses the dialog.
     */
    public static void showError(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
