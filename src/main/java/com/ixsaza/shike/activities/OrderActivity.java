/*
 * Shows the user's orders as a paged list fetched from the server, and routes each order's action
 * button by its status code. loadData posts the current page with a page size of 20, and fillData
 * appends the returned rows to the adapter's list. page advances only when a page comes back
 * non-empty, so the next request fetches the following page. Status codes 0 and 5 open payment, 3
 * opens review, and 2 asks the user to confirm receipt, which posts to the server and then reloads
 * from page one. A broadcast with ACTION_UPDATE triggers the same reload, so other screens can
 * refresh this list.
 */
package com.ixsaza.shike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

public class OrderActivity extends BaseActivity {
    /**
     * Action string that makes this list reload from page one; the receiver is registered in
     * onCreate and unregistered in onDestroy.
     */
    public static final String ACTION_UPDATE = "order.update";
    // Both arrays are indexed by the order's status code
    static final String[] ORDER_STATUS = {"待付款", "付款成功", "待收货", "待评论", "已完成", "付款失败", "订单失败", "订单失效", "订单取消"};
    /**
     * An empty entry means the status has no user action: onBindViewHolder hides the button, and
     * mActionListener ignores hidden buttons. For example, status 1 maps to "", so its button is
     * INVISIBLE.
     */
    static final String[] ORDER_ACTION = {"去支付", "", "确认收货", "去评论", "", "去支付", "", "", ""};

