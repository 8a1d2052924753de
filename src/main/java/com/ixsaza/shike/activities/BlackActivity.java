/*
 * Lists blacklisted users page by page and lets each one be removed. loadData posts the current
 * page to M.getBlackList, appends each returned item to mBlacks as a RelationBean, and advances
 * the page only when the reply had items. While the list is empty, the ContentStatusView shows the
 * empty or fail state; once rows exist, tips report the same cases instead. Tapping a row opens
 * the user's detail page in WebViewActivity. Tapping its action view posts M.opBlack and, on
 * success, drops the row and the matching BlackMe row from the local greenDAO database opened in
 * setupDatabase.
 */
package com.ixsaza.shike.activities;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

public class BlackActivity extends BaseActivity {


    private RecyclerView rv_black;

    private ContentStatusView mCsv;
    private SwipyRefreshLayout swip;
    /**
     * Backing list for the adapter. It grows only through loadData, shrinks only through the
     * action click, and is never cleared.
     */
    private List<RelationBean> mBlacks = new ArrayList<>();


    /**
     * Next page to request, starting at 1. It is incremented only after a non-empty page, so an
     * empty or failed reply requests the same page again next time.
     */
    private int page = 1;

    private DaoMaster daoMaster;

    private SQLiteDatabase db;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_black;
    }

    @Override
    protected void findViews() {
        rv_black = (RecyclerView) findViewById(R.id.rv_black);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
    }

    @Override
    protected void init() {
        setTitle(R.string.black_title);

        rv_black.setHasFixedSize(true);
        rv_black.setLayoutManager(new LinearLayoutManager(this));
        rv_black.setAdapter(mBlackAdapter);

        // The database must be open before any action click, because the removal path deletes
        // through daoMaster.
        setupDatabase();

        loadData();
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
        // A swipe in either direction calls loadData, which appends the next page rather than
        // reloading from page 1.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });
    }

    private RecyclerView.Adapter<ViewHolder> mBlackAdapter = new RecyclerView.Adapter<ViewHolder>() {
        private DisplayImageOptions mAvatarOptions;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Avatar options are built once, on the first view holder, and shared by every row.
            // Avatars are drawn rounded with a dp64 radius and fall back to the default avatar
            // while loading, for empty URLs and on failure.
            if (mAvatarOptions == null) mAvatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_avatar_default)
                    .showImageForEmptyUri(R.drawable.ic_avatar_default)
                    .showImageOnFail(R.drawable.ic_avatar_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.dp64)))
                    .build();
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_black, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            RelationBean black = mBlacks.get(position);
            ImageLoader.getInstance().displayImage(black.getImgUrl(), holder.icon, mAvatarOptions, FadeInOnce.getInstance());

            holder.tv_name.setText(black.getName());
            holder.tv_id.setText("试客ID:" + black.getMid());
            // The divider shows only under the last row; for example, with 3 items only position 2
            // shows it.
            holder.v_line.setVisibility(getItemCount() - 1 == position ? View.VISIBLE : View.GONE);
            // The bean is stored in the views' tags so the shared click listeners know which row
            // was tapped.
            holder.v_action.setTag(black);

            holder.v_root.setTag(black);
            holder.v_action.setOnClickListener(mActionClickListener);
            holder.v_root.setOnClickListener(mItemClickListener);

        }

        @Override
        public int getItemCount() {
            return mBlacks.size();
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final RelationBean black = (RelationBean) v.getTag();
            // The detail URL is the generated M.htMyTask URL with &fmid and the user's mid
            // appended, and the page opens with a back button.
            WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl(M.htMyTask) + "&fmid=" + black.getMid()).add("title", getString(R.string.user_detail)).add("back", true).str());
        }
    };
    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps while a load or another removal is running, because both use the swipe
            // spinner as their busy flag.
            if (swip.isRefreshing()) return;
            swip.setRefreshing(true);
            final RelationBean bean = (RelationBean) v.getTag();
            Oola.with(context).post(M.opBlack, JsonStr.on().add("tp", 2).add("bmid", bean.getMid()).str(), new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject result, int code) {
                    // On success, the bean from the row's tag is removed from mBlacks and from the
                    // local BlackMe table by mid. A non-success code keeps the row and shows no
                    // tip.
                    if (code == 1) {
                        mBlacks.remove(bean);
                               /*
                                删除本地数据库.
                               * */
                        BlackMe.delete(daoMaster.newSession().getBlackMeDao(), bean.getMid());
                        mBlackAdapter.notifyDataSetChanged();
                    }
                    swip.setRefreshing(false);
                }

                @Override
                public void onError(@Nullable Exception e) {
                    swip.setRefreshing(false);
                    Tips.with(rv_black).text(getString(R.string.net_error)).show();
                }
            });
        }
    };


    public void loadData() {
        swip.setRefreshing(true);
        // The page number is sent as a string.
        Oola.with(this).post(M.getBlackList, JsonStr.on().add("p", ("" + page)).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                swip.setRefreshing(false);
                // A non-success code shows the fail state only when nothing is listed yet, and
                // nothing at all otherwise.
                if (code == 1) {
                    if (result.has("body")) {
                        JsonArray body = result.get("body").getAsJsonArray();
                        for (int i = 0; i < body.size(); i++) {
                            RelationBean relation = new RelationBean(body.get(i).getAsJsonObject(), -1);
                            mBlacks.add(relation);
                        }
                        mBlackAdapter.notifyDataSetChanged();
                        // An empty page marks the end: with no rows it shows the empty state,
                        // otherwise a no-more-data tip. A reply without body shows the fail state
                        // when empty, else an error tip.
                        if (body.size() == 0) {
                            if (mBlackAdapter.getItemCount() == 0)
                                mCsv.empty(R.string.empty_black);
                            else
                                Tips.with(rv_black).text(getString(R.string.no_more_data)).show();
                        } else {
                            mCsv.success();
                            page++;
                        }
                    } else if (mBlackAdapter.getItemCount() == 0)
                        mCsv.fail();
                    else
                        Tips.with(rv_black).text(getString(R.string.empty_error)).show();
                } else if (mBlackAdapter.getItemCount() == 0) mCsv.fail();
            }

            @Override
            public void onError(Exception e) {
                swip.setRefreshing(false);
                // As with a reply without body: the fail state when the list is empty, otherwise
                // an error tip.
                if (mBlackAdapter.getItemCount() == 0) mCsv.fail();
                else Tips.with(rv_black).text(getString(R.string.empty_error)).show();
            }
        });

    }

    private void setupDatabase() {
        // Opens notes-db through greenDAO's DevOpenHelper and keeps the writable handle that backs
        // the DaoMaster used on removal.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "notes-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name;
        TextView tv_id;
        ImageView icon;
        View v_line;
        View v_root;
        View v_action;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_id = (TextView) itemView.findViewById(R.id.tv_id);
            v_action = itemView.findViewById(R.id.v_action);
            v_line = itemView.findViewById(R.id.v_line);
            v_root = itemView.findViewById(R.id.v_root);
        }
    }
}
