/*
 * Shows an order passed in as a JSON string, fetches the payment channels from the server, lets
 * the user pick one, then requests a charge for that channel and hands it to a payment activity.
 * init parses the order into orderJson, fills the name and price, and starts updatePaywayAction,
 * which builds one selectable row per channel and keeps the chosen name in mPayway. Tapping the
 * pay view calls getPayRecharge with mPayway. The charge goes to WXPayEntryActivity with request
 * code 1, and onActivityResult reads pay_result to show a tip or the success dialog, which
 * broadcasts order.update and opens the order list after two seconds.
 */
package com.ixsaza.shike.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

import org.json.JSONObject;

/**
 * 支付订单
 */
public class PayOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Name of the selected channel: null until the list loads, then the first entry, then replaced
     * on each row tap. getPayRecharge will not proceed while it is empty.
     */
    private String mPayway;

    /**
     * getPayRecharge reads pid, totalprice, ordercount, orderno and price from this, so it must be
     * set before the pay view is clicked.
     */
    private JsonObject orderJson;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_order;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        setTitle(R.string.pay_order_title);

        // Parsing throws if the extra is missing or is not a JSON object, and the get calls below
        // throw if title or totalprice is absent, so the caller must supply both.
        orderJson = new JsonParser().parse(getIntent().getStringExtra("jsonString")).getAsJsonObject();

        // 商品名称
        setTextView(R.id.tv_name, orderJson.get("title").getAsString());

        // 价格
        setTextView(R.id.tv_price, "\uffe5" + orderJson.get("totalprice").getAsString());

        // 更新支付列表
        updatePaywayAction();

    }

    @Override
    public void onBackPressed() {
        // Read before super.onBackPressed finishes the activity. When the screen was opened from
        // order confirmation, back also opens the order list.
        boolean fromConfirmOrder = getIntent().getBooleanExtra("ConfirmOrderActivity.FROM", false);

        super.onBackPressed();

        if (fromConfirmOrder) {
            startActivity(new Intent(this, OrderActivity.class));
        }
    }

    private void setTextView(int resId, String text) {
        ((TextView) findViewById(resId)).setText(text);
    }


    @Override
    protected void setListeners() {
        findViewById(R.id.v_pay).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Uses whatever channel mPayway holds at click time; before the list loads it is null and
        // getPayRecharge shows a prompt instead.
        if (v.getId() == R.id.v_pay) { // 点击立即购买按钮
            getPayRecharge(mPayway);
        }
    }


    /**
     * 更新支付列表
     */
    private void updatePaywayAction() {

        final LinearLayout contentView = (LinearLayout) findViewById(R.id.llyt_pay_content);

        // Cleared first because the retry button in the failure dialog calls this method again;
        // without it the rows would be added twice.
        contentView.removeAllViews();

        showProgress();

        Oola.with(this).post(M.getPaymentList, null, new OolaResultListner() {

            @Override
            public void onCompleted(final JsonObject result, int code) {

                dismissProgress();

                // Code 1 is treated as success; any other code, or an exception while reading the
                // body, shows the retry dialog.
                if (code == 1) {

                    try {

                        // Each body element must carry icon, name and des strings. A missing key
                        // throws into the catch, and rows added before it stay in the container.
                        JsonArray array = result.getAsJsonArray("body");

                        for (int i = 0; i < array.size(); i++) {

                            final View v = LinearLayout.inflate(PayOrderActivity.this, R.layout.item_payway, null);

                            final ImageView iconImageView = (ImageView) v.findViewById(R.id.iv_icon);
                            final TextView titleTextView = (TextView) v.findViewById(R.id.tv_title);
                            final TextView tv_des = (TextView) v.findViewById(R.id.tv_des);

                            final JsonObject json = array.get(i).getAsJsonObject();

                            ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), iconImageView);

                            titleTextView.setText(json.get("name").getAsString());

                            tv_des.setText(json.get("des").getAsString());

                            v.setSelected(false);

                            // The first row starts selected so pay works without a tap. For an
                            // empty array nothing is selected and mPayway keeps its previous
                            // value.
                            if (i == 0) {
                                v.setSelected(true);

                                mPayway = json.get("name").getAsString();
                            }


                            // 将视图添加至容器中
                            contentView.addView(v);


                            // Each row's listener captures its own json, so a tap selects only
                            // that row and stores its name: with rows A, B and C, tapping B
                            // deselects A and C and sets mPayway to B's name.
                            v.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    for (int i = 0; i < contentView.getChildCount(); i++) {
                                        View child = contentView.getChildAt(i);
                                        child.setSelected(child == view);

                                        if (child.isSelected()) {
                                            mPayway = json.get("name").getAsString();
                                        }
                                    }
                                }
                            });

                        }

                    } catch (Exception e) {
                        showFailAlert();
                    }

                } else {
                    showFailAlert();
                }

            }

            @Override
            public void onError(@Nullable Exception ex) {
                dismissProgress();

                showFailAlert();
            }


            // The dialog is not cancelable, so the user must choose: retry reruns
            // updatePaywayAction, which clears and refetches, and cancel finishes the activity.
            private void showFailAlert() {
                new MaterialDialog.Builder(PayOrderActivity.this)
                        .theme(Theme.LIGHT)
                        .title("网络异常")
                        .content("请检查网络后重试！")
                        .cancelable(false)
                        .positiveText("重试")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(
                                    MaterialDialog dialog) {
                                super.onPositive(dialog);
                                updatePaywayAction();
                            }

                            @Override
                            public void onNegative(
                                    MaterialDialog dialog) {
                                super.onNegative(dialog);
                                finish();
                            }
                        })
                        .show();
            }
        });

    }


    /**
     * 支付
     *
     * @param payway 支付渠道
     */
    private void getPayRecharge(String payway) {

        // Empty covers both null, meaning the list never loaded, and an empty channel name.
        if (TextUtils.isEmpty(payway)) {

            Tips.with(mTvTitle).text("请选择支付方式").show();

        } else {
            showProgress();

            JsonStr params = JsonStr.on();

            try {
                // The request keys totalpirce and pirce are filled from the order's totalprice and
                // price fields. A missing order field throws before the request is sent, and the
                // outer catch only prints it.
                params.add("pid", orderJson.get("pid").getAsString());
                params.add("totalpirce", orderJson.get("totalprice").getAsString());
                params.add("ordercount", orderJson.get("ordercount").getAsString());
                params.add("orderno", orderJson.get("orderno").getAsString());
                params.add("pirce", orderJson.get("price").getAsString());
                params.add("channel", payway);

                Oola.with(this).post(M.getPayCharge, params.str(), new OolaResultListner() {

                    @Override
                    public void onCompleted(final JsonObject result, int code) {

                        dismissProgress();

                        if (code == 1) {

                            try {

                                final JsonObject jj = result.get("body").getAsJsonObject();

                                JSONObject json = new JSONObject(jj.toString());

                                // The body is copied into an org.json JSONObject so it can be
                                // checked for an error member and passed on as a string. An
                                // error's message is shown instead of starting payment.
                                if (json.has("error")) {

                                    String errorMsg = json.getJSONObject("error").getString("message");

                                    Tips.with(mTvTitle).text(errorMsg).show();

                                } else {

                                    // The activity is targeted by class name inside this package,
                                    // so wxapi.WXPayEntryActivity must exist under the
                                    // application's package name. The charge JSON goes under the
                                    // CHARGE key, and request code 1 brings the outcome back to
                                    // onActivityResult.
                                    Intent intent = new Intent();
                                    String packageName = getPackageName();
                                    ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                                    intent.setComponent(componentName);
                                    intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", json.toString());
                                    startActivityForResult(intent, 1);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Tips.with(mTvTitle).text("支付失败!").show();
                        }

                    }


                    @Override
                    public void onError(@Nullable Exception ex) {
                        dismissProgress();
                        Tips.with(mTvTitle).text("网络异常,请检查网络设置").show();
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; other result codes, and pay_result values outside the four
        // listed, do nothing.
        if (resultCode == RESULT_OK) {
            //客户端回调
            String result = data.getExtras().getString("pay_result");
            /**
             * result的返回值：
             *
             * "success" - 代表支付成功
             * "fail"    - 支付失败
             * "cancel"  - 取消支付
             * "invalid" - 支付客户端未安装
             */
            if ("success".equals(result)) {
                // 支付成功后，跳转到订单列表页面
                showSuccessDialog();
            } else if ("fail".equals(result)) {
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 错误信息
                Tips.with(mTvTitle).text("支付失败").show();
            } else if ("cancel".equals(result)) {
                Tips.with(mTvTitle).text("用户取消支付").show();
            } else if ("invalid".equals(result)) {
                Tips.with(mTvTitle).text("您还没有安装支付客户端!").show();
            }
        }
    }


    /**
     * 显示支付成功提示
     */
    private void showSuccessDialog() {
        // The dialog is not cancelable, so it stays up until the delayed step below opens the
        // order list and finishes this activity.
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("支付成功")
                .content("正在为你跳转到订单列表页")
                .theme(Theme.LIGHT)
                .show();

        // Sends the order change under the order.update action before the order list opens.
        sendBroadcast(new Intent("order.update"));

        // The two-second delay keeps the success dialog visible. The Handler binds to the calling
        // thread, which is the UI thread for onActivityResult.
        new Handler()
                .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(PayOrderActivity.this, OrderActivity.class));
                        finish();
                    }
                }, 2000);
    }


}
