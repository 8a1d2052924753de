/*
 * Shows the current user's fans or followed accounts as a server-paged list, with local text
 * filtering, sorting by first letter, follow/unfollow toggles, and tapping to open a chat or
 * profile page. init reads the list type from the intent, sets the title from the cached profile
 * count, wires the adapter and refresh layout, and loads the first page. loadData appends each
 * page both to mRelations, the full loaded list, and to adapter.list, the list on screen. The
 * search watcher rebuilds adapter.list from mRelations, and sort keeps both lists ordered when no
 * query is active.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.chat.R;
import com.ixsaza.model.User;
import com.ixsaza.shike.adapters.RelationAdapter;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.PinYinUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.util.Prefs;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;
import org.lasque.tusdk.impl.view.widget.TuActionSheet;

public class RelationActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_TYPE = "type";
	// 1:粉丝  2：关注
	public static final int TYPE_FANS = 1;
	public static final int TYPE_ATTENTION = 2;
	private ContentStatusView mCsv;

	private EditText et_search;

	@Override
	protected int getLayoutId() {
		return com.ixsaza.qingwanke.R.layout.activity_relation;
	}

	private RecyclerView mRvRelation;

	@Override
	protected void findViews() {
		mRvRelation = (RecyclerView) findViewById(com.ixsaza.qingwanke.R.id.rv_relation);
		mCsv = (ContentStatusView) findViewById(com.ixsaza.qingwanke.R.id.csv);
		et_search = (EditText) findViewById(com.ixsaza.qingwanke.R.id.et_search);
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
		findViewById(com.ixsaza.qingwanke.R.id.v_sort).setOnClickListener(this);
		et_search.addTextChangedListener(mSearchTextWatcher);
		swip.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Utils.hideSystemKeyBoard(RelationActivity.this, et_search);
				}
				return false;
			}
		});
	}

	/**
	 * Set from EXTRA_TYPE and defaulting to TYPE_FANS; any value other than TYPE_FANS is treated
	 * as the following list for the endpoint, title, count key and empty text.
	 */
	int type;

	@Override
	protected void init() {
		type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_FANS);
		JsonObject userProfile = Prefs.with(context).getJson("UserProfile");
		// Fans use the cached "fnum" count and following uses "gnum"; the profile must already
		// hold the key, or get returns null and the call throws.
		String count = userProfile.get(type == TYPE_FANS ? "fnum" : "gnum").getAsString();
		setRelationTitle(count);

		mRvRelation.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRvRelation.setLayoutManager(layoutManager);
		// The shared click listener below tells row views apart by id: the avatar opens a profile
		// page and the action view toggles follow.
		adapter = new RelationAdapter(this, click);
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes adapter.list, which during a search is the filtered subset, so
				// the tapped row maps to the right bean.
				RelationBean rb = adapter.list.get(position);
				User user = new User();
				user.setId(rb.getMid());
				user.setNickname(rb.getName());
				user.setAvatar(rb.getImgUrl());
				Intent it = new Intent(context, ChatActivity.class);
				it.putExtra("user", user);
				startActivity(it);
			}
		});
		mRvRelation.setAdapter(adapter);

		swip = (SwipyRefreshLayout) findViewById(com.ixsaza.qingwanke.R.id.swipy);
		swip.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				loadData();
			}
		});
		loadData();
	}

	RelationAdapter adapter;
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The avatar's tag must be its Integer row position, read from adapter.list and used
			// to append the user's mid as "fmid" to the task page URL.
			if (v.getId() == R.id.icon) {
				int position = (Integer) v.getTag();
				WebViewActivity.open(context,
						JsonStr.on().add("url", Oola.with(context).genUrl(M.htMyTask) + "&fmid=" + adapter.list.get(position).getMid())
								.add("title", getString(com.ixsaza.qingwanke.R.string.user_detail))
								.add("back", true)
								.str());
			} else if (v.getId() == com.ixsaza.qingwanke.R.id.tv_action) {
				// The refresh spinner doubles as a busy flag, so a second follow tap or a tap
				// during a page load is ignored until the current request finishes.
				if (swip.isRefreshing()) {
					return;
				}
				swip.setRefreshing(true);
				final RelationBean bean = (RelationBean) v.getTag();
				// tp is 2 when the bean is already followed, meaning unfollow, and 1 otherwise;
				// the bean comes from the view's tag, not from a position.
				Oola.with(context).post(M.follow,
						JsonStr.on().add("tp", bean.isFollow() ? 2 : 1).add("tmid", bean.getMid()).str(), new OolaResultListner() {
					@Override
					public void onCompleted(JsonObject result, int code) {
						// Only result code 1 counts as success; then the local flag is flipped
						// without refetching, so the row redraws with the opposite state.
						if (code == 1) {
							bean.setFollow(!bean.isFollow());
							adapter.notifyDataSetChanged();
						}
						swip.setRefreshing(false);
					}

					@Override
					public void onError(@Nullable Exception e) {
						swip.setRefreshing(false);
						Tips.with(mCsv).text(getString(com.ixsaza.qingwanke.R.string.net_error)).show();
					}
				});
			}
		}
	};

	SwipyRefreshLayout swip;
	/**
	 * Next page to request. It advances only after a non-empty page and is never reset, so a pull
	 * to refresh fetches the following page and appends it rather than reloading.
	 */
	int page = 1;

	/**
	 * Every loaded item in server order; adapter.list is the shown subset and is rebuilt from here
	 * on each search change.
	 */
	private List<RelationBean> mRelations = new ArrayList<>();

	public void loadData() {
		Oola.with(this).post(type == TYPE_FANS ? M.flist : M.glist,
				JsonStr.on().add("p", "" + page).str(), new OolaResultListner() {
			@Override
			public void onCompleted(JsonObject result, int code) {
				swip.setRefreshing(false);
				if (code == 1) {
					if (result.has("body")) {
						JsonArray array = result.get("body").getAsJsonArray();
						for (int i = 0; i < array.size(); i++) {
							RelationBean rb = new RelationBean(array.get(i).getAsJsonObject(), type);
							mRelations.add(rb);
							adapter.list.add(rb);
						}
						adapter.notifyDataSetChanged();
						// An empty page leaves page unchanged, so the next refresh asks for the
						// same page again.
						if (array.size() == 0) {
							if (adapter.getItemCount() == 0) {
								mCsv.empty(type == TYPE_FANS ? com.ixsaza.qingwanke.R.string.fans_empty
										: com.ixsaza.qingwanke.R.string.follow_empty);
							} else {
								Tips.with(mCsv).text(getString(R.string.no_more_data)).show();
							}
						} else {
							mCsv.success();
							page++;
						}
					} else {
						// A success code without "body" counts as a load failure: the full-screen
						// fail view is shown only when nothing is listed; otherwise a tip is
						// shown.
						if (adapter.getItemCount() == 0) {
							mCsv.fail();
						} else {
							Tips.with(mCsv).text(getString(com.ixsaza.qingwanke.R.string.empty_error)).show();
						}
					}
				} else {
					if (adapter.getItemCount() == 0) {
						mCsv.fail();
					}
				}
			}

			@Override
			public void onError(Exception e) {
				// Network errors keep already loaded rows and only show a tip; with no rows, the
				// fail view offers a retry that calls loadData again.
				swip.setRefreshing(false);
				if (adapter.getItemCount() == 0) {
					mCsv.fail();
				} else {
					Tips.with(mCsv).text(getString(com.ixsaza.qingwanke.R.string.empty_error)).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == com.ixsaza.qingwanke.R.id.v_sort) {
			sort();
		}
	}

	private void setRelationTitle(String userNum) {
		setTitleWithCount(
				type == TYPE_FANS ? com.ixsaza.qingwanke.R.string.relation_title_fans
						: com.ixsaza.qingwanke.R.string.relation_title_attention,
				userNum);
	}

	private void sort() {
		TuActionSheet actionSheet = new TuActionSheet(context);
		// Of the three options, only index 2, by first letter, changes anything; the other two
		// fall through to the default branch unchanged.
		actionSheet.init("排序方式", "取消", null, new String[]{"按添加好友时间", "按距离", "按首字母"});
		actionSheet.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
			@Override
			public void onActionSheetClicked(TuSdkActionSheet actionSheet, int index) {
				if (index == actionSheet.getCancelIndex()) {
					return;
				}
				switch (index) {
					case 2: // 按首字母
						// 未在搜索时,对所有结果排序
						if (TextUtils.isEmpty(et_search.getText())) {
							Collections.sort(mRelations, mNameComparator);
						}
						// 对当前显示的结果排序
						Collections.sort(adapter.list, mNameComparator);
						adapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 按首字母排序时使用的比较器
	 */
	private Comparator<RelationBean> mNameComparator = new Comparator<RelationBean>() {
		@Override
		public int compare(RelationBean lhs, RelationBean rhs) {
			// Names must be non-empty because charAt(0) is read. For "Bob" versus "alice", 'b' is
			// greater than 'a', so the result is 1. Ties on the first letter return 0 and keep
			// their relative order, since Collections.sort is stable.
			char left = lhs.getName().toLowerCase().charAt(0);
			char right = rhs.getName().toLowerCase().charAt(0);
			left = parse(left);
			right = parse(right);
			if (left == right) {
				return 0;
			}
			return left > right ? 1 : -1;
		}

		// Characters outside ASCII letters, such as digits or Chinese characters, are replaced by
		// the letter PinYinUtil returns for them before comparing.
		private char parse(char ch) {
			if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
				ch = PinYinUtil.getFirstLetter(ch);
			}
			return ch;
		}
	};

	/**
	 * 本地搜索的输入框文本改变联动搜索
	 */
	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Matching is case-sensitive substring search on either the name or the decimal mid,
			// so query "12" matches mid 3125. Refresh is disabled while a query is present, so new
			// pages are not appended to a filtered view.
			adapter.list.clear();
			if (TextUtils.isEmpty(s)) {
				swip.setEnabled(true);
				adapter.list.addAll(mRelations);
			} else {
				swip.setEnabled(false);
				for (RelationBean relation : mRelations) {
					if (String.valueOf(relation.getMid()).contains(s) ||
							relation.getName().contains(s)) {
						adapter.list.add(relation);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void afterTextChanged(Editable s) {
			//do nothing
		}
	};
}
