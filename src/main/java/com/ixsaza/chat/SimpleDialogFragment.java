/*
 * Shows an AlertDialog whose title, message and up to three button labels come from the fragment's
 * arguments. Every button press is reported to the host activity together with a caller-chosen
 * position, so one activity can tell several of these dialogs apart. The host is captured in
 * onAttach, before onCreateDialog builds the dialog, so the listener is already set by the time a
 * button can be clicked.
 */
package com.ixsaza.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_POSITION = "position"; // user defined position for identify different SimpleDialogFragments.
    public static final String ARG_POSITIVE = "positive";
    public static final String ARG_NEGATIVE = "negative";
    public static final String ARG_NEUTRAL = "neutral";

    /**
     * Set only when the attaching activity implements the interface; otherwise the cast failure is
     * printed and the field stays null.
     */
    private OnDialogButtonClickedListener mOnDialogButtonClickedListener;
    public interface OnDialogButtonClickedListener {
        /**
         * which is the DialogInterface constant of the pressed button, and position is the value
         * stored under ARG_POSITION.
         */
        void onClicked(SimpleDialogFragment dialog, DialogInterface dialogInterface, int which, int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnDialogButtonClickedListener = (OnDialogButtonClickedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, because they are read here without a
        // null check.
        final Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bundle.getString(ARG_TITLE));
        builder.setMessage(bundle.getString(ARG_MESSAGE));
        // Defaults to -1 when the caller stored no position.
        final int position = bundle.getInt(ARG_POSITION, -1);        // user defined position
        String positive = bundle.getString(ARG_POSITIVE);
        // A button is added only when its label is present, so leaving out ARG_NEGATIVE and
        // ARG_NEUTRAL gives a one-button dialog.
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                }
            });
        }
        String negative = bundle.getString(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                }
            });
        }
        String neutral = bundle.getString(ARG_NEUTRAL);
        if (neutral != null) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mOnDialogButtonClickedListener.onClicked(SimpleDialogFragment.this, dialog, which, position);
                }
            });
        }
        return builder.create();
    }
}
