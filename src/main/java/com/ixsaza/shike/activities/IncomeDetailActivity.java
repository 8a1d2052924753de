/*
 * Lists raffle or other income entries page by page for the type passed in EXTRA_TYPE. loadData
 * posts the current page number to M.mLot or M.mOther, turns each returned log into an IncomeBean
 * appended to the adapter's list, and advances page only after a non-empty reply. Pulling the
 * refresh layout in either direction and tapping the failure view both call loadData, so each
 * successful call adds the next page below the rows already shown. In the other-income list,
 * tapping an entry with an id fetches its detail and opens it in MsgDetailActivity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.IncomeDetailAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.IncomeBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomeDetailActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_LOT = 1;
    public static final int TYPE_OTHER = 2;
    private SwipyRefreshLayout swip;
    private RecyclerView mRvIncome;
    private ContentStatusView mCsv;

    private IncomeDetailAdapter adapter;
    int type;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Next page to request, starting at 1. It grows by one only when a reply brings at least one
     * entry, so after an empty or failed reply the same number is requested again.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_income_detail;
    }

    @Override
    protected void findViews() {
        mRvIncome = (RecyclerView) findViewById(R.id.rv_income);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });
    }

    @Override
    protected void init() {
        setTitle(R.string.income_detail_raffle);
        // A missing extra falls back to TYPE_LOT. The title is then set by type: any value other
        // than TYPE_LOT gets the other-income title, just as loadData sends any such value to
        // M.mOther.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_LOT);
        setTitle(type != TYPE_LOT ? R.string.income_other : R.string.income_detail_raffle);

        mRvIncome.setHasFixedSize(true);
        mRvIncome.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IncomeDetailAdapter(context, type);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IncomeBean bean = adapter.list.get(position);
                // Only other-income entries whose log carried an "id" can be opened; raffle
                // entries and entries without an id ignore taps.
                if (!TextUtils.isEmpty(bean.getId()) && type == TYPE_OTHER) {
                    showProgress();
                    Oola.with(context).post(M.mOtherDt, JsonStr.on().add("id", bean.getId()).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject json, int code) {
                            dismissProgress();
                            if (code == 1) {
                                // The detail body is passed as a JSON string under
                                // MsgDetailActivity's class name; a code other than 1 only
                                // dismisses the progress, with no message.
                                startActivity(new Intent(context, MsgDetailActivity.class)
                                        .putExtra(MsgDetailActivity.class.getName(), json.get("body").getAsJsonObject().toString()));
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            dismissProgress();
                            Tips.with(swip)
                                    .text(getString(R.string.net_error))
                                    .show();
                        }
                    });
                }
            }
        });
        mRvIncome.setAdapter(adapter);
        loadData();
    }

    public void loadData() {
        // The refresh spinner shows for the whole request; both callbacks turn it off before
        // anything else.
        swip.setRefreshing(true);
        Oola.with(this).post(type == TYPE_LOT ? M.mLot : M.mOther,
                JsonStr.on().add("p", page + "").str(),
                new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject json, int code) {
                        swip.setRefreshing(false);
                        if (code == 1) {
                            JsonArray logs = json.get("body").getAsJsonArray();
                            for (int i = 0; i < logs.size(); i++) {
                                JsonObject log = logs.get(i).getAsJsonObject();
                                // "t" is in seconds and Date takes milliseconds, hence the factor
                                // of 1000: t = 86400 becomes 86,400,000 ms, then formatted as
                                // yyyy-MM-dd.
                                String time = sdf.format(new Date(log.get("t").getAsLong() * 1000));
                                String desc = log.get("txt").getAsString();
                                // The amount gets the yuan string appended, so the bean holds
                                // display text rather than a number.
                                String money = log.get("m").getAsString() + getString(R.string.yuan);
                                // Entries with an "id" use the four-argument constructor; this id
                                // is what an item tap later sends to M.mOtherDt.
                                if (log.has("id")) {
                                    String id = log.get("id").getAsString();
                                    adapter.list.add(new IncomeBean(time, desc, money, id));
                                } else
                                    adapter.list.add(new IncomeBean(time, desc, money));
                            }
                            adapter.notifyDataSetChanged();

                            // An empty page means one of two things. With no rows at all it shows
                            // the empty status; otherwise the list already holds earlier pages and
                            // a no-more-data tip is shown.
                            if (logs.size() == 0) {
                                if (adapter.getItemCount() == 0) {
                                    mCsv.empty(type == TYPE_LOT ? "暂时没有抽奖收入" : "暂时没有其他收入");
                                } else
                                    Tips.with(swip)
                                            .text(getString(com.ixsaza.chat.R.string.no_more_data))
                                            .show();
                            } else {
                                mCsv.success();
                                ++page;
                            }
                        } else {
                            // Error codes and network failures switch to the failure status only
                            // when nothing has been loaded; otherwise the existing rows stay, and
                            // onError also shows a tip.
                            if (adapter.getItemCount() == 0)
                                mCsv.fail();
                        }

                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        swip.setRefreshing(false);
                        if (adapter.getItemCount() == 0)
                            mCsv.fail();
                        else
                            Tips.with(swip)
                                    .text(getString(R.string.empty_error))
                                    .show();
                    }
                });
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the status view back into its progress state before retrying the same page.
                mCsv.progress();
                loadData();
            }
        });
    }
}
