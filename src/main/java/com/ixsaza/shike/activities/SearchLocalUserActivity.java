/*
 * Searches locally stored chat contacts as the user types and offers a final row that hands the
 * query to network user search. Text changes are debounced by 100 ms, observed on the main thread,
 * and looked up through a greenDAO DAO by mid or nickname. Each text change refills mRelations,
 * which the anonymous adapter renders; row taps go to mSearchClickListener. The query uses
 * daoMaster, which setupDatabase creates in init, so a non-empty query can only be served after
 * init has run.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.chat.ChatActivity;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.ChatInfoBeanDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.model.User;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SearchLocalUserActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_search;
	private RecyclerView rv_search;
	private ViewGroup vg_search;
	private ViewGroup vg_search_hint;
	/**
	 * Backing list for the adapter: contacts matching the current query, followed by the mid -1
	 * network search row when the query is non-empty.
	 */
	private List<RelationBean> mRelations = new ArrayList<>();
	private DaoMaster daoMaster;
	private SQLiteDatabase db;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_local_user;
	}

	@Override
	protected void findViews() {
		et_search = (EditText) findViewById(R.id.et_search);
		rv_search = (RecyclerView) findViewById(R.id.rv_search);
		vg_search = (ViewGroup) findViewById(R.id.vg_search);
		vg_search_hint = (ViewGroup) findViewById(R.id.vg_search_hint);

		RxTextView.textChanges(et_search)
				.debounce(100, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<CharSequence>() {
					@Override
					public void call(CharSequence charSequence) {
						Log.v("view", "call" + charSequence);
						mRelations.clear();
						if (TextUtils.isEmpty(charSequence)) {
							vg_search.setVisibility(View.GONE);
						} else {
							vg_search.setVisibility(View.VISIBLE);
							// The query text is wrapped in % on both sides to build a
							// contains-style pattern, so "an" matches any mid or nickname
							// containing "an".
							List<ChatInfoBean> chatList = ChatInfoBean.queryByMidOrName(getChatInfoBeanDao(), "%" + charSequence + "%");
							for (ChatInfoBean chatInfoBean : chatList) {
								RelationBean relationBean = new RelationBean();
								relationBean.setMid(chatInfoBean.getMid());
								relationBean.setImgUrl(chatInfoBean.getIcon_url());
								relationBean.setName(chatInfoBean.getNickname());
								mRelations.add(relationBean);
							}
							// The local results hint shows only when at least one contact matched,
							// but the network search row is still appended after it.
							vg_search_hint.setVisibility(!mRelations.isEmpty() ? View.VISIBLE : View.GONE);
							// 最后添加一条联网搜索用户的入口
							RelationBean searchItem = new RelationBean();
							// mid -1 marks the network search row; the adapter and click listener
							// both check for it.
							searchItem.setMid(-1);
							searchItem.setName("查找该联系人:" + charSequence);
							searchItem.setImgUrl("drawable://" + R.drawable.ic_search_net);
							mRelations.add(searchItem);
						}
						// Runs for empty queries as well, so clearing the text, for example
						// through the cancel button, empties the visible list.
						mSearchLocalAdapter.notifyDataSetChanged();
					}
				});

	}

	/**
	 * Opens or creates the "notes-db" database writable through greenDAO's DevOpenHelper; the
	 * activity keeps the database and DaoMaster for its lifetime.
	 */
	private void setupDatabase() {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,
				"notes-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
	}

	/**
	 * Each call opens a new session, so every search gets a fresh DAO rather than one cached
	 * between queries.
	 */
	private ChatInfoBeanDao getChatInfoBeanDao() {
		return daoMaster.newSession().getChatInfoBeanDao();
	}

	@Override
	protected void init() {
		setTitle(R.string.search_local_titile);
		rv_search.setHasFixedSize(true);
		rv_search.setLayoutManager(new LinearLayoutManager(this));
		rv_search.setAdapter(mSearchLocalAdapter);
		vg_search.setVisibility(View.GONE);
		setupDatabase();
	}

	@Override
	protected void setListeners() {
		findViewById(R.id.v_cancel).setOnClickListener(this);

		rv_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Utils.hideSystemKeyBoard(SearchLocalUserActivity.this, et_search);
				}
				return false;
			}
		});
	}

	private RecyclerView.Adapter<SearchViewHolder> mSearchLocalAdapter = new RecyclerView.Adapter<SearchViewHolder>() {
		private DisplayImageOptions displayOptions;

		@Override
		public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Image options are built on the first view holder creation and shared by all rows:
			// default avatar while loading, for empty URLs and on failure, with disk and memory
			// caching and rounded corners.
			if (displayOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_avatar_default)
						.showImageForEmptyUri(R.drawable.ic_avatar_default)
						.showImageOnFail(R.drawable.ic_avatar_default)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.considerExifParams(true)
						.displayer(new RoundedBitmapDisplayer(getResources()
								.getDimensionPixelSize(R.dimen.dp64)));
				displayOptions = builder.build();
			}
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_search_local_user, parent, false);
			return new SearchViewHolder(view);
		}

		@Override
		public void onBindViewHolder(SearchViewHolder holder, int position) {
			RelationBean bean = mRelations.get(position);
			ImageLoader.getInstance().displayImage(bean.getImgUrl(),
					holder.iv_avatar, displayOptions);
			holder.tv_name.setText(bean.getName());

			// The bean is stored as the row's tag so the shared click listener can tell which
			// entry was tapped without a position lookup.
			holder.v_root.setTag(bean);
			holder.v_root.setOnClickListener(mSearchClickListener);

			// 末尾的联网搜索项显示前往按钮和分隔线
			if (bean.getMid() == -1) {
				// Both branches set visibility because holders are recycled; otherwise a contact
				// row could keep the go arrow and divider of an earlier network search row.
				holder.v_go.setVisibility(View.VISIBLE);
				holder.v_divider.setVisibility(View.VISIBLE);
			} else {
				holder.v_go.setVisibility(View.GONE);
				holder.v_divider.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return mRelations.size();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.v_cancel) {
			et_search.setText("");
		}
	}

	private class SearchViewHolder extends RecyclerView.ViewHolder {
		ImageView iv_avatar;
		TextView tv_name;
		View v_go;
		View v_divider;
		View v_root;

		public SearchViewHolder(View itemView) {
			super(itemView);
			iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
			tv_name = (TextView) itemView.findViewById(R.id.tv_name);
			v_go = itemView.findViewById(R.id.v_go);
			v_divider = itemView.findViewById(R.id.v_divider);
			v_root = itemView.findViewById(R.id.v_root);
		}
	}

	private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RelationBean bean = (RelationBean) v.getTag();
			// For the network search row, the typed text goes to SearchUserActivity as "key"; any
			// other row becomes a User with id, nickname and avatar and opens ChatActivity.
			if (bean.getMid() == -1) {
				Intent intent = new Intent(context, SearchUserActivity.class);
				intent.putExtra("key", et_search.getText().toString());
				startActivity(intent);
				return;
			}
			User user = new User();
			user.setId(bean.getMid());
			user.setNickname(bean.getName());
			user.setAvatar(bean.getImgUrl());
			Intent it = new Intent(context, ChatActivity.class);
			it.putExtra("user", user);
			startActivity(it);
		}
	};

}
