/*
 * Shows one paged list of product reviews filtered by type, loaded from the comment-list endpoint
 * twenty at a time. setParams must supply pid and type before init, which builds the adapter and
 * fetches the first page. Each successful non-empty response appends rows and advances page, so
 * both pull-to-refresh and the retry button fetch the next page rather than reloading.
 * ContentStatusView shows the empty or fail state only while the list has no rows; once rows
 * exist, errors and the end of data appear as brief tips.
 */
package com.ixsaza.shike.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.ixsaza.shike.utils.DateParser;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

public class GoodsEvaluationListFragment extends BaseFragment {

	private DisplayImageOptions mAvatarOptions;
	private String mPid, mType;
	private RecyclerView mRvEvaluation;
	private ContentStatusView mCsv;
	RecyclerAdapter<JsonObject> adapter;
	SwipyRefreshLayout swip;
	/**
	 * Next page number to request, starting at 1; it grows only after a response with at least one
	 * item.
	 */
	int page = 1;

	public void setParams(String pid, String type) {
		mPid = pid;
		mType = type;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods_evaluation_list;
	}

	@Override
	protected void findViews(View root) {
		mRvEvaluation = (RecyclerView) root.findViewById(R.id.rv_evaluation);
		mCsv = (ContentStatusView) root.findViewById(R.id.csv);
		swip = (SwipyRefreshLayout) root.findViewById(R.id.swipy);
	}

	@Override
	protected void init() {
		// Avatars fall back to the default image for empty or failed URLs, are cached in memory
		// and on disk, and are drawn rounded with a radius of the dp24 dimension.
		mAvatarOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_avatar_default)
				.showImageOnFail(R.drawable.ic_avatar_default).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp24))).build();

		adapter = new RecyclerAdapter<JsonObject>(context, new int[] { R.layout.item_goods_evaluation }) {

			@Override
			public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
				holder.text(R.id.tv_name, json.get("username").getAsString());
				holder.text(R.id.tv_content, json.get("content").getAsString());
				// ctime is read as a long and passed to DateParser with the pattern yyyy-MM-dd
				// HH:mm:ss.
				holder.text(R.id.tv_date,
						DateParser.formatDateFromTime("yyyy-MM-dd HH:mm:ss", json.get("ctime").getAsLong()));
				showStar(holder, json.get("star").getAsInt());

				ImageView headImageView = holder.image(R.id.iv_head);
				ImageLoader.getInstance().displayImage(json.get("userface").getAsString(), headImageView,
						mAvatarOptions);
			}

			// Marks the first star children as selected. Example: star 3 with five children
			// selects indexes 0 to 2; a value at or above the child count selects them all.
			private void showStar(ViewHolder holder, int star) {
				ViewGroup vg_star = (ViewGroup) holder.get(R.id.vg_star);
				for (int i = 0; i < vg_star.getChildCount(); i++) {
					vg_star.getChildAt(i).setSelected(i < star);
				}
			}
		};

		mRvEvaluation.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRvEvaluation.setAdapter(adapter);
		loadData();
	}

	@Override
	protected void setListeners() {
		swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// The direction is ignored, so pulling from either edge requests the next page and
				// appends to the list.
				swip.setRefreshing(true);
				loadData();
			}
		});
		mCsv.setOnFailClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the status view back to progress before retrying the same page.
				mCsv.progress();
				loadData();
			}
		});
	}

	public void loadData() {
		// page is sent as a string, so each request asks for the page after the last non-empty
		// one.
		String jsonString = JsonStr.on().add("page", page + "").add("pagesize", "20").add("pid", mPid)
				.add("type", mType).str();
		Oola.with(this).post(M.getCommentList, jsonString, new OolaResultListner() {
			@Override
			public void onCompleted(JsonObject result, int code) {
				swip.setRefreshing(false);
				// Code 1 is the only success case; any other code leaves the rows as they are and
				// shows failure only when the list is still empty.
				if (code == 1) {
					JsonArray body = result.getAsJsonArray("body");
					fillData(body);
					// An empty body means no more data, giving the empty state if nothing has
					// loaded yet and a tip otherwise; page is not advanced, so a later refresh
					// asks for the same page again.
					if (body.size() == 0) {
						if (adapter.getItemCount() == 0) {
							mCsv.empty(R.string.evaluation_empty);
						} else {
							Tips.with(mCsv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
						}
					} else {
						mCsv.success();
						page++;
					}
				} else {
					if (adapter.getItemCount() == 0) {
						mCsv.fail();
					}
				}
			}

			@Override
			public void onError(Exception e) {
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
	 * Appends each element that is a JSON object; getAsJsonObject throws for any other element,
	 * and the catch skips it so one bad entry does not stop the rest.
	 */
	private void fillData(JsonArray body) {
		for (int i = 0; i < body.size(); i++) {
			try {
				JsonObject item = body.get(i).getAsJsonObject();
				adapter.list.add(item);
			} catch (Exception e) {
			}
		}
		// A single full refresh after all appends, rather than one per item.
		adapter.notifyDataSetChanged();
	}

}
