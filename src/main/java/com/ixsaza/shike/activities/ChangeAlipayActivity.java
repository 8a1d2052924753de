/*
 * Form for changing the bound Alipay account and payee name. init shows the cached account and
 * name as hints, not as text, so both fields start empty. Submitting requires both fields, then
 * posts M.wdZfb with ac and pn. On status 1 it posts a sticky AddAlipayEvent carrying the new
 * account, so CashInfoActivity updates, and shows a dialog that closes this screen when dismissed.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddAlipayEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class ChangeAlipayActivity extends BaseActivity {

    EditText alipayAccount;
    EditText alipayName;
    Button add;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_alipay;
    }

    @Override
    protected void findViews() {
        alipayAccount = (EditText) findViewById(R.id.alipay_account);
        alipayName = (EditText) findViewById(R.id.alipay_name);
        add = (Button) findViewById(R.id.button_add);
    }

    @Override
    protected void init() {
        setTitle(R.string.change_alipay_title);

        // Reads the body that CashInfoActivity caches under its own class name; any read failure
        // is caught and the hints stay unset.
        JsonObject body = Prefs.with(this).getJson(CashInfoActivity.class
                .getName());
        try {
            String zfbac = body.get("zfbac").getAsString();
            String zfbpn = body.get("zfbpn").getAsString();
            alipayAccount.setHint(zfbac);
            alipayName.setHint(zfbpn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks the account first and then the name; both tips anchor on the account
                // field.
                if (TextUtils.isEmpty(alipayAccount.getText())) {
                    Tips.with(alipayAccount)
                            .text("请输入支付宝账号")
                            .show();
                } else if (TextUtils.isEmpty(alipayName.getText())) {
                    Tips.with(alipayAccount)
                            .text("请输入收款人姓名")
                            .show();
                } else {
                    // Sends the raw field text, so the account goes out without the formatting
                    // used for display.
                    Oola.with(context)
                            .post(M.wdZfb,
                                    JsonStr.on()
                                            .add("ac", alipayAccount.getText())
                                            .add("pn", alipayName.getText())
                                            .str(),
                                    new OolaResultListner() {

                                        @Override
                                        public void onCompleted(
                                                JsonObject result, int status) {
                                            if (status == 1) {
                                                // Posted sticky because CashInfoActivity unregisters
                                                // in onStop while this screen covers it, and it
                                                // picks the event up again when it restarts.
                                                EventBus.getDefault()
                                                        .postSticky(
                                                                new AddAlipayEvent(
                                                                        alipayAccount
                                                                                .getText()
                                                                                .toString()));
                                                // If the dialog cannot be shown, the screen still
                                                // finishes.
                                                try {
                                                    new MaterialDialog.Builder(
                                                            context)
                                                            .title("提示")
                                                            .positiveText("确定")
                                                            .theme(Theme.LIGHT)
                                                            .content("修改支付宝成功")
                                                            .dismissListener(
                                                                    new DialogInterface.OnDismissListener() {

                                                                        @Override
                                                                        public void onDismiss(
                                                                                DialogInterface dialog) {
                                                                            // Finishes on any dismissal, whether by the button
                                                                            // or by back.
                                                                            finish();
                                                                        }
                                                                    }).show();
                                                } catch (Exception e) {
                                                    finish();
                                                }
                                            } else {
                                                // On a non-1 status the server's msg text is shown
                                                // as given.
                                                Tips.with(alipayAccount)
                                                        .text(result.get("msg")
                                                                .getAsString())
                                                        .show();
                                            }
                                        }

                                        @Override
                                        public void onError(
                                                @Nullable Exception e) {
                                            Tips.with(alipayAccount)
                                                    .text("网络错误请重试!")
                                                    .show();
                                        }
                                    });
                }
            }
        });
    }
}
