/*
 * Shows a paged list of messages fetched from the M.mes endpoint and sends each tap to a screen
 * chosen by the item's "j" code. loadData posts the current page, and fillData appends the
 * returned objects to the adapter. The shared page counter goes up only after a non-empty page,
 * and a pull from the top resets it to 1. The ContentStatusView switches between progress, empty,
 * fail and success, depending on whether any items are already shown. EventBus is registered from
 * onStart to onStop, so a DoLotEvent closes the screen.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.models.CashRecordBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgActivity extends BaseActivity {
    private RecyclerView mRvMsg;
    private ContentStatusView mCsv;

    /**
     * Set to both directions in findViews: a top pull reloads from the first page and a bottom
     * pull asks for the next one.
     */
    SwipyRefreshLayout swip;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    RecyclerAdapter<JsonObject> adapter;
    /**
     * One-based number of the page the next request will ask for.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg;
    }

    @Override
    protected void findViews() {
        mRvMsg = (RecyclerView) findViewById(R.id.rv_msg);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A bottom pull keeps page as it is, and the last non-empty response already
                // advanced it, so the next page is fetched.
                if (direction.equals(SwipyRefreshLayoutDirection.TOP))
                    page = 1;
                loadData();
            }
        });
        swip.setDirection(SwipyRefreshLayoutDirection.BOTH);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers any sticky DoLotEvent the bus still holds, so this screen
        // can close right after starting.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(DoLotEvent lotEvent) {
        finish();
    }

    @Override
    protected void init() {
        setTitle(R.string.msg_title);

        adapter = new RecyclerAdapter<JsonObject>(context,R.layout.item_msg) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                holder.text(R.id.tv_title, json.get("t").getAsString());
                // "time" is in seconds and Date wants milliseconds, e.g. 1500000000 becomes
                // 1500000000000.
                String time = sdf.format(new Date(json.get("time").getAsLong() * 1000l));
                holder.text(R.id.tv_time, time);
                // The background color comes from the content text, so identical content always
                // gets the same color.
                holder.get(R.id.v_background).setBackgroundColor(genColor(json.get("con").getAsString()));
                // A "j" of 0 means the item has no target, so the arrow is hidden.
                holder.get(R.id.v_go).setVisibility(json.get("j").getAsInt() == 0 ? View.GONE : View.VISIBLE);
            }
        };

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes adapter.list directly, in the same order used for binding.
                JsonObject json = adapter.list.get(position);
                // Codes with no case here, including 0, do nothing on tap.
                switch (json.get("j").getAsInt()) {
                    case 1://详情
                        startActivity(new Intent(MsgActivity.this, MsgDetailActivity.class).putExtra(MsgDetailActivity.class.getName(), json.toString()));
                        break;
                    // Posted as sticky, so subscribers that register later still receive it.
                    case 2://抽奖
                        //通知事件，并关闭
                        EventBus.getDefault().postSticky(new DoLotEvent());
                        finish();
                        break;
                    case 3://收益明细
                        startActivity(new Intent(context,IncomeDetailActivity.class).putExtra("type",1));
                        break;
                    case 4://提现记录
                        // A missing key or a "dt" that is not an object throws, and the tap then
                        // falls back to the full cash record list.
                        try {
                            JsonObject record = json.get("dt").getAsJsonObject();
                            // This local formatter shadows the list-wide one and shows only the
                            // date.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                            String time = sdf.format(new Date(record.get("time").getAsLong() * 1000l));
                            int type = record.get("type").getAsInt();
                            String m = record.get("m").getAsString();
                            int sta = record.get("sta").getAsInt();
                            String ai = record.get("ai").getAsString();
                            // A type of 1 uses the alipay label and any other type uses
                            // weixin_red; the amount gets the yuan suffix.
                            CashRecordBean bean = new CashRecordBean(0, time,
                                    type == 1 ? getString(R.string.alipay) : getString(R.string.weixin_red), m + "元", CashRecordActivity.getState(sta), ai);
                            // The bean is passed to the next screen as Gson JSON text, under its
                            // class name as the extra key.
                            String dt = new Gson().toJson(bean,CashRecordBean.class);
                            startActivity(new Intent(context, CashDetailActivity.class).putExtra(CashRecordBean.class.getName(),dt));
                        }catch (Exception e){
                            startActivity(new Intent(context,CashRecordActivity.class));
                        }
                        break;
                    case 5://我的任务
                        startActivity(new Intent(context,MyTaskActivity.class));
                        break;
                    case 6://收益明细
                        startActivity(new Intent(context,IncomeDetailActivity.class).putExtra("type",2));
                        break;
                    case 7://网页
                        // The item's "url" is appended after an "&" and passed to genUrl to build
                        // the page address.
                        WebViewActivity.open(context,
                                JsonStr.on().add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                .add("title",getString(R.string.income_task))
                                        .add("back",true).str()
                        );
                        break;
                    case 8://网页
                        WebViewActivity.open(context,
                                JsonStr.on().add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                        .add("title",getString(R.string.income_task))
                                        .add("back",true).str());
                        break;
                    case 9://抽奖次数记录
                        startActivity(new Intent(context,RaffleTimesRecordActivity.class).putExtra("type",2));
                        break;
                    case 10://任务详情
                        WebViewActivity.open(context,
                                JsonStr.on().add("url",Oola.with(context).genUrl("&"+json.get("url").getAsString()))
                                .add("title",getString(R.string.task_detail))
                                        .add("back",true).str());
                        break;
                    case 11://邀请收益明細
                        startActivity(new Intent(context,InviteIncomeDetailActivity.class)
                            .putExtra("Name",json.get("t").getAsString())
                            .putExtra("ID",json.get("id").getAsString())
                        );
                        break;
                    case 12://积分中心
                        startActivity(new Intent(context, PointCenterActivity.class));
                        break;
                    case 13://抽奖次数记录
                        startActivity(new Intent(context, RaffleTimesRecordActivity.class));
                        break;
                    case 14://推荐购买
                        WebViewActivity.open(context,
                                JsonStr.on().add("url", Oola.with(context).genUrl(M.shopIvite))
                                .add("title",getString(R.string.income_buy_invite))
                                .add("back",true).str()
                        );
                        break;
                    case 15://网络地址
                        WebViewActivity.open(context,
                                JsonStr.on().add("url",Oola.with(context).genUrl("&"+json.get("url").getAsString()))
                                .add("title", json.has("title") ? json.get("title").getAsString() : "")
                                .add("back",true).str()
                        );
                        break;
                    case 16://根据class打开界面
                        try {
                            String cls = json.get("class").getAsString();
                            // These two class names are mapped to RelationActivity with a type
                            // extra instead of being loaded by name.
                            if ("com.ixsaza.shike.activities.FansActivity".equals(cls)) {
                                startActivity(new Intent(context, RelationActivity.class).putExtra(RelationActivity.EXTRA_TYPE, RelationActivity.TYPE_FANS));
                            } else if("com.ixsaza.shike.activities.RelationActivity".equals(cls)){
                                startActivity(new Intent(context, RelationActivity.class).putExtra(RelationActivity.EXTRA_TYPE, RelationActivity.TYPE_ATTENTION));
                            }else {
                                // Any other name is loaded by reflection; an unknown class or a
                                // failed start is only printed, so the tap does nothing.
                                startActivity(new Intent(context, Class.forName(json.get("class").getAsString())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        mRvMsg.setHasFixedSize(true);
        mRvMsg.setLayoutManager(new LinearLayoutManager(this));
        mRvMsg.setAdapter(adapter);


        // The first page loads once the adapter and layout manager are attached.
        loadData();
    }

    private int genColor(String con) {
        // OR-ing with 0xFF000000 makes the alpha fully opaque, e.g. a hash of 0x00123456 gives
        // 0xFF123456.
        return Math.abs(con.hashCode()) | 0xFF000000;
    }

    private void fillData(JsonArray body) {
        // Elements that are not objects are skipped, and the adapter is notified once after the
        // loop.
        for (int i = 0; i < body.size(); i++) {
            try {
                JsonObject item = body.get(i).getAsJsonObject();
                adapter.list.add(item);
            } catch (Exception e) {
                // skip items that are not objects
            }
        }
        adapter.notifyDataSetChanged();
    }


    public void loadData() {
        // The spinner shows for every load, including the first one from init and a retry from the
        // fail view.
        swip.setRefreshing(true);
        Oola.with(this).post(M.mes, JsonStr.on().add("p", page + "").str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                // A code of 1 counts as success; "body" is then read as an array.
                if (code == 1) {
                    JsonArray body = result.get("body").getAsJsonArray();
                    // Only a first-page load replaces the list; later pages are appended.
                    if (page == 1) {
                        adapter.list.clear();
                    }
                    fillData(body);
                    // A sticky MessageCountTipsEvent with 0 goes out after every successful
                    // response, even an empty one.
                    EventBus.getDefault().postSticky(new MessageCountTipsEvent(0));
                    // On an empty page, page is not incremented, so the next bottom pull asks for
                    // the same page again.
                    if (body.size() == 0) {
                        if (adapter.getItemCount() == 0)
                            mCsv.empty(R.string.msg_empty);
                        else
                            Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                    } else {
                        mCsv.success();
                        page++;
                    }
                } else {
                    // With items already shown, a non-success code leaves them in place and shows
                    // no message.
                    if (adapter.getItemCount() == 0)
                        mCsv.fail();
                }
            }

            @Override
            public void onError(Exception e) {
                swip.setRefreshing(false);
                // Existing items stay visible and only a tip reports the error.
                if (adapter.getItemCount() == 0)
                    mCsv.fail();
                else Tips.with(mCsv).text(getString(R.string.empty_error)).show();
            }
        });
    }


    @Override
    protected void setListeners() {
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry asks for the same page that last failed.
                mCsv.progress();
                loadData();
            }
        });
    }

}
