/*
 * Removes the user's withdrawal password after checking a code sent to the bound phone number read
 * from Prefs. Tapping get_code asks the server to send a code to the stored phone, and a
 * successful reply gives an "fid" that is kept in a field. The confirm button is enabled only
 * while exactly four characters are typed; pressing it posts the code with the saved fid. On
 * success a sticky AddCashPwdEvent with an empty value is posted and the screen closes. Every
 * request shows a progress dialog that is dismissed on both success and error.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.CodeButton;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class FindPwdActivity extends BaseActivity {
    private CodeButton get_code;
    private EditText code;
    private TextView button;
    /**
     * Set from the reply to a successful code request; until then the initial value is what gets
     * sent with the code.
     */
    private String fid = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_pwd;
    }

    @Override
    protected void findViews() {
        code = (EditText) findViewById(R.id.code);
        button = (TextView) findViewById(R.id.button);
        get_code = (CodeButton) findViewById(R.id.get_code);
        EditText phone = (EditText) findViewById(R.id.phone);
        String bindPhone = Prefs.with(context).getString("BIND_PHONE", "");
        // Only the display is formatted; the code request reads the raw stored number again.
        phone.setText(Utils.formatPhone(bindPhone));
    }

    @Override
    protected void init() {
        setTitle(R.string.find_pwd_title);
        get_code.init("FindPwd", R.string.formatter_leave_seconds);
        button.setEnabled(false);
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "12" keeps the button disabled and "1234" enables it, so only
                // four-character codes can be submitted.
                button.setEnabled(code.length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void setListeners() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(code.getText())) {
                    Tips.with(mTvTitle).text("请输入验证码").show();
                } else {
                    showProgress();
                    // The code and the fid from the last code request are posted together, so the
                    // fid must match the code the user typed.
                    Oola.with(context).post(M.wdPwdPcode, JsonStr.on().add("code", code.getText()).add("fid", fid).str(), new OolaResultListner() {
                        // Inside this callback, code is the int result code and hides the code
                        // EditText field.
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            if (code == 1) {
                                // Sticky, so a screen that subscribes later still sees that the
                                // password was removed.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(""));
                                Tips.with(button).text("提现密码已经删除").show();
                                finish();
                            } else {
                                Tips.with(button).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(button).text("网络错误请重试!").show();
                            dismissProgress();
                        }
                    });
                }
            }
        });
        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // The raw bound phone number from Prefs is sent, not the formatted text in the
                // phone field.
                Oola.with(context).post(M.pVoice, JsonStr.on().add("p", Prefs.with(context).getString("BIND_PHONE", "")).add("tp", 3).str(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == 1) {
                            // A later successful request overwrites fid, so only the newest code
                            // can be confirmed.
                            fid = result.get("body").getAsJsonObject().get("fid").getAsString();
                            // Called only after the server has accepted the request; failures
                            // leave the button as it was.
                            get_code.start();
                        } else {
                            Tips.with(button).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Tips.with(button).text("网络错误请重试!").show();
                        dismissProgress();
                    }
                });
            }
        });
    }
}
