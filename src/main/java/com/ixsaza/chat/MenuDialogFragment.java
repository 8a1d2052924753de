/*
 * Shows a list of string items in an AlertDialog and reports the tapped index to the hosting
 * activity. The activity is taken as the listener in onAttach. The title and items come from the
 * fragment arguments under ARG_TITLE and ARG_DATA. A missing title also hides the dialog's title
 * area.
 */
package com.ixsaza.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

public class MenuDialogFragment extends DialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_DATA = "items";

    private SelectionListener mSelectionListener;

    public interface SelectionListener {
        public void selectItem(MenuDialogFragment dialog, int which);
    }

    /**
     * If the activity does not implement SelectionListener the cast fails and is only logged, so
     * taps just dismiss the dialog.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The caller activity has to implement the interface SelectionListener and this way we can get back the
            // value
            mSelectionListener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown; the reads below call methods on them
        // directly.
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String title = args.getString(ARG_TITLE);
        final String[] items = args.getStringArray(ARG_DATA);
        if (title != null)
            builder.setTitle(title);
        builder.setItems(items, selectItemListener);
        final AlertDialog dialog = builder.create();
        // With no title the title feature is dropped from the window so no empty header space
        // remains.
        if (title == null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * Reports the index into the items array, then dismisses whether or not a listener is
     * attached.
     */
    DialogInterface.OnClickListener selectItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mSelectionListener != null) {
                mSelectionListener.selectItem(MenuDialogFragment.this, which);
            }
            dialog.dismiss();
        }
    };
}
