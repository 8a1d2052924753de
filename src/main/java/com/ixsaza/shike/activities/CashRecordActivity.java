/*
 * Lists the user's withdrawal records page by page. loadData posts M.wdLog with the page number p;
 * each non-empty page is appended to adapter.list and advances page, so a pull in either direction
 * fetches the next page. An empty reply shows the empty state if nothing is listed yet, or a "no
 * more data" tip otherwise. Tapping a record passes it as Gson JSON to CashDetailActivity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.CashRecordAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.CashRecordBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CashRecordActivity extends BaseActivity {

    private ContentStatusView mCsv;
    private RecyclerView mRvRecord;
    CashRecordAdapter adapter;
    SwipyRefreshLayout swip;
    /**
     * Formats dates as year, month and day separated by Chinese characters.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Page to request next; it starts at 1 and advances only after a non-empty page, so a failed
     * or empty load retries the same page.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cash_record;
    }

    @Override
    protected void findViews() {
        mRvRecord = (RecyclerView) findViewById(R.id.rv_record);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
        // Either swipe direction runs the same load of the next page.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });
    }

    @Override
    protected void init() {
        setTitle(R.string.cash_record_title);
        mRvRecord.setHasFixedSize(true);
        mRvRecord.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CashRecordAdapter(context);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes adapter.list directly, and the bean is keyed by its class
                // name for the detail screen.
                CashRecordBean record = adapter.list.get(position);
                startActivity(new Intent(CashRecordActivity.this,
                        CashDetailActivity.class)
                        .putExtra(CashRecordBean.class.getName(),
                                new Gson().toJson(record)));
            }
        });
        mRvRecord.setAdapter(adapter);
        loadData();
    }

    private void loadData() {
        swip.setRefreshing(true);
        // The page is sent as a string, so the first request carries p="1".
        Oola.with(this).post(M.wdLog,
                JsonStr.on().add("p", "" + page).str(),
                new OolaResultListner() {

                    @Override
                    public void onCompleted(JsonObject result, int status) {
                        swip.setRefreshing(false);
                        if (status == 1) {
                            JsonArray body = result.get("body").getAsJsonArray();
                            fillData(body);
                            adapter.notifyDataSetChanged();

                            // An empty page on an empty list shows the empty state; an empty page
                            // after earlier data only shows a tip.
                            if (body.size() == 0) {
                                if (adapter.getItemCount() == 0) {
                                    mCsv.empty(R.string.cash_record_emtpy);
                                } else {
                                    Tips.with(mRvRecord)
                                            .text(getString(com.ixsaza.chat.R.string.no_more_data))
                                            .show();
                                }
                            } else {
                                mCsv.success();
                                page++;
                            }

                        } else {
                            // A failed status with records already listed changes nothing on
                            // screen.
                            if (adapter.getItemCount() == 0) {
                                mCsv.fail();
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        swip.setRefreshing(false);
                        if (adapter.getItemCount() == 0) {
                            mCsv.fail();
                        } else {
                            Tips.with(mRvRecord)
                                    .text(getString(R.string.empty_error))
                                    .show();
                        }
                    }
                });
    }

    /**
     * A malformed item is skipped and the exception swallowed. The other items of the page are
     * listed, and page still advances.
     */
    private void fillData(JsonArray body) {
        for (int i = 0; i < body.size(); i++) {
            try {
                JsonObject item = body.get(i).getAsJsonObject();
                // time is in seconds and Date takes milliseconds, so 1500 becomes 1,500,000 before
                // formatting.
                String time = sdf.format(new Date(item.get("time").getAsLong() * 1000));
                int type = item.get("type").getAsInt();
                String m = item.get("m").getAsString();
                int sta = item.get("sta").getAsInt();
                int id = item.get("id").getAsInt();
                String ai;
                // Type 1 is shown as Alipay with formatAlipay; every other type is shown as a
                // WeChat red packet with formatWeixin. The amount gets a yuan suffix, so "10"
                // becomes "10元".
                if (type == 1) {
                    ai = Utils.formatAlipay(item.get("ai").getAsString());
                } else {
                    ai = Utils.formatWeixin(item.get("ai").getAsString());
                }
                adapter.list.add(new CashRecordBean(id, time,
                        type == 1 ? getString(R.string.alipay)
                                : getString(R.string.weixin_red),
                        m + "元", getState(sta), ai));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Maps 1 to "withdrawing" and 2 to "credited"; every other value, including 0, reads as
     * "withdrawal failed".
     */
    public static String getState(int sta) {
        String s;
        switch (sta) {
            case 1:
                s = "提现中";
                break;

            case 2:
                s = "已到帐";
                break;

            default:
                s = "提现失败";
                break;
        }

        return s;
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows progress in the status view, then retries the load, which requests the
                // page that failed because page did not advance.
                mCsv.progress();
                loadData();
            }
        });
    }
}
