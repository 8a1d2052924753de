/*
 * Shows a comment box pinned to the bottom of the screen, posts the typed text through Oola, and
 * reports the result to the web page by running its onEndSendComment JavaScript function. Call
 * show(String) before any publish tap, because it parses the request JSON; onClick reads "url",
 * "c" and "a" from it and adds the comment as "con". The isComment flag is shared by onClick and
 * the async callbacks so that only one post runs at a time; the callbacks clear it, and
 * show(String) resets it.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;
import com.tencent.smtt.sdk.WebView;

public class CommentDialog extends Dialog implements View.OnClickListener {
    private EditText et_comment;
    private View v_publish;
    private JsonObject json;
    /**
     * Set while a post is pending, so repeated publish taps do not send the same comment twice.
     */
    private boolean isComment = false;
    private Context context;
    private WebView webView;

    public CommentDialog(Context context, WebView webView) {
        super(context, R.style.NoDimDialogTheme);

        this.context = context;
        this.webView = webView;

        setContentView(R.layout.dialog_comment);

        findViews();
        init();
        setListeners();
    }

    /**
     * Runs on the first show. It makes the window as wide as the screen and keeps it at the
     * bottom, with the keyboard open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_anim);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // ADJUST_RESIZE shrinks the window so the input stays above the keyboard. STATE_VISIBLE
        // opens the keyboard when the dialog appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕的宽度
        window.setAttributes(p); // 设置生效
    }

    private void findViews() {
        et_comment = (EditText) findViewById(R.id.et_comment);
        v_publish = findViewById(R.id.v_publish);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }

    private void setListeners() {
        v_publish.setOnClickListener(this);
        // A tap on the layout's root view closes the dialog without sending.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        et_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The selected state only changes how the button looks. onClick still checks for
                // empty text on its own.
                v_publish.setSelected(!TextUtils.isEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.v_publish) {
            // Trims the text, turns newlines into <br/> and single quotes into double quotes; for
            // example "it's\nok" becomes it"s<br/>ok.
            String comment = et_comment.getText().toString().trim().replaceAll("\n", "<br/>").replaceAll("'", "\"");
            if (TextUtils.isEmpty(comment)) {
                return;
            }
            if(isComment)
                return;
            isComment = true;

            // Overwrites "con" on the shared request object each time a comment is sent.
            json.addProperty("con",comment);
            Oola.with(getContext())
                    .post(json.get("url").getAsString(), json.get("c").getAsString(), json.get("a").getAsString(),
                            json.toString(), new OolaResultListner() {

                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            try {
                                String msg = comment;
                                // On success the message sent to the page is the comment itself,
                                // and the keyboard is hidden before the dialog closes.
                                if (code == 1) {
                                    // hide
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);

                                    dismiss();
                                } else {
                                    // Any code other than 1 is reported as 0, so the page only
                                    // ever sees '1' or '0', along with the server's "msg".
                                    code = 0;
                                    msg = result.get("msg").getAsString();
                                    Tips.with(webView).text(msg).show();
                                }
                                isComment = false;
                                webView.loadUrl("javascript:onEndSendComment('" + code + "'," + toJsString(msg) + ");");
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            try {
                                String msg = getContext().getString(R.string.comment_error);
                                isComment = false;
                                webView.loadUrl("javascript:onEndSendComment('" + 0 + "'," + toJsString(msg) + ");");
                            } catch (Exception e1) {
                            }
                        }
                    });
        }
    }

    private static String toJsString(String value) {
        return new JsonPrimitive(String.valueOf(value)).toString().replace("%", "\\u0025");
    }

    public void show(String jsonData) {
        super.show();

        json = JsonStr.from(jsonData);
        // Drops any "con" left over from the previous request.
        json.remove("con");

        isComment = false;
        if(json.has("hint")) {
            et_comment.setHint(json.get("hint").getAsString());
            // Removes the hint so it is not posted along with the comment.
            json.remove("hint");
        }

        // Clears the previous text, which also deselects the publish button through the text
        // watcher.
        et_comment.setText("");
        et_comment.requestFocus();
    }
}
