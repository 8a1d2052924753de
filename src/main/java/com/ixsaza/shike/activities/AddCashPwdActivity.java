/*
 * Screen that sets a cash withdrawal password. Both entries must be non-empty, equal and six
 * characters long before it posts the password. A successful reply posts a sticky event carrying
 * the password and closes the screen.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

/**
 * Sets the first cash password; on success it posts a sticky AddCashPwdEvent and closes.
 */
public class AddCashPwdActivity extends BaseActivity {

    EditText pwd1, pwd2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_cash_pwd;
    }

    @Override
    protected void findViews() {
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd2 = (EditText) findViewById(R.id.pwd2);
    }

    @Override
    protected void init() {
        setTitle(R.string.add_cash_pwd_title);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: emptiness, then match, then length. Typing 12345 twice
                // passes the first two checks and is refused by the length check.
                if (TextUtils.isEmpty(pwd1.getText())) {
                    Tips.with(pwd1).text("请输入密码").show();
                } else if (!pwd1.getText().toString().equals(pwd2.getText().toString())) {
                    Tips.with(pwd1).text("两次密码输入不一样").show();
                } else if (pwd1.getText().length() != 6) {
                    Tips.with(pwd1).text("请输入6位数的数字密码").show();
                } else {
                    // The password is sent under the "new" key; pwd2 serves only the match check.
                    Oola.with(context).post(M.wdPwdAdd, JsonStr.on().add("new", pwd1.getText()).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == 1) {
                                // Sticky, so a subscriber that registers after this screen closes
                                // still gets the password.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(pwd1.getText().toString()));
                                Tips.with(pwd1).text("设置提现密码成功").show();
                                finish();
                            } else {
                                // Any code other than 1 shows the server's msg text and leaves the
                                // fields for another try.
                                Tips.with(pwd1).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            // On a network failure nothing is posted to subscribers and the screen
                            // stays open.
                            Tips.with(pwd1).text("网络错误请重试!").show();
                        }
                    });
                }
            }
        });
    }
}
