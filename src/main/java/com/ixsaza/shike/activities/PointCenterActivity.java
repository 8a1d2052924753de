/*
 * Shows a points total, a title and a paged list of point records loaded from the server. loadData
 * posts the current page, writes the num and tit fields to text views, appends list items to the
 * adapter, and advances page only when a page returned items. Pull-to-refresh and the status
 * view's fail click both call loadData, so each load continues from page instead of restarting.
 * The empty or fail state is shown mainly when the adapter holds no records; otherwise a tip is
 * shown.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecordAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

/**
 * 积分中心
 */
public class PointCenterActivity extends BaseActivity {

    private RecyclerView mRvPoint;

    private RecordAdapter adapter;

    private ContentStatusView mCsv;


    SwipyRefreshLayout swip;
    /**
     * Next page to request, starting at 1. It is incremented only after a non-empty page, so an
     * empty or failed response repeats the same page on the next load.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_point_center;
    }

    @Override
    protected void findViews() {
        mRvPoint = (RecyclerView) findViewById(R.id.rv_point);

        // Opens the free-task page in WebViewActivity, passing url, title and back as one JSON
        // string.
        findViewById(R.id.new_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.open(PointCenterActivity.this.context,
                        JsonStr.on()
                                .add("url", Oola.with(PointCenterActivity.this.context).genUrl(M.htPubFree))
                                .add("title", getString(R.string.publish_free_task))
                                .add("back", true)
                                .str()

                );
            }
        });

        mCsv = (ContentStatusView) findViewById(R.id.csv);

        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
        // Any swipe direction runs the same loadData, which appends the next page without clearing
        // records already shown.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });
    }

    @Override
    protected void init() {
        setTitle(R.string.point_center_title);

        mRvPoint.setHasFixedSize(true);
        mRvPoint.setLayoutManager(new LinearLayoutManager(this));

        adapter =
                new RecordAdapter(context, R.layout.item_raffle_times_record);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
            }
        });
        mRvPoint.setAdapter(adapter);

        loadData();
    }

    public void loadData() {
        swip.setRefreshing(true);

        Oola.with(this).post(M.score, JsonStr.on().add("p", "" + page).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {

                swip.setRefreshing(false);

                if (code == 1) {

                    JsonObject body = result.get("body").getAsJsonObject();

                    // fillText swallows any exception, so a body without num or tit leaves the old
                    // text in place.
                    fillText(body, R.id.num, "num");
                    fillText(body, R.id.tit, "tit");


                    if (body.has("list")) {

                        JsonArray list = body.get("list").getAsJsonArray();

                        fillData(list);

                        // For example, if page 3 returns an empty list while ten records are
                        // shown, a no-more-data tip appears and page stays 3; with no records
                        // shown, the empty state appears instead.
                        if (list.size() == 0) { // 没有更多数据
                            if (adapter.getItemCount() == 0) {
                                mCsv.empty(R.string.point_empty);
                            } else {
                                Tips.with(swip)
                                        .text(getString(com.ixsaza.chat.R.string.no_more_data))
                                        .show();
                            }

                        } else {
                            mCsv.success();
                            page++;
                        }
                    } else {
                        // A body without list shows the empty state even if records are already
                        // displayed, along with the no-more-data tip.
                        mCsv.empty(R.string.point_empty);

                        Tips.with(swip)
                                .text(getString(com.ixsaza.chat.R.string.no_more_data))
                                .show();
                    }

                } else {
                    if (adapter.getItemCount() == 0) {
                        mCsv.fail();
                    }
                }
            }

            @Override
            public void onError(@Nullable Exception ex) {

                swip.setRefreshing(false);

                // A network error shows the fail state only when nothing is shown yet; otherwise
                // the records stay and a tip appears.
                if (adapter.getItemCount() == 0) {
                    mCsv.fail();
                } else {
                    Tips.with(mTvTitle).text(getString(R.string.empty_error)).show();
                }
            }
        });
    }

    /**
     * Appends to the adapter's public list and refreshes all of it, so each page follows the
     * previous ones.
     */
    private void fillData(JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            adapter.list.add(array.get(i).getAsJsonObject());
        }
        adapter.notifyDataSetChanged();
    }

    private void fillText(JsonObject result, int id, String key) {
        try {
            TextView text = ((TextView) findViewById(id));
            text.setText(result.get(key).getAsString());
        } catch (Exception e) {
        }
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows progress in the status view before reloading; loadData also turns the
                // refresh spinner on.
                mCsv.progress();
                loadData();
            }
        });
    }


}
