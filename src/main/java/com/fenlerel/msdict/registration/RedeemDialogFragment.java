package com.fenlerel.msdict.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.PremiumDialogFragment;
import com.fenlerel.msdict.viewer.R;

/**
 * Asks for a download code and sends it to the licence server. An empty code is refused here and
 * nothing is sent; a refused code leaves the dialog open. With the argument "closeOnExit", the buy
 * dialog that opened this one is closed with it.
 */
public class RedeemDialogFragment extends DialogFragment implements RegistrationSubmitter.RegistrationCallback {

    private DialogInterface.OnDismissListener dismissListener;
    private boolean redeemed;
    private EditText codeInput;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public boolean wasRedeemed() {
        return redeemed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = View.inflate(getActivity(), R.layout.redeem_dialog, null);
        codeInput = (EditText) layout.findViewById(R.id.redeem_code_input);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_redeem_code)
                .setView(layout)
                .setPositiveButton(R.string.button_redeem, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The button is wired once shown, so that a click does not close the dialog by itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitCode();
                    }
                });
            }
        });
        return dialog;
    }

    private void submitCode() {
        String code = codeInput.getText().toString().trim();
        if (code.length() == 0) {
            Toast.makeText(getActivity(), R.string.msg_redeem_code_empty, Toast.LENGTH_LONG).show();
            return;
        }
        new RegistrationSubmitter(this).submit(code);
    }

    @Override
    public void onLicenseResult(boolean registered) {
        if (!isAdded()) {
            return;
        }
        if (registered) {
            redeemed = true;
            RegistrationSubmitter.RegistrationCallback host = getActivity() instanceof RegistrationSubmitter.RegistrationCallback
                    ? (RegistrationSubmitter.RegistrationCallback) getActivity() : null;
            dismiss();
            // The host takes the new licence as it takes any registration result.
            if (host != null) {
                host.onLicenseResult(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_redeem_code_refused, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("closeOnExit") && getFragmentManager() != null) {
            for (Fragment fragment : getFragmentManager().getFragments()) {
                if (fragment instanceof PremiumDialogFragment) {
                    ((PremiumDialogFragment) fragment).dismissAllowingStateLoss();
                }
            }
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
