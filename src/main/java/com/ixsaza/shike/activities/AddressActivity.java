/*
 * Shows the user's addresses from the server and lets them add, edit, set a default or choose one.
 * A tap on an item edits it when the screen wasn't started for a result. When an order number came
 * in, the tap first updates that order's address and then returns it; otherwise it returns the
 * address directly. Child editors either ask for a reload or ask this screen to close too, and
 * every result set here carries the address count.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;

/**
 * Address list. Started for a result it picks an address (for an order when "orderno" is given);
 * its result always carries "count", -1 until the list has loaded.
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for the editor; only REQUEST_ADD changes the count when the editor asks to
     * close.
     */
    private static final int REQUEST_ADD = 1, REQUEST_EDIT = 2;

    private RecyclerView mRvAddress;
    private ContentStatusView mCsv;
    private RecyclerAdapter<JsonObject> adapter;
    private String mOrderno;
    /**
     * -1 means the list hasn't loaded yet, so callers can tell an unknown count from an empty
     * list.
     */
    private int mCount = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_address;
    }

    @Override
    protected void findViews() {
        mRvAddress = (RecyclerView) findViewById(R.id.rv_address);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
    }

    @Override
    protected void init() {
        setTitle(R.string.address_title);
        mOrderno = getIntent().getStringExtra("orderno");
        // Sets a cancelled result at once, so backing out before any load still reports count -1.
        setCount(-1);
        adapter = new RecyclerAdapter<JsonObject>(context, new int[]{R.layout.item_address}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, final JsonObject json) {
                JsonObject a = json.get("address").getAsJsonObject();
                holder.text(R.id.tv_name, json.get("name").getAsString());
                holder.text(R.id.tv_phone, json.get("phone").getAsString());
                // The four address parts are joined without separators, in province, city, area,
                // place order.
                holder.text(R.id.tv_address, a.get("province").getAsString() + a.get("city").getAsString()
                        + a.get("area").getAsString() + a.get("place").getAsString());
                final boolean isDefault = json.get("isdefault").getAsInt() == 1;
                holder.text(R.id.tv_default, getString(isDefault ? R.string.lb_default_address : R.string.lb_set_default));
                holder.get(R.id.tv_default).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the label of the address that is already default sends nothing.
                        if (!isDefault) {
                            setDefault(json.get("id").getAsString());
                        }
                    }
                });
                holder.get(R.id.v_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit(json);
                    }
                });
            }
        };
        mRvAddress.setLayoutManager(new LinearLayoutManager(this));
        mRvAddress.setAdapter(adapter);
        loadData();
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.v_add).setOnClickListener(this);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject json = adapter.list.get(position);
                // getCallingActivity is null when the screen was started without a result request,
                // so the tap opens the editor instead of picking.
                if (getCallingActivity() == null) {
                    edit(json);
                } else if (mOrderno != null) {
                    updateOrderAddress(json);
                } else {
                    pick(json);
                }
            }
        });
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The order number travels along, and is null when none was given.
        Intent intent = new Intent(this, EditAddressActivity.class);
        intent.putExtra("orderno", mOrderno);
        startActivityForResult(intent, REQUEST_ADD);
    }

    private void edit(JsonObject json) {
        Intent intent = new Intent(this, EditAddressActivity.class);
        intent.putExtra("address", json.toString());
        intent.putExtra("orderno", mOrderno);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void setCount(int count) {
        mCount = count;
        // The result stays RESULT_CANCELED, yet the count still reaches the caller when no address
        // is picked.
        setResult(RESULT_CANCELED, new Intent().putExtra("count", count));
    }

    private void pick(JsonObject json) {
        // Replaces the cancelled result from setCount with RESULT_OK, the current count and the
        // chosen address as a JSON string.
        setResult(RESULT_OK, new Intent().putExtra("count", mCount).putExtra("jsonString", json.toString()));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor changes nothing, so the list is not reloaded.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data != null && data.getBooleanExtra("close", false)) {
            // A close after adding raises a known count before finishing, for example 2 to 3,
            // while an unknown -1 stays -1. A close after editing leaves the count as it was.
            if (requestCode == REQUEST_ADD && mCount >= 0) {
                setCount(mCount + 1);
            }
            finish();
        } else {
            // Any other successful add or edit reloads the list from the server.
            loadData();
        }
    }

    private void loadData() {
        Oola.with(this).post(M.getUserAddressList, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    JsonArray body = result.getAsJsonArray("body");
                    adapter.list.clear();
                    // The list is replaced wholesale with the server's array, so removed addresses
                    // disappear too.
                    for (int i = 0; i < body.size(); i++) {
                        adapter.list.add(body.get(i).getAsJsonObject());
                    }
                    adapter.notifyDataSetChanged();
                    // setCount also refreshes the pending cancelled result with the loaded size.
                    setCount(body.size());
                    if (body.size() == 0) {
                        mCsv.empty(R.string.address_empty);
                    } else {
                        mCsv.success();
                    }
                } else {
                    // A non-1 code, like an error, shows the failure state, whose click handler
                    // reloads.
                    mCsv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                mCsv.fail();
            }
        });
    }

    private void setDefault(String id) {
        showProgress();
        Oola.with(this).post(M.setdefaltAddress, JsonStr.on().add("id", id).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                dismissProgress();
                if (code == 1) {
                    // On success the whole list is reloaded so both the old and the new default
                    // labels update.
                    loadData();
                } else {
                    Tips.with(mCsv).text("错误:" + code).show();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(mCsv).text("网络异常,请检查网络设置").show();
            }
        });
    }

    private void updateOrderAddress(final JsonObject json) {
        showProgress();
        Oola.with(this).post(M.updateOrderAddress, JsonStr.on().add("id", json.get("id").getAsString()).add("orderno", mOrderno).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                dismissProgress();
                if (code == 1) {
                    // The address is returned to the caller only after the server has accepted it
                    // for the order.
                    pick(json);
                } else {
                    Tips.with(mCsv).text("错误:" + code).show();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(mCsv).text("网络异常,请检查网络设置").show();
            }
        });
    }
}
