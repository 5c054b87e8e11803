/*
 * Shows a wait message with an indeterminate progress indicator in a dialog built with
 * MaterialDialog.
 */
package com.renvodor.pharmacy.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.pharmacy.R;

public class ProgressDialogFragment extends DialogFragment{

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 1)
                .cancelable(false)
                .content(R.string.please_wait).build();
        // Outside-touch cancelling is switched off on the dialog in addition to the builder's
        // cancelable(false), and both are set before the fragment receives the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