    /**
     * Its list field is the backing data: fillData appends to it, updateAction clears it, and the
     * item click listener reads from it by position.
     */
    RecyclerAdapter<JsonObject> adapter;
    SwipyRefreshLayout swip;
    private ContentStatusView mCsv;
    private RecyclerView mRvOrder;
    /**
     * Shared by every row's action button; each button carries its order as a JSON string in its
     * tag, which onBindViewHolder sets.
     */
    private View.OnClickListener mActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE is what onBindViewHolder sets for statuses with no action, so clicks on
            // those buttons are dropped here.
            if (v.getVisibility() == View.INVISIBLE) {
                return;
            }
            // The tag holds only the JSON text, so the order is parsed again to read its status
            // and fields.
            String jsonString = String.valueOf(v.getTag());
            JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
            int status = json.get("status").getAsInt();
            Intent intent;
            if (status == 0 || status == 5) {
                intent = new Intent(OrderActivity.this, PayOrderActivity.class);
                // The payment screen receives the whole order JSON, not just its order number.
                intent.putExtra("jsonString", jsonString);
                startActivity(intent);
            } else if (status == 3) {
                intent = new Intent(OrderActivity.this, EvaluationOrderActivity.class);
                intent.putExtra("pid", json.get("pid").getAsString());
                intent.putExtra("orderno", json.get("orderno")
                        .getAsString());
                startActivity(intent);
            } else if (status == 2) {
                // Nothing is posted until the user accepts the dialog.
                confirmReceiptDialog(json.get("orderno").getAsString(), json.get("pid").getAsString());
            }
        }
    };
    /**
     * Next page to request: it starts at 1, grows by one after each non-empty page, and
     * updateAction resets it to 1.
     */
    int page = 1;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OrderActivity.ACTION_UPDATE.equals(intent.getAction())) {
                updateAction();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order;
    }

    @Override
    protected void findViews() {
        mRvOrder = (RecyclerView) findViewById(R.id.rv_order);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
    }

    @Override
    protected void init() {
        setTitle(R.string.order_title);
        setToolbarRightButton("地址管理", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddressActivity.class);
                startActivity(intent);
            }
        });
        // Each row reads title, orderno, price, ordercount, classify, status, totalprice,
        // shippingcharges, productimg and pid from the order JSON. Gson's get returns null for a
        // missing key, so calling getAsString on it would throw during binding.
        adapter = new RecyclerAdapter<JsonObject>(context, new int[]{R.layout.item_order}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                holder.text(R.id.tv_name, json.get("title")
                        .getAsString());
                holder.text(R.id.tv_order_id, "订单编号: " + json.get("orderno")
                        .getAsString());
                // Shows the unit price times the quantity; for example, price 9.90 and ordercount
                // 2 give "￥9.90 x2". The total comes from totalprice and is not computed here.
                holder.text(R.id.tv_money_num, "￥" + json.get("price")
                        .getAsString() + " x" + json.get("ordercount")
                        .getAsString());
                holder
                        .text(R.id.tv_color, "分类: " + json.get("classify")
                                .getAsString());
                // status indexes both lookup arrays directly, so it has to lie in 0 to 8.
                int status = json.get("status").getAsInt();
                holder.text(R.id.tv_status, ORDER_STATUS[status]);
                holder
                        .text(R.id.v_action, ORDER_ACTION[status]);
                holder.text(R.id.v_action).setVisibility(
                        TextUtils.isEmpty(ORDER_ACTION[status]) ? View.INVISIBLE
                                : View.VISIBLE);
                holder.text(R.id.tv_total, "合计:￥"
                        + json.get("totalprice").getAsString());
                holder.text(R.id.tv_post, "(含运费"
                        + json.get("shippingcharges").getAsString() + "元)");
                ImageView thumbImageView = holder.image(R.id.iv_thumb);
                ImageLoader.getInstance().displayImage(json.get("productimg")
                        .getAsString(), thumbImageView);
                View action = holder.get(R.id.v_action);
                // The tag is rewritten on every bind, so a recycled view always carries the order
                // it currently shows.
                action.setTag(json.toString());
                action.setOnClickListener(mActionListener);
                // Held in a final local so the thumbnail listener opens the product detail for
                // this row's pid.
                final String pid = json.get("pid")
                        .getAsString();
                thumbImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OrderActivity.this,
                                GoodsDetailActivity.class);
                        intent.putExtra("pid", pid);
                        startActivity(intent);
                    }
                });
            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });
        mRvOrder.setHasFixedSize(true);
        mRvOrder.setLayoutManager(new LinearLayoutManager(this));
        mRvOrder.setAdapter(adapter);
        loadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's whole life, so a reload request sent while another screen
        // is on top still reaches this list.
        IntentFilter filter = new IntentFilter(ACTION_UPDATE);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void setListeners() {
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position is the adapter position and maps straight into adapter.list.
                JsonObject json = adapter.list.get(position);
                Intent intent = new Intent(OrderActivity.this,
                        OrderDetailActivity.class);
                intent.putExtra("orderno", json.get("orderno")
                        .getAsString());
                startActivity(intent);
            }

        });
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The swipe direction is ignored. Either pull calls loadData with the current
                // page, which appends the next page; it does not restart from page one.
                swip.setRefreshing(true);
                loadData();
            }
        });
        mCsv.setOnFailClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retrying asks for the same page again, because page advances only after a
                // successful, non-empty reply.
                mCsv.progress();
                loadData();
            }
        });
    }

    /**
     * On an error or a code other than 1, the failure view shows only when the list is empty. With
     * code 1, an empty body shows the empty view if nothing is loaded, or a no-more-data tip
     * otherwise. A non-empty body shows the content and advances page. For example, once pages 1
     * and 2 have loaded, page is 3, and an empty reply leaves it at 3.
     */
    public void loadData() {
        String jsonString = JsonStr.on().add("page", String.valueOf(page))
                .add("pagesize", "20").str();
        Oola.with(this).post(M.myOrderList,
                jsonString, new OolaResultListner() {

                    @Override
                    public void onError(Exception e) {
                        swip.setRefreshing(false);
                        // When rows are already on screen, they stay, and a tip reports the error
                        // instead of the failure view.
                        if (adapter.getItemCount() == 0) {
                            mCsv.fail();
                        } else {
                            Tips.with(mCsv).text(getString(R.string.empty_error)).show();
                        }
                    }

                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        swip.setRefreshing(false);
                        if (code == 1) {
                            JsonArray body = result.getAsJsonArray("body");
                            // fillData runs before the size check, so adapter.getItemCount below
                            // already counts this page.
                            fillData(body);
                            if (body.size() == 0) {
                                if (adapter.getItemCount() == 0) {
                                    mCsv.empty(R.string.order_empty);
                                } else {
                                    Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                                }
                            } else {
                                mCsv.success();
                                page++;
                            }
                        } else {
                            if (adapter.getItemCount() == 0) {
                                mCsv.fail();
                            }
                        }
                    }
                });
    }

    /**
     * Entries that are not JSON objects are skipped one by one, so one bad entry does not drop the
     * rest of the page. The adapter is notified once, after all rows are added.
     */
    private void fillData(JsonArray body) {
        for (int i = 0; i < body.size(); i++) {
            try {
                JsonObject item = body.get(i).getAsJsonObject();
                adapter.list.add(item);
            } catch (Exception ex) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the positive button posts; each button dismisses the dialog itself.
     */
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

    /**
     * Code 1 reloads the whole list so the order shows its new status; any other code is shown in
     * a tip and the list stays as it was.
     */
    private void confirmReceiptAction(String orderno, String pid) {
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
                            updateAction();
                        } else {
                            Tips.with(mCsv).text("失败:" + code).show();
                        }
                    }
                });
    }

    /**
     * Resetting the page and clearing must come before loadData, or the reloaded first page would
     * be appended after stale rows. The cleared list is redrawn at once, so a failed reload shows
     * no stale rows.
     */
    private void updateAction() {
        page = 1;
        adapter.list.clear();
        adapter.notifyDataSetChanged();
        loadData();
    }
}
