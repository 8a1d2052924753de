/*
 * Shows a paged list of records fetched from the server, appending each page's items to a
 * RecyclerView row with text, date and signed count. Pull-to-refresh and the retry button both
 * call loadData. loadData sends the current page number and advances it only when that page
 * returns items, so each call fetches the next page and adds it to what is shown. Every successful
 * body is also posted as a LotEvent. getM and getEmptyString supply the endpoint and the
 * empty-state text.
 */
package com.ixsaza.shike.fragments;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.LotEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordFragment extends BaseFragment {

    private RecyclerView mRvRecord;
    private RecyclerAdapter<JsonObject> adapter;
    private ContentStatusView mCsv;
    SwipyRefreshLayout swip;


    @Override
    protected void findViews(View root) {
        mRvRecord = (RecyclerView) root.findViewById(R.id.recyclerView);
        mCsv = (ContentStatusView) root.findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) root.findViewById(R.id.swipy);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view_layout;
    }

    public M getM() {
        return M.lot;
    }

    public int getEmptyString() {
        return R.string.lot_record_emtpy;
    }

    /**
     * Formats month/day and 24-hour time using the default locale and time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

    @Override
    protected void init() {
        mRvRecord.setHasFixedSize(true);
        mRvRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerAdapter<JsonObject>(getActivity(), new int[]{R.layout.item_raffle_times_record}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                // Record dates arrive in seconds and are scaled to milliseconds before formatting.
                String date = sdf.format(new Date(json.get("date").getAsLong() * 1000L));
                holder.text(com.ixsaza.chat.R.id.title, json.get("txt").getAsString());
                holder.text(R.id.date, date);
                int n = json.get("n").getAsInt();
                // Positive counts get a leading plus, while negatives already carry a minus and
                // zero shows as 0; e.g. 3 gives "+3" and -2 gives "-2".
                holder.text(R.id.count, (n>0?"+":"") + n);
            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                JsonObject json = adapter.list.get(position);
                // Only records with a url open a page: the value is prefixed with "&", passed to
                // genUrl, and the result is handed to WebViewActivity.open as a JSON string
                // together with back set to true.
                if (json.has("url")) {
                    WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString())).add("back", true).str());
                }
            }
        });
        mRvRecord.setAdapter(adapter);
        loadData();
    }

    /**
     * Next page to request, starting at 1; nothing here lowers or resets it, so a refresh never
     * asks for an earlier page again.
     */
    int page = 1;

    public void loadData() {
        // When rows are already shown, the status view switches to content before the request goes
        // out.
        if (adapter.getItemCount() != 0) {
            mCsv.success();
        }
        Oola.with(this).post(getM(), JsonStr.on().add("p", page + "").str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // The spinner is stopped first so that every outcome, including failure codes,
                // ends the refresh.
                swip.setRefreshing(false);
                if (code == 1) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    // Posted for every successful body, whether or not it holds a list.
                    EventBus.getDefault().post(new LotEvent(body));
                    if (body.has("list")) {
                        final JsonArray list = body.get("list").getAsJsonArray();

                        // Items are appended to the existing rows, so rows from pages already
                        // loaded remain.
                        fillData(list);
                        // An empty page shows the empty state only when no rows exist at all;
                        // otherwise a no-more-data tip appears and the page number is kept.
                        if (list.size() == 0) {//没有数据
                            if (adapter.getItemCount() == 0) {
                                mCsv.empty(getEmptyString());
                            } else {
                                Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                            }
                        } else {//刷新成功
                            mCsv.success();
                            // The page number moves on only after a page with items; e.g. after
                            // pages 1 and 2 return items, the next call asks for p = 3.
                            page++;
                        }
                    } else {
                        // A body without a list key shows the empty state and a no-more-data tip.
                        mCsv.empty(getEmptyString());
                        Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                    }
                } else {
                    // A failure code shows the fail state only when nothing is shown, so rows
                    // already loaded stay on screen.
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
                    Tips.with(mCsv).text(getString(R.string.empty_error)).show();
                }
            }
        });
    }

    /**
     * Adds every array element, each read as a JSON object, then redraws once after the whole page
     * is in.
     */
    private void fillData(JsonArray body) {
        for (int i = 0; i < body.size(); i++) {
            adapter.list.add(body.get(i).getAsJsonObject());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });
    }
}
