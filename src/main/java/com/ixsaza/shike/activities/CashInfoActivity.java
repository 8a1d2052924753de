/*
 * Shows the withdrawal settings screen, covering the cash password, the Alipay account and the
 * WeChat binding, and sends each to its add or change screen. init paints the views from a JSON
 * body cached in Prefs under this class's name, and every onResume posts M.wdInfo, then repaints
 * and re-caches from the server body. The button labels double as state: onClick reads the
 * password label and the account text to choose between the add and change activities. Sticky
 * EventBus events, received between onStart and onStop, update those labels when the child screens
 * report success.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddAlipayEvent;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class CashInfoActivity extends BaseActivity implements View.OnClickListener {

    TextView mVAddCashPwd;
    TextView mVAlipay;
    TextView alipay_account;
    TextView wx_button;
    TextView tv_wechat;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cash_info;
    }

    @Override
    protected void findViews() {
        mVAddCashPwd = (TextView) findViewById(R.id.v_add_cash_pwd);
        mVAlipay = (TextView) findViewById(R.id.v_alipay);
        wx_button = (TextView) findViewById(R.id.wx_button);
        tv_wechat = (TextView) findViewById(R.id.tv_wechat);
        alipay_account = (TextView) findViewById(R.id.alipay_account);
        // The WeChat row shows only when the "wx" flag is true, and its default of false keeps the
        // row hidden when the flag is absent.
        findViewById(R.id.wx_layout).setVisibility(Prefs.with(context)
                .getFFKey("wx", false)  ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void init() {
        setTitle(R.string.cash_info_title);
        // Paints the last saved WeChat status before any data arrives; with nothing saved, 0 gives
        // the bind label.
        int status = Prefs.with(this).getInt("wxStatus", 0);
        showWxStatus(status);

        // If reading this cached body fails, for example on a missing key, fillData catches the
        // exception and the views keep their current text.
        JsonObject body = Prefs.with(this).getJson(CashInfoActivity.class
                .getName());

        fillData(body);
    }

    /**
     * Reads all four fields before touching any view, so a missing or malformed key throws first
     * and leaves every view as it was.
     */
    private void fillData(JsonObject body) {
        try {

            final int wx = body.get("wx").getAsInt();
            final String zfbac = Utils.formatAlipay(body.get("zfbac")
                    .getAsString());
            final String zfbpn = body.get("zfbpn").getAsString();
            final int pwd = body.get("pwd").getAsInt();

            showWxStatus(wx);
            // Saved so that the next init can show this status before the network reply comes
            // back.
            Prefs.with(this).save("wxStatus", wx);

            // An empty formatted account gives the bind label and any account gives change; a pwd
            // of 0 gives add and any other value gives change.
            mVAlipay.setText(TextUtils.isEmpty(zfbac) ? R.string.cash_info_bind
                    : R.string.cash_info_change);
            alipay_account.setText(zfbac);
            mVAddCashPwd.setText(pwd == 0 ? R.string.cash_info_add
                    : R.string.cash_info_change);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The nickname line and the button label both follow st. An empty nickname leaves the old
     * text, and any st other than 0, 1 or 3 leaves the label unchanged.
     */
    private void showWxStatus(int st) {
        // Status 1 clears the nickname line; other statuses show the saved nickname when one
        // exists.
        if (st == 1) {
            tv_wechat.setText("");
        } else {
            String wxnick = Prefs.with(this).getString("wxnick", null);
            if (!TextUtils.isEmpty(wxnick)) {
                tv_wechat.setText(Utils.formatWeixin(wxnick));
            }
        }
        switch (st) {
            case 0:
                wx_button.setText(R.string.cash_info_bind);
                break;
            case 1:
                wx_button.setText(R.string.cash_info_attention);
                break;
            case 3:
                wx_button.setText(R.string.cash_info_binded);
                break;

            default:
                break;
        }
    }

    @Override
    protected void setListeners() {
        mVAddCashPwd.setOnClickListener(this);
        mVAlipay.setOnClickListener(this);
        wx_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_add_cash_pwd) {

            //判断是否需要绑定

            String bind_phone = Prefs.with(context).getString("BIND_PHONE", "");
            // With no bound phone a dialog asks the user to bind one; only the positive button
            // opens BindPhoneActivity, and the negative button just closes the dialog.
            if(TextUtils.isEmpty(bind_phone)){
                new MaterialDialog.Builder(context)
                        .title("提示")
                        .theme(Theme.LIGHT)
                        .content("绑定手机号才可以添加提现密码")
                        .negativeText("取消")
                        .positiveText("确定")
                        .callback(new MaterialDialog.ButtonCallback(){
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                startActivity(new Intent(context, BindPhoneActivity.class));
                            }
                        }).show();
            }else{
                // The label set by fillData or by AddCashPwdEvent decides the target: exactly the
                // cash_info_add text opens AddCashPwdActivity, and anything else opens
                // ChangeCashPwdActivity.
                if (getString(R.string.cash_info_add).equals(mVAddCashPwd.getText()
                        .toString())) {
                    startActivity(new Intent(this, AddCashPwdActivity.class));
                } else {
                    startActivity(new Intent(this, ChangeCashPwdActivity.class));
                }
            }
        } else if (id == R.id.v_alipay) {
            // An empty account line means no Alipay account is bound, so the add screen opens.
            if (TextUtils.isEmpty(alipay_account.getText())) {
                startActivity(new Intent(this, AddAlipayActivity.class));
            } else {
                startActivity(new Intent(this, ChangeAlipayActivity.class));
            }
        } else if (id == R.id.wx_button) {
            startActivity(new Intent(this, BindWechatActivity.class));
        }
    }

    /**
     * The event's message becomes the account text as received, without the formatAlipay step that
     * fillData applies.
     */
    public void onEvent(AddAlipayEvent event) {
        mVAlipay.setText(R.string.cash_info_change);
        alipay_account.setText(event.message);
    }

    /**
     * An empty message switches the label back to add, which onClick then treats as having no
     * password.
     */
    public void onEvent(AddCashPwdEvent event) {
        mVAddCashPwd
                .setText(TextUtils.isEmpty(event.message)
                        ? R.string.cash_info_add
                        : R.string.cash_info_change);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProgress();
        // Refetches on every resume, so the screen reflects changes made in child screens;
        // progress is dismissed on both success and error.
        Oola.with(this).post(M.wdInfo, new OolaResultListner() {

            @Override
            public void onCompleted(JsonObject result, int status) {
                dismissProgress();
                if (status == 1) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    fillData(body);
                    // Also the cache that ChangeAlipayActivity reads for its hints.
                    Prefs.with(context).save(CashInfoActivity.class.getName(),
                            body);
                } else {
                    Tips.with(wx_button).text("请求失败，请稍后再试")
                            .show();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(wx_button)
                        .text(getString(R.string.net_error)).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers events posted while this screen was stopped, such as an
        // account change made on a covering screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
