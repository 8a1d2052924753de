/*
 * Lists the free tasks the user has published, page by page, in a RecyclerView inside a
 * swipe-refresh layout with a ContentStatusView for empty and failed states. findViews wires the
 * publish button and refresh, init builds the adapter and loads the first page, and setListeners
 * retries after a failure. Every load goes through loadData, which appends the returned items and
 * moves the shared page counter forward only when a page brings items.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.shike.views.TipsDialogBuilder;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;

public class MyTaskActivity extends BaseActivity {

    private RecyclerView mRvTask;

    RecyclerAdapter<JsonObject> adapter;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    DisplayImageOptions mAvatarOptions;

    private ContentStatusView mCsv;
    SwipyRefreshLayout swip;
    /**
     * Next page to request; starts at 1 and grows only after a non-empty response.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_task;
    }

    @Override
    protected void findViews() {
        mRvTask = (RecyclerView) findViewById(R.id.rv_task);

        // Opens the publish page in the web view, using the full URL that Oola builds for
        // M.htPubFree, with a back button.
        findViewById(R.id.new_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.open(context,JsonStr.on().add("url",Oola.with(context).genUrl(M.htPubFree)).add("title",getString(R.string.publish_free_task)).add("back",true).str());
            }
        });

        mCsv = (ContentStatusView) findViewById(R.id.csv);
        swip = (SwipyRefreshLayout) findViewById(R.id.swipy);
        // Every refresh, from either direction, calls loadData, so it fetches the next page and
        // appends rather than reloading the list.
        swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                loadData();
            }
        });

    }

    @Override
    protected void init() {
        setTitle(R.string.my_task_title);
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(
                        new RoundedBitmapDisplayer(getResources()
                                .getDimensionPixelSize(R.dimen.default_avatar_size)))
                .build();
        mRvTask.setHasFixedSize(true);
        mRvTask.setLayoutManager(new LinearLayoutManager(this));
        // Each row shows the task's "tit", "n", its status text from getSta and its icon; a
        // missing key throws while binding.
        adapter = new RecyclerAdapter<JsonObject>(context, new int[]{R.layout.item_my_task}) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
                holder.text(R.id.tit, json.get("tit").getAsString());
                holder.text(R.id.n, json.get("n").getAsString());

                holder.text(R.id.sta, getSta(json.get("sta").getAsInt()));

                ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), holder.image(com.ixsaza.chat.R.id.icon), FadeInOnce.getInstance());

            }
        };
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tasks with status 0 are still under review, so a dialog explains this and no
                // page opens.
                if(adapter.list.get(position).get("sta").getAsInt() == 0){
                    new TipsDialogBuilder(context)
                            .content(R.string.task_in_audit)
                            .negativeText(context.getString(R.string.i_see))
                            .show();
                    return;
                }
                Log.v("view",adapter.list.get(position).toString());
                // Any other status opens the task's "url" in the web view, and an empty URL does
                // nothing.
                String url = adapter.list.get(position).get("url").getAsString();
                if(!TextUtils.isEmpty(url)){
                    WebViewActivity.open(context,JsonStr.on().add("url",url).add("title",getString(R.string.publish_free_task)).add("back",true).str());
                }
            }
        });

        mRvTask.setAdapter(adapter);
        loadData();
    }


    /**
     * Maps the status code to a label: 0 in review, 1 in progress, 2 review failed; any other
     * value, for example 3 or -1, shows as ended.
     */
    private String getSta(int sta) {
        String s;
        switch (sta) {
            case 0:
                s = "审核中";
                break;
            case 1:
                s = "进行中";
                break;
            case 2:
                s = "审核失败";
                break;
            default:
                s = "已结束";
                break;
        }
        return s;
    }

    @Override
    protected void setListeners() {
        // Retrying from the failure view shows progress there, then requests the same page again,
        // since page only advanced on success.
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                loadData();
            }
        });
    }


    /**
     * Posts the current page as "p" to M.meFreePub and shows the refresh spinner until either
     * callback runs.
     */
    private void loadData() {
        swip.setRefreshing(true);
        Oola.with(this).post(M.meFreePub, JsonStr.on().add("p", "" + page).str(), new OolaResultListner() {

            @Override
            public void onCompleted(JsonObject result, int status) {
                swip.setRefreshing(false);
                if (status == 1) {
                    JsonArray array = result.get("body").getAsJsonArray();
                    // Items are appended to the existing list, so the adapter keeps all pages
                    // loaded so far.
                    for (int i = 0; i < array.size(); i++) {
                        adapter.list.add(array.get(i).getAsJsonObject());
                    }
                    adapter.notifyDataSetChanged();
                    // An empty page shows the empty state only if nothing has been loaded yet;
                    // otherwise it just reports that there is no more data.
                    if (array.size() == 0) {
                        if (adapter.getItemCount() == 0) {
                            mCsv.empty(R.string.task_empty);
                        } else {
                            Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
                        }
                    } else {
                        mCsv.success();
                        // The counter moves on only here, so an empty, failed or erroring request
                        // will ask for the same page next time.
                        page++;
                    }
                } else {
                    // A non-1 status replaces the list with the failure view only when the list is
                    // empty, so loaded rows stay visible.
                    if (adapter.getItemCount() == 0) {
                        mCsv.fail();
                    }
                }
            }

            // Network errors act the same way, but with rows present they show an error tip.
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


}
