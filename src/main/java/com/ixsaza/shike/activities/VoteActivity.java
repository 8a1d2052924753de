/*
 * Shows a paged list of vote messages fetched from the server with M.voteMes, with pull-to-refresh
 * at the top and pull-to-load-more at the bottom. loadData posts the current page number. A
 * successful reply replaces the list on page 1 or appends to it otherwise, and advances page only
 * when the reply is non-empty. Tapping a row or its icon opens WebViewActivity on a URL built by
 * Oola.genUrl from "&" plus the item's url or murl field. Between onStart and onStop the activity
 * listens on EventBus with sticky delivery, and it finishes on any DoLotEvent.
 */
package com.ixsaza.shike.activities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.BadgeView;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.util.DateUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;

/**
 * 消息页面
 */
public class VoteActivity extends BaseActivity {


    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private RecyclerView mRvMsg;
    private ContentStatusView mCsv;
    DisplayImageOptions mAvatarOptions;
    /**
     * Next page to request. It starts at 1, a top pull resets it to 1, and it is incremented only
     * after a non-empty successful reply. After pages 1 and 2 load, it is 3; if page 3 comes back
     * empty it stays 3, so the next bottom pull asks for page 3 again.
     */
    int page = 1;
    RecyclerAdapter<JsonObject> adapter;
    SwipyRefreshLayout swip;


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
                // Only a top pull resets the page; a bottom pull keeps the current value, so
                // loadData fetches the next page and appends it.
                if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
                    page = 1;
                }
                loadData();

            }
        });
        // BOTH enables the bottom pull as well, which is what drives loading more pages.
        swip.setDirection(SwipyRefreshLayoutDirection.BOTH);

    }


    @Override
    public void onStart() {
        super.onStart();
        // With sticky registration, a DoLotEvent posted before this screen started is delivered at
        // once, so the activity can finish right after starting.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus calls this by its method name and parameter type, and any DoLotEvent closes the
     * screen.
     */
    public void onEvent(DoLotEvent lotEvent) {
        finish();
    }

    @Override
    protected void init() {
        setTitle(R.string.vote_title);
        // The default avatar is shown while loading, on an empty URI and on failure, and images
        // are drawn with rounded corners of dp32.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(context.getResources()
                                .getDimensionPixelSize(R.dimen.dp32))).build();
        adapter = new RecyclerAdapter<JsonObject>(context, R.layout.chat_info_item) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                // Each item must carry icon, tit, con, time and murl, because Gson's get returns
                // null for a missing key and the getAs calls would then throw.
                ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), holder.image(R.id.icon), mAvatarOptions);
                holder.text(R.id.title, json.get("tit").getAsString());
                holder.text(R.id.last_message, json.get("con").getAsString());
                // The server time is in seconds and is multiplied by 1000 to get the milliseconds
                // DateUtil expects.
                holder.text(R.id.time, DateUtil.getWxFormatTime(json.get("time").getAsLong() * 1000));
                ((BadgeView) holder.get(R.id.badge)).setBadgeCount(0);
                // murl is kept in the icon's tag so the single shared iconClick listener can read
                // it back for whichever row was tapped.
                holder.image(R.id.icon).setTag(json.get("murl").getAsString());
                holder.image(R.id.icon).setOnClickListener(iconClick);
            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes adapter.list directly, which holds because fillData appends
                // items in display order.
                JsonObject json = adapter.list.get(position);
                // The title is optional and becomes an empty string when the item has no title
                // key.
                WebViewActivity.open(context, JsonStr.on()
                                .add("url", Oola.with(context).genUrl("&" + json.get("url").getAsString()))
                                .add("title", json.has("title") ? json.get("title").getAsString() : "")
                                .add("back", true)
                                .str()
                );
            }
        });

        mRvMsg.setHasFixedSize(true);
        mRvMsg.setLayoutManager(new LinearLayoutManager(this));
        mRvMsg.setAdapter(adapter);
        // The first load runs only once the adapter is attached, so fillData's notify reaches the
        // RecyclerView.
        loadData();
    }

    View.OnClickListener iconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = v.getTag().toString();
            WebViewActivity.open(context, JsonStr.on()
                .add("url", Oola.with(context).genUrl("&" + url))
                .add("title", "")
                .add("back", true)
                .str());

        }
    };

    /**
     * Appends every element of the reply that is a JSON object; any element whose conversion
     * throws is skipped. It notifies once after the loop.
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

    public void loadData() {
        // loadData needs swip, which is set in findViews; both callbacks below turn the spinner
        // off again.
        swip.setRefreshing(true);
        Oola.with(this).post(M.voteMes, JsonStr.on()
                .add("p", "" + page).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                if (code == 1) {
                    // The list is cleared here, when the reply arrives, rather than at the pull,
                    // so old rows stay visible until new ones replace them.
                    if (page == 1) {
                        adapter.list.clear();
                    }
                    JsonArray body = result.get("body").getAsJsonArray();
                    fillData(body);
                    // Each successful load posts a sticky zero message count.
                    EventBus.getDefault().postSticky(new MessageCountTipsEvent(0));
                    // An empty page shows the empty state if nothing is loaded at all, and
                    // otherwise a "no more data" tip; page is not advanced either way.
                    if (body.size() == 0) {
                        if (adapter.getItemCount() == 0) {
                            mCsv.empty(R.string.vote_empty);
                        } else {
                            Tips.with(mCsv).text(getString(R.string.no_more_data)).show();
                        }
                    } else {
                        mCsv.success();
                        page++;
                    }
                } else {
                    // On a non-success code the fail state appears only when the list is empty;
                    // existing rows stay without any tip.
                    if (adapter.getItemCount() == 0) {
                        mCsv.fail();
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                swip.setRefreshing(false);
                if (adapter.getItemCount() == 0) {
                    mCsv.fail();
                } else {
                    Tips.with(mCsv).text(getString(R.string.empty_error)).show();
                }
            }
        });
    }

    @Override
    protected void setListeners() {

        // Retry shows progress and reloads the page currently stored in page.
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });
    }
}
