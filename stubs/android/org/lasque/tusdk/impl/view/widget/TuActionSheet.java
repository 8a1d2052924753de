// Stand-in for TuSDK: the action sheet shown as a list dialog.
package org.lasque.tusdk.impl.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;

import java.util.Arrays;

public class TuActionSheet extends TuSdkActionSheet {
    private final Context context;
    private String title;

    public TuActionSheet(Context context) {
        this.context = context;
    }

    public void init(String title, String cancel, String destructive, String... items) {
        this.title = title;
        buttons.clear();
        if (destructive != null) {
            buttons.add(destructive);
        }
        buttons.addAll(Arrays.asList(items));
        buttons.add(cancel);
    }

    public void showInView(final ActionSheetClickDelegate delegate) {
        String[] items = buttons.subList(0, getCancelIndex()).toArray(new String[0]);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delegate.onActionSheetClicked(TuActionSheet.this, which < 0 ? getCancelIndex() : which);
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, click)
                .setNegativeButton(getButtonTitle(getCancelIndex()), click)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        delegate.onActionSheetClicked(TuActionSheet.this, getCancelIndex());
                    }
                })
                .show();
    }
}
