/*
 * Shows the chat list by merging two sources: a server call supplies the system-message and vote
 * summary rows, and the local chat table supplies the conversation rows. Gap separator rows sit
 * between the parts, and the result is one swipeable list. findViews wires pull-to-refresh and
 * opens the database, and init then builds the adapter, the click and swipe-menu handlers and runs
 * the first load, relying on those views and that database. Every load path ends in
 * loadData(boolean), which also posts the total unread count as a sticky event. Pinning, unread
 * resets and deletes write straight to the local table, and a package-tagged broadcast received
 * while resumed forces a reload.
 */
package com.ixsaza.shike.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.ChatInfoBeanDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.model.User;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.MsgActivity;
import com.ixsaza.shike.activities.SearchLocalUserActivity;
import com.ixsaza.shike.activities.VoteActivity;
import com.ixsaza.shike.adapters.BeanAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.ChatCountTipsEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.event.UpdateMsgEvent;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.views.BadgeView;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.shike.views.SwipeMenuItemBuilder;
import com.ixsaza.util.DateUtil;
import com.ixsaza.util.Prefs;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment {

    private SwipeMenuListView listView;
    private ContentStatusView mCsv;
    private SwipyRefreshLayout swip;
    private View search;
    private BeanAdapter<ChatInfoBean> adapter;

    /**
     * Any matching broadcast triggers a forced reload, which skips the unchanged-body check; it is
     * registered only between onResume and onPause.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("view", "F5");
            loadData(true);
        }
    };
    DisplayImageOptions mAvatarOptions;
    /**
     * Both are set in setupDatabase during findViews and the connection is closed in onDestroy;
     * every DAO session built from daoMaster runs on this one connection.
     */
    private DaoMaster daoMaster;
    private SQLiteDatabase db;
    private SwipeMenuAdapter swipeAdapter;
    /**
     * String form of the last server body that was rendered; it starts as null, so the first
     * unforced load on a new instance never matches it and always builds the list.
     */
    String oldData = null;

    /**
     * Converts dp to whole pixels for the current screen density, truncating any fraction; e.g. 98
     * dp at density 2.0 gives 196 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds a new session on each call instead of caching one, so it needs setupDatabase to have
     * run first.
     */
    private ChatInfoBeanDao getChatInfoBeanDao() {
        return daoMaster.newSession().getChatInfoBeanDao();
    }

    /**
     * Opens, creating if needed, the writable notes-db database behind every chat-table read and
     * write in this fragment.
     */
    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "notes-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
    }

    @Override
    protected void findViews(View root) {
        listView = (SwipeMenuListView) root.findViewById(R.id.recyclerView);
        mCsv = (ContentStatusView) root.findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) root.findViewById(R.id.swipy);
        // Pull-to-refresh always forces a reload, so the list is rebuilt even when the server body
        // is unchanged.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData(true);
            }
        });
        // Every touch on the refresh container is also handed to the list, and returning false
        // still lets the refresh layout handle the same event itself.
        swip.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.dispatchTouchEvent(event);
                return false;
            }
        });
        search = root.findViewById(R.id.search);
        setupDatabase();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }


    @Override
    protected void init() {
        setChildBackTextId(R.string.message);
        //头像
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.dp32)))
                .build();
        // The layout array is indexed by each bean's getItemType(): index 2 is the gap layout and
        // the other four entries share the chat row layout.
        adapter = new BeanAdapter<ChatInfoBean>(getActivity(), new int[]{R.layout.chat_info_item, R.layout.chat_info_item, R.layout.gap, R.layout.chat_info_item, R.layout.chat_info_item}) {


            @Override
            public int getItemViewType(int position) {
                return list.get(position).getItemType();
            }

            @Override
            public boolean isEnabled(int position) {
                // Gap rows report as disabled so they cannot be clicked or selected.
                return !list.get(position).isGap();
            }

            @Override
            public void getView(int position, ViewHolder holder, ChatInfoBean bean) {
                // Gap rows have nothing to bind, so only chat rows get an avatar, title, preview,
                // time and badge.
                if (!bean.isGap()) {
                    ImageLoader.getInstance().displayImage(bean.getIcon_url(), holder.image(com.ixsaza.chat.R.id.icon), mAvatarOptions, FadeInOnce.getInstance());
                    holder.text(com.ixsaza.chat.R.id.title, bean.getNickname());
                    // The type picks the preview: types 1 and 2 show a fixed placeholder instead
                    // of the text, type 3 shows the stored text after a red HTML-formatted marker,
                    // and any other value shows last_message unchanged.
                    switch (bean.getType()){
                        case 1:
                            holder.text(R.id.last_message, "[语音]");
                            break;
                        case 2:
                            holder.text(R.id.last_message, "[图片]");
                            break;
                        case 3:
                            holder.text(R.id.last_message, Html.fromHtml("<font color='#ff0000'>[草稿]</font>" +  bean.getLast_message()));
                            break;
                        default:
                            holder.text(R.id.last_message, bean.getLast_message());
                            break;
                    }
                    holder.text(com.ixsaza.chat.R.id.time, DateUtil.getWxFormatTime(bean.getLast_time()));
                    BadgeView badge =(BadgeView)holder.get(R.id.badge);
                    badge.setBadgeCount(bean.getUnread());
                }
            }
        };
        // The list gets this wrapper so swipe menus can be attached, while both handlers read rows
        // straight from the inner adapter.list.
        swipeAdapter = new SwipeMenuAdapter(context, adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress shown here is dismissed at the end of this same handler, because
                // startActivity returns without waiting for the new screen.
                showProgress();
                // Header views shift positions, so the row index is position minus the header
                // count; e.g. with one header, position 3 reads list index 2. Clicks on headers
                // change nothing.
                if (position >= listView.getHeaderViewsCount()) {
                    ChatInfoBean chat = adapter.list.get(position - listView.getHeaderViewsCount());
                    // Unread is cleared in memory for every row kind, but only ordinary chats are
                    // written back to the table below; system and vote counts are read again from
                    // the server on the next load.
                    chat.setUnread(0);
                    adapter.notifyDataSetChanged();
                    if (chat.isSystemMsg()) {
                        startActivity(new Intent(getActivity(), MsgActivity.class));
                    } else if (chat.isVote()) {
                        startActivity(new Intent(getActivity(), VoteActivity.class));
                    } else {
                        User user = new User();
                        user.setId(chat.getMid());
                        user.setNickname(chat.getNickname());
                        user.setAvatar(chat.getIcon_url());
                        chat.setUnread(0);
                        // Any exception from the update is caught and dropped, so the chat still
                        // opens with its count cleared only in memory.
                        try {
                            getChatInfoBeanDao().update(chat);
                        } catch (Exception e) {

                        }

                        // ChatActivity receives the peer as a User built from the row's mid,
                        // nickname and icon URL, under the "user" extra.
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    }
                }
                dismissProgress();
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                final ChatInfoBean bean = adapter.list.get(position);
                switch (index) {
                    case 0:
                        showProgress();//置顶
                        // Pinning uses a counter kept in preferences that grows on every pin, so
                        // the chat pinned last gets the highest Top and sorts first under the
                        // descending order in loadData. Since the stored default is 1, the first
                        // pin saves Top 2, and a stored 3 makes the next pin save 4. Unpinning
                        // writes 0.
                        if (bean.isTop()) {
                            bean.setTop(0);
                        } else {
                            int value = Prefs.with(context).getInt("SET_TOP_VALUE", 1);
                            value++;
                            Prefs.with(context).save("SET_TOP_VALUE", value);
                            bean.setTop(value);
                        }
                        getChatInfoBeanDao().update(bean);
                        // A forced reload rebuilds the rows so the chat moves into or out of the
                        // pinned block and the gaps are placed again; the progress shown above
                        // stays up until that reload's callback dismisses it.
                        loadData(true);
                        break;
                    case 1://删除
                        showProgress();
                        // The row leaves the in-memory list at once, and the broadcast then makes
                        // every matching receiver, this fragment included while resumed, run a
                        // forced reload that also recounts unread totals.
                        adapter.list.remove(position);
                        getChatInfoBeanDao().delete(bean);
                        adapter.notifyDataSetChanged();
                        context.sendBroadcast(new Intent("com.ixsaza.shike.F5").addCategory(context.getPackageName()));
                        dismissProgress();
                        break;
                    default:
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
        listView.setAdapter(swipeAdapter);


        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Gap rows (type 2) and view types 3 and 4 get no swipe menu. Type 0 offers pinning,
                // and type 1 offers unpinning.
                if (menu.getViewType() < 2) {
                    // create "top" item
                    SwipeMenuItem openItem = SwipeMenuItemBuilder
                            .with(context.getApplicationContext()).title(menu.getViewType() == 0 ? R.string.put_top :R.string.cancel_top)
                            .width(dp2px(98))
                            .background(new ColorDrawable(menu.getViewType() == 0 ? 0xffdadada : 0xffdadada))
                            .build();
                    // The order items are added sets the index given to onMenuItemClick: the pin
                    // toggle is 0 and delete is 1.
                    menu.addMenuItem(openItem);

                    // create "delete" item
                    SwipeMenuItem deleteItem = SwipeMenuItemBuilder.with(context.getApplicationContext())
                            .title(R.string.delete)
                            .width(dp2px(98))
                            .background(new ColorDrawable(0xfff43846))
                            .build();
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        // Runs an unforced load; while oldData is still null the list is built anyway.
        loadData();

        listView.setMenuCreator(creator);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixsaza.shike.F5");
        // The delete handler sends its broadcast with the package name as its category, which this
        // filter lists.
        filter.addCategory(context.getPackageName());
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    public void onEvent(MessageCountTipsEvent event) {

    }


    /**
     * A message update runs an unforced reload, which redraws only when the server body differs
     * from oldData.
     */
    public void onEvent(UpdateMsgEvent event) {

        loadData();
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in setupDatabase before the fragment is torn down.
        db.close();
        super.onDestroy();
    }

    public void loadData() {
        loadData(false);
    }

    /**
     * When force is false, nothing is rebuilt if the server body equals the last one. Only the
     * server body is compared, so local table changes appear only on a forced load or when the
     * body changes.
     */
    public void loadData(final boolean force) {
        Oola.with(this).post(M.userMsgInfo, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                // Only code 1 counts as success; any other code leaves the current rows as they
                // are and puts the status view into its fail state.
                if (code == 1) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    // An unforced load stops here when the body is unchanged, so local-table
                    // changes alone do not redraw it.
                    if (!force && body.toString().equals(oldData)) {
                        Log.v("view", "===no need update");
                        dismissProgress();
                        return;
                    }
                    oldData = body.toString();
                    Log.v("view", "===update chat list ");
                    // Server rows come first, and each section that is present adds a gap and then
                    // its summary row, so with both mes and vote the list starts gap, system, gap,
                    // vote.
                    List<ChatInfoBean> serverRows = new ArrayList<>();
                    int count = 0;
                    if (body.has("mes")) {
                        JsonObject mes = body.get("mes").getAsJsonObject();
                        serverRows.add(ChatInfoBean.gap());
                        ChatInfoBean bean = ChatInfoBean.msgItem();
                        // Server times are in seconds and are scaled to milliseconds for DateUtil;
                        // e.g. 1500000000 becomes 1500000000000.
                        bean.setLast_time(mes.get("time").getAsLong() * 1000L);
                        bean.setLast_message(mes.get("tit").getAsString());
                        bean.setNickname("系统消息");
                        bean.setUnread(mes.get("unum").getAsInt());
                        bean.setIcon_url("drawable://" + R.drawable.ic_msg_system);
                        serverRows.add(bean);
                        count += bean.getUnread();
                    }
                    if (body.has("vote")) {
                        JsonObject vote = body.get("vote").getAsJsonObject();
                        serverRows.add(ChatInfoBean.gap());
                        ChatInfoBean bean = ChatInfoBean.voteItem();
                        bean.setLast_time(vote.get("time").getAsLong() * 1000L);
                        bean.setLast_message(vote.get("tit").getAsString());
                        bean.setNickname("投票管家");
                        bean.setUnread(vote.get("unum").getAsInt());
                        bean.setIcon_url("drawable://" + R.drawable.ic_msg_vote);
                        serverRows.add(bean);
                        count += bean.getUnread();
                    }
                    // Sorting by Top descending and then by newest last_time puts pinned chats
                    // first, the most recently pinned at the head, followed by unpinned chats
                    // newest first.
                    List<ChatInfoBean> localChats = getChatInfoBeanDao().queryBuilder().orderDesc(ChatInfoBeanDao.Properties.Top)
                            .orderDesc(ChatInfoBeanDao.Properties.Last_time).list();
                    // A gap is inserted where the pinned block ends, which shifts the current row
                    // one place down; the index skips the gap so the row is counted once.
                    for (int i = 0; i < localChats.size(); i++) {
                        ChatInfoBean bean = localChats.get(i);
                        if (i > 0) {
                            ChatInfoBean above = localChats.get(i - 1);
                            if (above.isTop() && !bean.isTop()) {
                                // E.g. rows [P, P, N]: at i = 2 the gap goes in at index 2, i
                                // becomes 3 and still points at N, and the loop ends because the
                                // list has grown to 4.
                                localChats.add(i++, ChatInfoBean.gap());
                            }
                        }
                        count += bean.getUnread();
                    }
                    // The total covers the system row, the vote row and every local chat but no
                    // gap, and it is posted before the list is redrawn; being sticky, it also
                    // reaches subscribers that register later.
                    EventBus.getDefault().postSticky(new ChatCountTipsEvent(count));
                    //中间加一个gap gap
                    if (localChats.size() > 0) {
                        // A leading gap separates local chats from the server rows and is left out
                        // when the table has no chats.
                        localChats.add(0, ChatInfoBean.gap());
                    }
                    // The adapter's own list is refilled in place, so the adapter and the swipe
                    // wrapper keep working on the same list instance.
                    adapter.list.clear();
                    adapter.list.addAll(serverRows);
                    adapter.list.addAll(localChats);
                    adapter.notifyDataSetChanged();
                    mCsv.success();
                    swip.setRefreshing(false);
                } else {
                    mCsv.fail();
                }
                dismissProgress();
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                mCsv.fail();
            }
        });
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
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchLocalUserActivity.class));
            }
        });
    }
}
