/*
 * Shows an order summary built from the JSON in the "jsonString" extra, keeps track of the
 * delivery address id and submits the order. The address can come from four places: the order JSON
 * itself when it already has an orderno, the default-address request, the address picker's result
 * in onActivityResult, and UPDATE_ADDRESS local broadcasts sent by EditAddressActivity. Each of
 * these ends in setAddressInfo, which swaps between the filled address view and the empty
 * placeholder. createOrderAction will not post while addressId is empty. On success it broadcasts
 * OrderActivity.ACTION_UPDATE and opens PayOrderActivity with the order JSON plus the new orderno.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ixsaza.shike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

import java.util.Map;

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Local broadcast action for an updated address, carried as flat JSON in the "jsonString"
     * extra. A broadcast without that extra, as EditAddressActivity sends after a delete, resets
     * the address section to empty.
     */
    public static final String UPDATE_ADDRESS = "ConfirmOrderActivity.UPDATE_ADDRESS";
    /**
     * Extra set to true on the intent that opens PayOrderActivity after an order has been created
     * here.
     */
    public static final String FROM = "ConfirmOrderActivity.FROM";

    /**
     * setAddressInfo keeps exactly one of these two visible.
     */
    private View v_address, v_address_empty;

    /**
     * Parsed in init. createOrderAction adds "orderno" to it after a successful create, so the pay
     * screen gets the full order plus its number.
     */
    private JsonObject mJson;

    /**
     * Address the order ships to. While null or empty, createOrderAction shows a tip instead of
     * posting. setAddressInfo clears it whenever the address is incomplete.
     */
    private String addressId;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_ADDRESS.equals(intent.getAction())) {
                String jsonString = intent.getStringExtra("jsonString");
                if (jsonString != null) {
                    JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();

                    // An object without a non-empty id is ignored, and the current address stays
                    // as it is. This flat layout has province, city, area and place on the top
                    // level, unlike the nested "address" object read in onActivityResult.
                    String id = json.has("id") ? json.get("id").getAsString() : null;
                    if (!TextUtils.isEmpty(id)) {
                        addressId = id;

                        String name = json.get("name").getAsString();
                        String phone = json.get("phone").getAsString();
                        // The parts are joined with no separator, so "A", "B", "C" and "D" give
                        // "ABCD".
                        String address = json.get("province").getAsString() + json.get("city").getAsString() + json.get("area").getAsString() + json.get("place").getAsString();
                        setAddressInfo(name, phone, address);
                    }
                } else {
                    // A broadcast with no payload means the address was removed.
                    setAddressInfo(null, null, null);
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_confirm_order;
    }

    @Override
    protected void findViews() {
        v_address_empty = findViewById(R.id.v_address_empty);
        v_address = findViewById(R.id.v_address);
    }

    @Override
    protected void init() {
        setTitle(R.string.confirm_order_title);

        String jsonString = getIntent().getStringExtra("jsonString");
        mJson = new JsonParser().parse(jsonString).getAsJsonObject();

        textViewSet(R.id.tv_name, mJson.get("title").getAsString());
        textViewSet(R.id.tv_money_num, "￥" + mJson.get("price").getAsString() + " x" + mJson.get("ordercount").getAsString());
        textViewSet(R.id.tv_color, "分类: " + mJson.get("classify").getAsString());
        textViewSet(R.id.tv_total, "合计: " + mJson.get("totalprice").getAsString() + "元");
        // The subtotal is computed here as ordercount times price rather than read from the
        // server. For example, ordercount 2 and price "12.5" give "￥25.0". tv_total shows the
        // server's totalprice instead.
        textViewSet(R.id.tv_product_total_priece, "￥" + (mJson.get("ordercount").getAsInt() * mJson.get("price").getAsFloat()));
        textViewSet(R.id.tv_shippingcharges, "￥" + mJson.get("shippingcharges").getAsString());
        // The same shipping charge fills both the shipping and express rows.
        textViewSet(R.id.tv_express, "￥" + mJson.get("shippingcharges").getAsString());

        ImageView thumbImageView = (ImageView) findViewById(R.id.iv_thumb);
        ImageLoader.getInstance().displayImage(mJson.get("productimg").getAsString(), thumbImageView);

        String orderno = mJson.has("orderno") ? mJson.get("orderno").getAsString() : null;

        // With no order number this is a new order. It asks the server for the default address and
        // shows the empty state. For an existing order, the stored name, phone and address are
        // shown, and addressId is left unset in that branch.
        if (TextUtils.isEmpty(orderno)) {
            //获取默认地址 并展示
            getDefaultAddress();

            setAddressInfo(null, null, null);
        } else {
            String name = mJson.get("name").getAsString();
            String phone = mJson.get("phone").getAsString();
            String address = mJson.get("address").getAsString();
            setAddressInfo(name, phone, address);
        }
    }

    /**
     * If any of the three parts is empty, the address counts as absent: addressId is cleared and
     * the placeholder is shown. Otherwise the three text views are filled. This method never sets
     * addressId itself, so callers set it before calling.
     */
    private void setAddressInfo(String name, String phone, String address) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(address)) {
            addressId = null;
            v_address.setVisibility(View.GONE);
            v_address_empty.setVisibility(View.VISIBLE);
        } else {
            v_address.setVisibility(View.VISIBLE);
            v_address_empty.setVisibility(View.GONE);

            textViewSet(R.id.tv_order_contact, name);
            textViewSet(R.id.tv_phone, phone);
            textViewSet(R.id.tv_order_address, address);
        }
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.v_pay).setOnClickListener(this);
        findViewById(R.id.llyt_address_action).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_pay:
                createOrderAction();
                break;
            case R.id.llyt_address_action:
                Intent intent = new Intent(this, AddressActivity.class);
                // Request code 0. onActivityResult does not check the request code.
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the picker's address count. Zero clears the selection whatever the resultCode is.
        // A non-zero count with a resultCode other than RESULT_OK leaves the current selection
        // unchanged.
        int count = data.getIntExtra("count", 0);
        if (count == 0) {
            addressId = null;
            setAddressInfo(null, null, null);
        } else if (resultCode == RESULT_OK) {
            String jsonString = data.getStringExtra("jsonString");
            JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
            addressId = json.get("id").getAsString();
            // The picker result nests the region fields under "address", unlike the flat layout of
            // the broadcast and the default-address body.
            JsonObject addressObject = json.get("address").getAsJsonObject();
            String address = addressObject.get("province").getAsString() + addressObject.get("city").getAsString() + addressObject.get("area").getAsString() + addressObject.get("place").getAsString();
            setAddressInfo(json.get("name").getAsString(), json.get("phone").getAsString(), address);
        }
    }

    /**
     * Posts M.getdefaltAddress. Code 1 with a body that has a non-empty id selects and shows that
     * address. Code 1 without an id leaves the view as it is. Any other code, or an error, shows
     * the empty state.
     */
    private void getDefaultAddress() {
        Oola.with(this)
                .post(M.getdefaltAddress, new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        if (code == 1) {
                            JsonObject json = result.get("body").getAsJsonObject();
                            String id = json.has("id") ? json.get("id").getAsString() : null;
                            if (!TextUtils.isEmpty(id)) {
                                addressId = id;

                                String name = json.get("name").getAsString();
                                String phone = json.get("phone").getAsString();
                                String address = json.get("province").getAsString() + json.get("city").getAsString() + json.get("area").getAsString() + json.get("place").getAsString();
                                setAddressInfo(name, phone, address);
                            }
                        } else {
                            setAddressInfo(null, null, null);
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        setAddressInfo(null, null, null);
                    }
                });
    }

    /**
     * Needs a selected address. The request body holds pid, an optional code, ordercount, adid and
     * then every entry of the "choose" object copied as a string field.
     */
    private void createOrderAction() {
        if (TextUtils.isEmpty(addressId)) {
            Tips.with(v_address).text("请先择收货一个地址").show();
        } else {
            showProgress();
            JsonStr data = JsonStr.on()
                    .add("pid", mJson.get("pid").getAsString());

            try {
                // The code field is optional. When "code" is missing, mJson.get returns null, the
                // call throws, and the exception is swallowed, so the body goes out without it.
                data.add("code", mJson.get("code").getAsString());
            } catch (Exception ignored) {}

            data.add("ordercount", mJson.get("ordercount").getAsString())
                    .add("adid", addressId);

            JsonObject chooseJson = mJson.get("choose").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : chooseJson.entrySet()) {
                // Each value must be a JSON primitive, because getAsString throws on objects and
                // arrays.
                data.add(entry.getKey(), entry.getValue().getAsString());
            }

            Oola.with(this)
                    .post(M.createOrder, data.str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            dismissProgress();
                            // This fallback text is used when the server reply has no msg.
                            String msg = result.has("msg") ? result.get("msg").getAsString() : "下单失败, 请重试";
                            if (code == 1) {
                                JsonObject body = result.get("body").getAsJsonObject();
                                String orderno = body.has("orderno") ? body.get("orderno").getAsString() : null;

                                // This is a global broadcast, not a LocalBroadcastManager one, so
                                // the order list refreshes even when no orderno comes back.
                                sendBroadcast(new Intent(OrderActivity.ACTION_UPDATE));

                                if (!TextUtils.isEmpty(orderno)) {
                                    // PayOrderActivity is opened only when the body has an
                                    // orderno. Otherwise the screen stays as it is and shows no
                                    // message.
                                    mJson.addProperty("orderno", orderno);
                                    Intent intent = new Intent(ConfirmOrderActivity.this, PayOrderActivity.class);
                                    intent.putExtra("jsonString", mJson.toString());
                                    intent.putExtra(FROM, true);
                                    startActivity(intent);
                                }
                            } else {
                                Tips.with(v_address).text(msg).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            dismissProgress();
                            Tips.with(v_address).text("网络异常,请检查网络设置").show();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_ADDRESS);
        // The registration lasts until onDestroy, so address updates made in screens stacked on
        // top of this one still reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
