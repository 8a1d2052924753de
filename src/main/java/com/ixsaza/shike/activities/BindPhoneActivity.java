/*
 * Lets the user bind a phone number by typing an 11-digit number, requesting a verification code,
 * and then submitting the number with a 4-digit code. Two text watchers enable the get-code and
 * bind buttons only when the field lengths fit. The get-code request stores the returned fid, and
 * the bind request sends that fid back with the phone and code. A successful bind posts a sticky
 * UpdateMeEvent, saves the number under BIND_PHONE and closes the screen after a dialog; failures
 * show a tip next to the phone field.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.RegUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.CodeButton;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class BindPhoneActivity extends BaseActivity {
    /**
     * Id returned by the get-code request. It stays empty until that request succeeds and is sent
     * as it is with the bind request, so binding without first requesting a code sends an empty
     * fid.
     */
    private String fid = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_phone;
    }

    private EditText phone;
    private EditText code;
    private TextView bind;
    private CodeButton get_code;

    @Override
    protected void findViews() {
        phone = (EditText) findViewById(R.id.phone);
        code = (EditText) findViewById(R.id.code);
        bind = (TextView) findViewById(R.id.bind);
        get_code = (CodeButton) findViewById(R.id.get_code);
    }

    @Override
    protected void init() {
        setTitle(R.string.bind_phone_title);
        get_code.init("BindPhone", R.string.formatter_leave_seconds);
        // Both buttons start disabled; only the text watchers below enable them.
        bind.setEnabled(false);
        get_code.setEnabled(false);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOTICE doing nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While the countdown runs, the button text contains 秒 (seconds), so this watcher
                // leaves both buttons alone mid-countdown; the code watcher still updates the bind
                // button.
                if (!get_code.getText().toString().contains("秒")) {
                    get_code.setEnabled(phone.length() == 11);
                    bind.setEnabled(code.length() == 4&&phone.length() == 11);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // NOTICE doing nothing
            }
        });
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOTICE doing nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Bind needs exactly 11 characters of phone and 4 of code; for example, lengths 11
                // and 3 keep it disabled.
                bind.setEnabled(code.length() == 4&&phone.length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // NOTICE doing nothing
            }
        });
    }

    @Override
    protected void setListeners() {
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty phone, a phone failing RegUtil.isMobileNO, then empty
                // code. Only the first failing check shows its tip, and no request is sent.
                if (TextUtils.isEmpty(phone.getText())) Tips.with(phone).text("请输入手机号码").show();
                else if (!RegUtil.isMobileNO(phone.getText())) Tips.with(phone).text("请输入正确的手机号码").show();
                else if (TextUtils.isEmpty(code.getText())) Tips.with(phone).text("请输入验证码").show();
                else {
                    showProgress();
                    Oola.with(context).post(M.pBind, JsonStr.on().add("p", phone.getText()).add("c", code.getText()).add("fid", fid).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == 1) {
                                EventBus.getDefault().postSticky(new UpdateMeEvent());
                                Prefs.with(context).save("BIND_PHONE", phone.getText().toString());
                                // If the dialog cannot be built or shown, the activity still
                                // finishes; otherwise finish() waits until the dialog is
                                // dismissed.
                                try {
                                    new MaterialDialog.Builder(context).title("提示").theme(Theme.LIGHT)
                                            .content("绑定成功").positiveText("确定").dismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    }).show();
                                } catch (Exception e) {
                                    finish();
                                }
                            } else {
                                // Non-success replies show the server's msg text.
                                Tips.with(phone).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(phone).text("网络错误请重试!").show();
                            dismissProgress();
                        }
                    });
                }
            }
        });

        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phone.getText())) Tips.with(phone).text("请输入手机号码").show();
                else if (!RegUtil.isMobileNO(phone.getText())) Tips.with(phone).text("请输入正确的手机号码").show();
                else {
                    showProgress();
                    // The request carries the phone and a fixed tp of 1; the countdown starts only
                    // after a successful reply.
                    Oola.with(context).post(M.pVoice, JsonStr.on().add("p", phone.getText()).add("tp", 1).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == 1) {
                                // The fid is read from body.fid and kept for the later bind
                                // request.
                                fid = result.get("body").getAsJsonObject().get("fid").getAsString();
                                get_code.start();
                            } else {
                                Tips.with(phone).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            // Network errors show a retry tip and clear the progress, leaving the
                            // countdown unstarted so the user can tap again.
                            Tips.with(phone).text("网络错误请重试!").show();
                            dismissProgress();

                        }
                    });
                }
            }
        });
    }


}
