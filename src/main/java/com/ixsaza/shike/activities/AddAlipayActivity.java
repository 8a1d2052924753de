/*
 * Screen that binds a payout account. It checks both fields, posts the account and payee name to
 * the server, and on success broadcasts the account through a sticky event before closing.
 * Failures keep the screen open with a tip.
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
import com.ixsaza.shike.event.AddAlipayEvent;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

/**
 * Binds the first Alipay account; on success it posts a sticky AddAlipayEvent and closes.
 */
public class AddAlipayActivity extends BaseActivity {

    EditText alipayAccount;
    EditText alipayName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_alipay;
    }

    @Override
    protected void findViews() {
        alipayAccount = (EditText) findViewById(R.id.alipay_account);
        alipayName = (EditText) findViewById(R.id.alipay_name);
    }

    @Override
    protected void init() {
        setTitle(R.string.add_alipay_title);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order and only the first empty one is reported, so no
                // request goes out until both hold text.
                if (TextUtils.isEmpty(alipayAccount.getText())) {
                    Tips.with(alipayAccount).text("请输入支付宝账号").show();
                } else if (TextUtils.isEmpty(alipayName.getText())) {
                    Tips.with(alipayAccount).text("请输入收款人姓名").show();
                } else {
                    // The account goes under "ac" and the payee name under "pn".
                    Oola.with(context).post(M.wdZfb, JsonStr.on().add("ac", alipayAccount.getText())
                            .add("pn", alipayName.getText()).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            // Code 1 is success; any other code shows the server's msg text
                            // instead.
                            if (code == 1) {
                                // Posted sticky, so a subscriber that registers later still
                                // receives the new account.
                                EventBus.getDefault().postSticky(new AddAlipayEvent(alipayAccount.getText().toString()));
                                Tips.with(alipayAccount).text("添加支付宝成功").show();
                                finish();
                            } else {
                                Tips.with(alipayAccount).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            // A transport failure leaves the form filled so the user can tap
                            // again.
                            Tips.with(alipayAccount).text("网络错误请重试!").show();
                        }
                    });
                }
            }
        });
    }
}
