/*
 * Searches users by keyword and shows the matches in a list that pages further on pull-up. Typing
 * feeds a debounced RxJava stream that fetches page 1 and replaces the whole list. Pull-up and the
 * retry button call loadData, which asks for page mPage and appends to the list. Both paths share
 * mPage and mAdapter.list, and both drive the same views: the swipe layout, the status view and
 * the hint bar. A successful non-empty page moves mPage on by one, so the next pull-up asks for
 * the page after it.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RelationAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ContentStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchUserActivity extends BaseActivity {

	/**
	 * Request code checked in onActivityResult; a matching OK result carries a scanned QR string,
	 * which is put into the search field.
	 */
	private final int REQUEST_SCAN = 1000;
	public static final String EXTRA_KEY = "key";

	private EditText et_search;
	private RecyclerView rv_search;

	private RelationAdapter mAdapter;

	private ContentStatusView csv;
	private SwipyRefreshLayout swip;
	private ViewGroup vg_search;
	private ViewGroup vg_search_hint;

	/**
	 * The next page loadData will request; only a non-empty result moves it on. For example, if
	 * page 1 returns 10 users, mPage becomes 2 and the next pull-up posts p=2.
	 */
	private int mPage = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_user;
	}

	@Override
	protected void findViews() {
		et_search = (EditText) findViewById(R.id.et_search);
		rv_search = (RecyclerView) findViewById(R.id.rv_search);
		csv = (ContentStatusView) findViewById(R.id.csv);
		swip = (SwipyRefreshLayout) findViewById(R.id.swip);
		vg_search = (ViewGroup) findViewById(R.id.vg_search);
		vg_search_hint = (ViewGroup) findViewById(R.id.vg_search_hint);
	}

	@Override
	protected void init() {
		setTitle(R.string.search_user_title);
		rv_search.setHasFixedSize(true);
		rv_search.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new RelationAdapter(this, null);
		rv_search.setAdapter(mAdapter);

		// Each edit waits for 150 ms without typing before a search runs. switchMap drops the
		// result of any earlier search still in flight when a newer key arrives. The request runs
		// on an io thread and its result is handled on the main thread.
		RxTextView.textChanges(et_search).debounce(150, TimeUnit.MILLISECONDS)
				.subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io())
				.switchMap(new Func1<CharSequence, Observable<JsonObject>>() {
					@Override
					public Observable<JsonObject> call(CharSequence key) {
						JsonObject result = Oola.with(context).get(M.searchUser,
								JsonStr.on().add("word", key).add("p", "1").str());
						return Observable.just(result);
					}
				}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {

					// Not a callback of Action1; call() invokes it directly. It clears earlier
					// results, so a failed search for a new key never leaves rows from the
					// previous key on screen.
					public void onError() {
						swip.setRefreshing(false);
						swip.setEnabled(true);

						mAdapter.list.clear();
						mAdapter.notifyDataSetChanged();
						if (mAdapter.getItemCount() == 0) {
							csv.fail();
							vg_search_hint.setVisibility(View.GONE);
						}
					}

					@Override
					public void call(JsonObject result) {
						// This search asked for page 1, so paging starts over from it.
						mPage = 1;
						if (result != null) {
							// A missing "code" is treated as -1, so the response falls through to
							// onError like any other failure.
							int code = result.has("code") ? result.get("code").getAsInt() : -1;
							if (code == 1) {
								if (result.has("body")) {
									Log.v("view", "call" + result.toString());
									mAdapter.list.clear();
									JsonArray body = result.get("body").getAsJsonArray();
									for (int i = 0; i < body.size(); i++) {
										RelationBean relation = new RelationBean(body.get(i).getAsJsonObject(), 0);
										mAdapter.list.add(relation);
									}

									mAdapter.notifyDataSetChanged();
									// An empty page turns off pull-up paging. With no rows the
									// status view shows its empty text; with rows already listed
									// only a "no more data" tip appears.
									if (body.size() == 0) {
										swip.setEnabled(false);
										if (mAdapter.getItemCount() == 0) {
											vg_search_hint.setVisibility(View.GONE);
											csv.empty("没有搜索到用户");
										} else {
											Tips.with(csv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
										}
									} else {
										vg_search_hint.setVisibility(View.VISIBLE);
										swip.setEnabled(true);
										csv.success();
										// Advances only after rows were received, so a failed or
										// empty page is asked for again on the next pull-up.
										mPage++;
									}

									swip.setRefreshing(false);
									return;
								}
							}
						}
						// 错误原因：
						// 1.获取失败，code != 1
						// 2.API错误
						// 3.网络错误
						onError();
					}
				});

	}

	@Override
	protected void setListeners() {
		csv.setOnFailClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fail view appears only when the list is empty, so restarting at page 1 and
				// appending rebuilds the list from scratch.
				search();
			}
		});
		mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WebViewActivity.open(context, JsonStr.on()
						.add("url", Oola.with(context).genUrl(M.htMyTask) + "&fmid=" + mAdapter.list.get(position).getMid())
						.add("title", getString(R.string.user_detail)).add("back", true).str());
			}
		});
		swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Loads page mPage and appends it, continuing from the last page fetched.
				loadData();
			}
		});
		rv_search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging the list hides the keyboard. Returning false leaves the event to the
				// RecyclerView, so scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Utils.hideSystemKeyBoard(SearchUserActivity.this, et_search);
				}
				return false;
			}
		});

		if (getIntent().hasExtra(EXTRA_KEY)) {
			// Filling the field goes through the same text-change stream as typing, not through
			// search().
			et_search.setText(getIntent().getStringExtra(EXTRA_KEY));
			et_search.setSelection(et_search.length());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SCAN) {
			if (resultCode == RESULT_OK) {
				et_search.setText(data.getStringExtra(QrcodeActivity.EXTRA_QRCODE));
				et_search.setSelection(et_search.length());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从新开始搜索
	 */
	private void search() {
		mPage = 1;
		loadData();
	}

	private void loadData() {
		// Unlike the text-change path, this posts the current field text with page mPage and
		// appends to the existing rows without clearing them.
		Oola.with(this).post(M.searchUser, JsonStr.on().add("word", et_search.getText().toString()).add("p", mPage + "").str(),
				new OolaResultListner() {

					@Override
					public void onCompleted(JsonObject result, int code) {
						if (result != null && code == 1 && result.has("body")) {
							JsonArray body = result.get("body").getAsJsonArray();
							for (int i = 0; i < body.size(); i++) {
								RelationBean relation = new RelationBean(body.get(i).getAsJsonObject(), 0);
								mAdapter.list.add(relation);
							}

							mAdapter.notifyDataSetChanged();
							if (body.size() == 0) {
								swip.setEnabled(false);
								if (mAdapter.getItemCount() == 0) {
									vg_search_hint.setVisibility(View.GONE);
									csv.empty("没有搜索到用户");
								} else {
									Tips.with(csv).text(getString(com.ixsaza.chat.R.string.no_more_data)).show();
								}
							} else {
								vg_search_hint.setVisibility(View.VISIBLE);
								swip.setEnabled(true);
								csv.success();
								mPage++;
							}

							swip.setRefreshing(false);
							return;
						}

						// 错误原因：
						// 1.获取失败，code != 1
						// 2.API错误
						// 3.网络错误
						onError(null);
					}

					@Override
					public void onError(Exception e) {
						// If rows are already shown, a failed page only raises a tip and keeps the
						// list; with nothing listed, the fail view with its retry click takes
						// over.
						if (mAdapter.getItemCount() == 0) {
							csv.fail();
							vg_search_hint.setVisibility(View.GONE);
						} else {
							Tips.with(mTvTitle).text(getString(R.string.empty_error)).show();
						}

						swip.setRefreshing(false);
						swip.setEnabled(true);
					}
				});
	}

}
