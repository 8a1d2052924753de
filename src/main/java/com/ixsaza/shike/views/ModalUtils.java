/*
 * Turns a JSON request from a web page into native UI, chosen by the integer "type": 0 an alert, 1
 * an action sheet, 2 a loading dialog, and anything else a tip. Button and sheet callbacks run
 * page script by loading "javascript:<callback>();". Only the loading dialog is stored in the
 * static dialog field, so dismissModal closes that dialog and nothing else.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.activities.BaseActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.utils.Tips;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;
import org.lasque.tusdk.impl.view.widget.TuActionSheet;

public class ModalUtils {

    /**
     * Holds the latest loading dialog. It is static, so it is shared across activities.
     */
    public static Dialog dialog;

    /**
     * Ignores any exception thrown by dismiss and always clears the reference after dismissing.
     */
    public static void dismissModal() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ignore) {
        }
    }

    public static void showModal(final BaseActivity context, final WebView webView, String jsonData) {
        JsonObject json = JsonStr.from(jsonData);
        // "type" is required; a request without it throws.
        int dialogType = json.get("type").getAsInt();
        String title = null, message = null;

        if (json.has("title")) {
            title = json.get("title").getAsString();
        }

        if (json.has("message")) {
            message = json.get("message").getAsString();
        }

        switch (dialogType) {
            case 0:

                MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT);

                if (title != null) {
                    builder.title(title);
                }

                if (message != null) {
                    builder.content(message);
                }

                // Action type 0 sets the negative button and 1 the positive button; other types
                // are ignored. If two actions share a type, the later one replaces the title and
                // callback set by the earlier one.
                if (json.has("actions")) {
                    JsonArray actions = json.get("actions").getAsJsonArray();
                    for (int i = 0; i < actions.size(); i++) {
                        JsonObject action = actions.get(i).getAsJsonObject();
                        int type = action.get("type").getAsInt();
                        String actionTitle = action.get("title").getAsString();
                        switch (type) {
                            case 0: // negative
                                builder.negativeText(actionTitle);

                                if (action.has("action")) {
                                    final JsonObject actionObj = action.get("action").getAsJsonObject();

                                    if (actionObj.has("callback")) {
                                        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                String callback = actionObj.get("callback").getAsString();
                                                // The callback name is inserted as given and called
                                                // with no arguments.
                                                webView.loadUrl("javascript:" + callback + "();");
                                            }
                                        });
                                    }
                                }
                                break;

                            case 1: // positive
                                builder.positiveText(actionTitle);

                                if (action.has("action")) {
                                    final JsonObject actionObj = action.get("action").getAsJsonObject();

                                    if (actionObj.has("callback")) {
                                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                String callback = actionObj.get("callback").getAsString();
                                                webView.loadUrl("javascript:" + callback + "();");
                                            }
                                        });
                                    }
                                }
                                break;
                        }
                    }
                }

                builder.show();

                break;

            case 1: // action sheet
                String cancel = null;
                // An action sheet requires "actions".
                final JsonArray actions = json.get("actions").getAsJsonArray();
                List<String> items = new ArrayList<>();
                final List<JsonObject> itemActions = new ArrayList<>();
                for (int i = 0; i < actions.size(); i++) {
                    JsonObject action = actions.get(i).getAsJsonObject();
                    int type = action.get("type").getAsInt();
                    String actionTitle = action.get("title").getAsString();
                    // A type 0 action becomes the cancel label, and the last such action wins. All
                    // others become items in order, with itemActions kept parallel to the item
                    // array.
                    if (type == 0) {
                        cancel = actionTitle;
                    } else {
                        items.add(actionTitle);
                        itemActions.add(action);
                    }
                }

                String[] array = new String[items.size()];
                items.toArray(array);

                final TuActionSheet actionSheet = new TuActionSheet(context);
                actionSheet.init(title, cancel, null, array);
                actionSheet.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                    @Override
                    public void onActionSheetClicked(TuSdkActionSheet tuSdkActionSheet, int index) {
                        // Relies on the sheet numbering items from 0 in array order, so index
                        // selects the matching entry in itemActions.
                        if (index != tuSdkActionSheet.getCancelIndex()) {
                            JsonObject action = itemActions.get(index);
                            if (action.has("action") && action.get("action").getAsJsonObject().has("callback")) {
                                String callback = action.get("action").getAsJsonObject().get("callback").getAsString();
                                webView.loadUrl("javascript:" + callback + "();");
                            }
                        }
                    }
                });
                break;

            case 2: // loading
                // Closes any earlier loading dialog first, so only one is tracked at a time.
                dismissModal();
                dialog = new LoadingDialog.Builder(context)
                        .content(message)
                        .cancelable(true)
                        .show();
                break;

            default:
                // Passes true to show only when "position" is "down". The message may be null if
                // the request had none.
                if (json.has("position") && "down".equals(json.get("position").getAsString())) {
                    Tips.with(webView).text(message).show(true);
                } else {
                    Tips.with(webView).text(message).show(false);
                }
                break;
        }
    }
}
