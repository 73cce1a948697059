// Stand-in for Google Play services' SupportErrorDialogFragment: shows a given dialog as a support DialogFragment.
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {
    private Dialog myDialog;

    public static SupportErrorDialogFragment newInstance(Dialog dialog) {
        SupportErrorDialogFragment f = new SupportErrorDialogFragment();
        f.myDialog = dialog;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (myDialog == null) setShowsDialog(false);
        return myDialog;
    }
}
