/*
 * Full-width dialog that collects free text and hands it to the page in a WebView by loading a
 * javascript: URL that calls onEndSendFreeTask. The commit button stays disabled until the field
 * holds at least five characters. The close button or a touch outside dismisses the dialog without
 * sending anything.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.utils.Tips;
import com.tencent.smtt.sdk.WebView;

public class TextDialog extends Dialog implements View.OnClickListener{

    private EditText et_text;
    private View v_commit;
    private View v_close;
    private WebView webView;

    /**
     * setContentView must come first because findViews looks up ids in that layout, and init
     * disables commit before the text watcher is attached and can enable it.
     */
    public TextDialog(Context context, WebView webView) {
        super(context, R.style.ScaleDialogTheme);
        this.webView = webView;
        setContentView(R.layout.dialog_text);
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        et_text = (EditText) findViewById(R.id.et_text);
        v_commit = findViewById(R.id.v_commit);
        v_close = findViewById(R.id.v_close);
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // Uses the screen width in pixels, so the dialog spans the whole display instead of the
        // theme's default width.
        p.width = getContext().getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(p);
        v_commit.setEnabled(false);
    }

    private void setListeners() {
        v_close.setOnClickListener(this);
        v_commit.setOnClickListener(this);
        et_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "abcd" (4 characters) leaves commit disabled and "abcde" enables
                // it; deleting back below five disables it again.
                v_commit.setEnabled(s.length() >= 5);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_close:
                dismiss();
                break;
            case R.id.v_commit:
                // Backslashes are doubled before the other replacements, which add none of their
                // own. Line breaks (\n, \r\n, \r, U+2028, U+2029) become <br/>, and single quotes
                // become double quotes so they cannot close the literal.
                String commit = et_text.getText().toString();
                // isEmpty is true for both null and zero length; in that case a tip with the
                // dialog title string is shown at the field and the dialog stays open.
                if (!TextUtils.isEmpty(commit)) {
                    // text goes into a single-quoted JavaScript string literal
                    webView.loadUrl("javascript:onEndSendFreeTask('" + commit.replace("\\", "\\\\").replaceAll("\r\n|[\n\r\\u2028\\u2029]", "<br/>").replaceAll("'", "\"") + "');");
                    et_text.clearFocus();
                    dismiss();
                }else {
                    Tips.with(et_text).text(getContext().getString(R.string.dialog_text_title)).show();
                }
                break;
        }
    }

}
