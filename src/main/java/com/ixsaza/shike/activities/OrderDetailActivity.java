/*
 * Loads one order by the orderno extra from the intent, fills the detail layout from it, and
 * offers the status-dependent action, a product link and delete. The content area starts hidden
 * and appears only after a reply with code 1. updateOrderInfo keeps the order JSON and its status
 * in fields, and onClick reads these to decide what to do. After a confirmed receipt or a delete,
 * it broadcasts OrderActivity.ACTION_UPDATE so the order list reloads. Its own UPDATE broadcast
 * fetches this order again.
 */
package com.ixsaza.shike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.DateParser;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Action string that makes this screen fetch its order again; the receiver is registered from
     * onCreate to onDestroy.
     */
    public static final String UPDATE = "OrderDetailActivity.update";
    private ContentStatusView mCsv;
    private String mOrderno;
    /**
     * Last order JSON received from the server. It is null until the first successful load, and
     * onClick reads pid and orderno from it.
     */
    private JsonObject mJson;
    /**
     * -1 until an order loads, which matches none of the status checks in onClick, so the action
     * button does nothing before then.
     */
    private int mStatus = -1;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE.equals(intent.getAction())) {
                getOrderDetailByNo(mOrderno);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    @Override
    protected void findViews() {
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        // Kept hidden until a reply with code 1 arrives, so the empty template is not shown during
        // the first load.
        findViewById(R.id.llyt_content).setVisibility(View.GONE);
        findViewById(R.id.v_next).setVisibility(View.GONE);
    }

    @Override
    protected void init() {
        setTitle(R.string.order_detail_title);
        // Stored in a field because the retry button, the UPDATE receiver and delete all reuse it.
        mOrderno = getIntent().getStringExtra("orderno");
        getOrderDetailByNo(mOrderno);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.tv_action).setOnClickListener(this);
        findViewById(R.id.llyt_detail_action).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                getOrderDetailByNo(mOrderno);
            }
        });
    }

    private void getOrderDetailByNo(String orderno) {
        Oola.with(this).post(M.getOrderById, JsonStr.on().add("orderno", orderno).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // Visibility is set on every reply, so a failed refresh hides details that an
                // earlier load had shown.
                findViewById(R.id.llyt_content).setVisibility(code == 1 ? View.VISIBLE : View.GONE);
                if (code == 1) {
                    updateOrderInfo(result.get("body").getAsJsonObject());
                    mCsv.success();
                } else {
                    // A code other than 1 shows both a tip with the code and the failure view,
                    // while a network error shows only the failure view.
                    Tips.with(mCsv).text("错误:" + code).show();
                    mCsv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                mCsv.fail();
            }
        });
    }

    /**
     * mJson and mStatus are set before any view is filled, so onClick can use them even if a later
     * field is missing. A missing field or an out-of-range status throws into the catch, which
     * leaves the views filled up to that point and the rest unchanged.
     */
    private void updateOrderInfo(JsonObject json) {
        mJson = json;
        try {
            mStatus = json.get("status").getAsInt();
            // With the nine known statuses, delete shows for 0, 5, 6, 7 and 8.
            boolean deleteVisible = mStatus == 0 || mStatus >= 5;
            findViewById(R.id.iv_delete).setVisibility(deleteVisible ? View.VISIBLE : View.GONE);
            String name = json.get("name").getAsString();
            String phone = json.get("phone").getAsString();
            String address = json.get("address").getAsString();
            setAddressInfo(name, phone, address);
            textViewSet(R.id.tv_good_name, json.get("title").getAsString());
            textViewSet(R.id.tv_money, "￥" + json.get("price").getAsString() + " x" + json.get("ordercount").getAsString());
            textViewSet(R.id.tv_color, "分类: " + json.get("classify").getAsString());
            textViewSet(R.id.tv_order, "订单编号: " + json.get("orderno").getAsString());
            textViewSet(R.id.tv_totalprice, "合计:￥" + json.get("totalprice").getAsString());
            textViewSet(R.id.tv_shippingcharges, "(含运费" + json.get("shippingcharges").getAsString() + "元)");
            textViewSet(R.id.tv_date, DateParser.formatDateFromTime("yyyy.MM.dd", json.get("ctime").getAsLong()));
            textViewSet(R.id.tv_paytype, json.get("paytype").getAsString());
            textViewSet(R.id.tv_express, json.get("expressage").getAsString());
            textViewSet(R.id.tv_status, OrderActivity.ORDER_STATUS[mStatus]);
            textViewSet(R.id.tv_action, OrderActivity.ORDER_ACTION[mStatus]);
            // Here an empty action hides the button with GONE, whereas list rows use INVISIBLE.
            findViewById(R.id.tv_action).setVisibility(!TextUtils.isEmpty(OrderActivity.ORDER_ACTION[mStatus]) ? View.VISIBLE : View.GONE);
            ImageView thumbImageView = (ImageView) findViewById(R.id.iv_thumb);
            ImageLoader.getInstance().displayImage(json.get("productimg")
                    .getAsString(), thumbImageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setAddressInfo(String name, String phone, String address) {
        // If any of the three parts is empty, name and phone are blanked and the address line
        // shows a prompt to edit the shipping address instead of a partial address.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(address)) {
            textViewSet(R.id.tv_name, "");
            textViewSet(R.id.tv_phone, "");
            textViewSet(R.id.tv_address, "点击编辑收货地址");
        } else {
            textViewSet(R.id.tv_name, name);
            textViewSet(R.id.tv_phone, phone);
            textViewSet(R.id.tv_address, address);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_action) {
            Intent intent;
            // Same routing as the list: statuses 0 and 5 pay with the full order JSON, 3 opens
            // review, and 2 asks to confirm receipt.
            if (mStatus == 0 || mStatus == 5) {
                intent = new Intent(OrderDetailActivity.this, PayOrderActivity.class);
                intent.putExtra("jsonString", mJson.toString());
                startActivity(intent);
            } else if (mStatus == 3) {
                intent = new Intent(OrderDetailActivity.this, EvaluationOrderActivity.class);
                intent.putExtra("pid", mJson.get("pid").getAsString());
                intent.putExtra("orderno", mJson.get("orderno").getAsString());
                startActivity(intent);
            } else if (mStatus == 2) {
                confirmReceiptDialog(mJson.get("orderno").getAsString(), mJson.get("pid").getAsString());
            }
        } else if (id == R.id.llyt_address_action) {
            // The address can be changed only while the status is 0; the chosen address comes back
            // in onActivityResult.
            if (mStatus == 0) {
                Intent intent = new Intent(OrderDetailActivity.this, AddressActivity.class);
                intent.putExtra("orderno", mOrderno);
                startActivityForResult(intent, 0);
            }
        } else if (id == R.id.llyt_detail_action) {
            String pid = mJson.get("pid").getAsString();
            Intent intent = new Intent(OrderDetailActivity.this, GoodsDetailActivity.class);
            intent.putExtra("pid", pid);
            startActivity(intent);
        } else if (id == R.id.iv_delete) {
            new MaterialDialog.Builder(this).content("确定要删除此订单吗?删除后不可恢复!").positiveText("确定").theme(Theme.LIGHT).negativeText("取消").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    deleteOrderAction(mOrderno);
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply is read. Its jsonString holds name, phone and a nested address
        // whose province, city, area and place are joined with no separator, so parts A, B, C and
        // D give "ABCD". Only the shown text changes; mJson stays as it was.
        if (resultCode == RESULT_OK) {
            String jsonString = data.getStringExtra("jsonString");
            JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
            JsonObject addressObject = json.get("address").getAsJsonObject();
            String address = addressObject.get("province").getAsString()
                    + addressObject.get("city").getAsString()
                    + addressObject.get("area").getAsString()
                    + addressObject.get("place").getAsString();
            setAddressInfo(json.get("name").getAsString(), json.get("phone").getAsString(), address);
        }
    }

    private void confirmReceiptDialog(final String orderno, final String pid) {
        new MaterialDialog.Builder(this).content("确定收货吗").positiveText("确定").theme(Theme.LIGHT).negativeText("取消").onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                confirmReceiptAction(orderno, pid);
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void confirmReceiptAction(final String orderno, String pid) {
        showProgress();
        Oola.with(this).post(M.confirmReceipt, JsonStr
                .on().add("orderno", orderno).add("pid", pid).str(), new
                OolaResultListner() {

                    @Override
                    public void onError(@Nullable Exception e) {
                        dismissProgress();
                        Tips.with(mCsv).text("网络异常,请检查网络设置").show();
                    }

                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == 1) {
                            // Fetches this order again to show its new status, and broadcasts so
                            // the order list reloads as well.
                            getOrderDetailByNo(orderno);
                            sendBroadcast(new Intent(OrderActivity.ACTION_UPDATE));
                        } else {
                            Tips.with(mCsv).text("失败:" + code).show();
                        }
                    }
                });
    }

    private void deleteOrderAction(final String orderno) {
        showProgress();
        Oola.with(this).post(M.delOrder, JsonStr
                .on().add("orderno", orderno).str(), new
                OolaResultListner() {
                    @Override
                    public void onError(@Nullable Exception e) {
                        dismissProgress();
                        Tips.with(mCsv).text("网络异常,请检查网络设置").show();
                    }

                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == 1) {
                            finish();
                            // The broadcast makes the list reload from page one, so the deleted
                            // order drops out of it.
                            sendBroadcast(new Intent(OrderActivity.ACTION_UPDATE));
                            Tips.with(mCsv).text("删除成功!").show();
                        } else {
                            Tips.with(mCsv).text("失败:" + code).show();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens only for UPDATE and stays registered until onDestroy, matching the unregister
        // call there.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
