/*
 * Lists income records for invited friends, one page per request. The list covers either
 * successful invites or friends whose tasks are still in progress, chosen by the numeric string
 * passed as the first factory argument. init parses that type, sets up the RecyclerView adapter
 * and fetches the first page. setListeners wires swipe refresh and the failure view to the same
 * loadData and uses the adapter that init creates. Each successful non-empty response appends rows
 * and advances page, and the ContentStatusView shows the empty, fail or success state according to
 * whether any rows are already loaded. Tapping a row opens the detail screen for that friend.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.InviteIncomeDetailActivity;
import com.ixsaza.shike.adapters.IncomeDetailAdapter;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.IncomeBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Use the {@link InviteIncomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InviteIncomeFragment extends BaseFragment {
    /**
     * Bundle keys for the two factory arguments. Only the first is parsed.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String EXTRA_TYPE = "Type";
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_PROGRESS = 2;

    private String mParam1;
    private String mParam2;

    /**
     * TYPE_SUCCESS or TYPE_PROGRESS, taken from mParam1 in init.
     */
    private int mType;
    private ContentStatusView csv;
    private RecyclerView rv_content;
    private IncomeDetailAdapter mAdapter;
    private SwipyRefreshLayout swip;
    /**
     * Day-only format used for each record's time column.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InviteIncomeFragment.
     */
    public static InviteIncomeFragment newInstance(String param1, String param2) {
        InviteIncomeFragment fragment = new InviteIncomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public InviteIncomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_invite_income;
    }

    @Override
    protected void findViews(View root) {
        rv_content = (RecyclerView)root.findViewById(R.id.rv_content);
        csv = (ContentStatusView)root.findViewById(R.id.csv);
        swip = (SwipyRefreshLayout)root.findViewById(R.id.swipy);
    }

    @Override
    protected void init() {
        // parseInt throws when param1 is null or not numeric, so newInstance needs "1" or "2". Any
        // value other than 1 is requested as type 2.
        mType = Integer.parseInt(mParam1);

        swip.setEnabled(true);
        rv_content.setHasFixedSize(true);
        rv_content.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new IncomeDetailAdapter(getActivity(),-1);
        rv_content.setAdapter(mAdapter);

        loadData();
    }

    @Override
    protected void setListeners() {

        // The list is never cleared, so a pull in either direction appends the next page instead
        // of reloading the first.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                loadData();
            }
        });

        csv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loading state while the retried request runs.
                csv.progress();
                loadData();
            }
        });

        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index mAdapter.list directly, so they must match the order in which
                // loadData appended rows.
                IncomeBean bean = mAdapter.list.get(position);
                getActivity().startActivity(new Intent(getActivity(),InviteIncomeDetailActivity.class).putExtra("Name",bean.getName()).putExtra("ID",bean.getId()));
            }
        });
    }

    /**
     * Next page to request, starting at 1. It advances only after a response that returned rows.
     */
    int page = 1;
    private void loadData() {
        // Every call sends the current page, whether it comes from the first load, a swipe or a
        // retry.
        swip.setRefreshing(true);
        Oola.with(this)
                .post(M.mInvite, JsonStr.on()
                        .add("p",""+page)
                        .add("tp", mType==TYPE_SUCCESS?1:2)
                        .str(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        swip.setRefreshing(false);
                        // A code of 1 means success. Any other code leaves the list as is and
                        // shows the failure view only if nothing was loaded.
                        if(code==1){
                            JsonArray body = result.getAsJsonObject("body").getAsJsonArray("list");
                            for(int i=0;i<body.size();i++){
                                JsonObject item = body.get(i).getAsJsonObject();
                                // "t" is in seconds, so it is scaled to milliseconds for Date.
                                String time = mTimeFormat.format(new Date(item.get("t").getAsLong()*1000));
                                String name = item.get("nick").getAsString();
                                // Amount shown as the server string followed by the currency unit
                                // resource.
                                String money = item.get("m").getAsString()+getString(R.string.yuan);
                                String id = item.get("id").getAsString();
                                mAdapter.list.add(new IncomeBean(time,name,money,id));
                            }
                            mAdapter.notifyDataSetChanged();

                            // An empty page shows the empty-state text when no rows exist at all.
                            // Otherwise it shows a no-more-data tip and page stays unchanged.
                            if(body.size()==0){
                                if(mAdapter.getItemCount()==0){
                                    csv.empty(mType==TYPE_SUCCESS?"暂时没有成功邀请的好友":"暂时没有未完成任务的好友");
                                }else{
                                    Tips.with(csv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                                }
                            }else{
                                csv.success();
                                page+=1;
                            }


                        }else{
                            if(mAdapter.getItemCount()==0){
                                csv.fail();
                            }
                        }
                    }
                    @Override
                    public void onError(@Nullable Exception e) {
                        swip.setRefreshing(false);
                        // Network errors replace the list with the failure view only when it is
                        // empty. Otherwise rows stay and a tip is shown.
                        if(mAdapter.getItemCount()==0){
                            csv.fail();
                        }else{
                            Tips.with(csv).text(getString(R.string.empty_error)).show();
                        }

                    }
        });
    }

}
