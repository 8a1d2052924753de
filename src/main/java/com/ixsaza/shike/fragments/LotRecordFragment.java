/*
 * Shows a paged list of prize records fetched from the server and reports the load state through a
 * status view. init builds the adapter and starts the first load, while a swipe in either
 * direction and a click on the fail view both call loadData again. loadData posts the current page
 * number, broadcasts the response body on EventBus, appends any returned items, and advances the
 * page only when the list is non-empty, so an empty or failed reply leads to the same page being
 * requested next time. The page counter and the adapter's list are shared across calls, and the
 * shown code only adds to the list.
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

public class LotRecordFragment extends BaseFragment {

    private RecyclerView mRvRecord;
    private ContentStatusView mCsv;
    private RecyclerAdapter<JsonObject> adapter;
    SwipyRefreshLayout swip;
    /**
     * Formats times as month/day hour:minute in the device's default locale and time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
/**
 * Holds the next page to request, starting at 1.
 */
int page= 1 ;
    @Override
    protected void findViews(View root) {

        mRvRecord = (RecyclerView) root.findViewById(R.id.recyclerView);
        mCsv = (ContentStatusView) root.findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) root.findViewById(R.id.swipy);
        swip.setEnabled(true);
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The swipe direction is ignored and nothing is cleared, so a pull from the top
                // appends the next page rather than reloading the first one.
                loadData();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view_layout;
    }

    /**
     * loadData reads its endpoint and its empty-state text through these two methods.
     */
    public M getM() {
        return M.lotOk;
    }

    public int getEmptyString() {
        return R.string.lotok_record_emtpy;
    }

    @Override
    protected void init() {
        mRvRecord.setHasFixedSize(true);
        mRvRecord.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerAdapter<JsonObject>(getActivity(), new int[]{R.layout.item_lot_ok_record}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                // "t" is a timestamp in seconds
                String date = sdf.format(new Date(json.get("t").getAsLong() * 1000));

                // The title joins "gc" with the prize tier from "r" in parentheses, so r=2 shows
                // the second-prize label.
                holder.text(com.ixsaza.chat.R.id.title,json.get("gc").getAsString()+"("+getLot(json.get("r").getAsInt())+")");
                holder.text(R.id.date, date);

                holder.text(R.id.sta ,getSta(json.get("sta").getAsInt()));

            }

            // Ranks 1 and 2 get their own labels, and 3 or any other value, including 0, falls
            // through to the third-prize label.
            private String getLot(int rank) {
                String s;
                    switch (rank){
                        case 1:
                            s ="一等奖";
                            break;
                        case 2:
                            s  = "二等奖";
                            break;
                        case 3:
                        default:
                            s = "三等奖";
                            break;
                }
                return s;
            }

            // A status of 0 shows as processing and 1 as credited, while 2 or any other value
            // shows as voided.
            private String getSta(int sta) {
                String s;
                switch (sta){
                    case 0:
                        s="处理中";
                        break;
                    case 1:
                        s="已到账";
                        break;
                    case 2:
                    default:
                        s="已作废";
                        break;
                }
                return s;
            }



        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                JsonObject json = adapter.list.get(position);
                // Only records that carry a "url" open a page: the url is prefixed with "&",
                // passed through genUrl, and opened with "back" set to true.
                if(json.has("url")) {
                    WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString())).add("back", true).str());
                }
            }
        });
        mRvRecord.setAdapter(adapter);
        loadData();
    }

    public void loadData() {
        // If items are already shown, the status view is set to success before the request so the
        // list stays visible while the next page loads.
        if (adapter.getItemCount() != 0)
            mCsv.success();
        Oola.with(this).post(getM(), JsonStr.on().
                add("p",""+page)
                .str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // Stops the spinner for every result code.
                swip.setRefreshing(false);
                if (code == 1) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    // Each body with code 1 is broadcast before its list is checked, even a body
                    // that has no "list".
                    EventBus.getDefault().post(new LotEvent(body));
                    if (body.has("list")) {
                        JsonArray list = body.get("list").getAsJsonArray();
                        fillData(list);
                        // An empty page shows the empty state only when nothing is listed yet, and
                        // otherwise shows a "no more data" tip; page does not advance in either
                        // case.
                        if(list.size()==0) {
                            if (adapter.getItemCount() == 0)
                                mCsv.empty(getEmptyString());
                            else
                                Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                        } else
                        {
                            mCsv.success();
                            page++;
                        }

                    } else {
                        // A body without "list" is read as an empty page.
                        if (adapter.getItemCount() == 0)
                            mCsv.empty(getEmptyString());
                        else
                            Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                    }
                }
                else
                {
                    // With items already shown, a code other than 1 changes nothing on screen and
                    // shows no tip.
                    if (adapter.getItemCount() == 0)
                        mCsv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                swip.setRefreshing(false);
                // A network error replaces an empty list with the fail view, but keeps a populated
                // list and only shows a tip.
                if (adapter.getItemCount() == 0)
                    mCsv.fail();
                else
                    Tips.with(mCsv).text(getString(R.string.empty_error)).show();
            }
        });
    }

    private void fillData(JsonArray body) {
        // Appends the items in server order after the existing ones, then refreshes the whole
        // adapter, even when the array is empty.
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
                // The fail view shows progress first, then reloads the same page, because a
                // failure never advances it.
                mCsv.progress();
                loadData();
            }
        });

    }
}
