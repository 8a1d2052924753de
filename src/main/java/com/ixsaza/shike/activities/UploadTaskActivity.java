/*
 * Lists the upload tasks kept by UploadService and lets the user retry, cancel or delete them, or
 * open a finished upload. refreshData sorts the task list by status and redraws it. It runs on
 * start, after each user action, and when an UploadEvent with what == 0 arrives through EventBus.
 * Subscription starts in onCreate and ends in onDestroy. Changes to a task are saved through
 * UploadService.saveData, and a retry restarts the service with ACTION_NEW.
 */
package com.ixsaza.shike.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.event.UploadEvent;
import com.ixsaza.shike.models.UploadBean;
import com.ixsaza.shike.service.UploadService;
import com.ixsaza.shike.views.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadTaskActivity extends BaseActivity {

	/**
	 * The list taken from UploadService and given to the adapter; removeAction and refreshData
	 * change it directly.
	 */
	private List<UploadBean> mList;

	private TaskAdapter mAdapter;

	private RecyclerView taskView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_upload_task;
	}

	@Override
	protected void findViews() {
	}

	@Override
	protected void init() {
		setTitle(R.string.upload_title);
		mList = UploadService.getAllTaskList();
		mAdapter = new TaskAdapter(this, mList, R.layout.item_upload_task, R.layout.item_upload_task_2);
		taskView = (RecyclerView) findViewById(R.id.rv_task);
		taskView.setHasFixedSize(true);
		taskView.addItemDecoration(new VerticalSpaceItemDecoration(1));
		taskView.setLayoutManager(new LinearLayoutManager(this));
		taskView.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshData();
	}

	@Override
	protected void setListeners() {
		// The test button is hidden. Its handler would resend the first task's JSON to the service
		// as a new upload.
		findViewById(R.id.bt_add_test).setVisibility(View.GONE);
		findViewById(R.id.bt_add_test).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mList.size() > 0) {
					UploadBean bean = mList.get(0);
					Intent intent = new Intent(context, UploadService.class);
					intent.setAction(UploadBean.ACTION_NEW);
					intent.putExtra("jsonString", bean.mJson.toString());
					context.startService(intent);
				}

			}
		});
	}

	private class TaskAdapter extends RecyclerAdapter<UploadBean> {

		public TaskAdapter(Context context, List<UploadBean> list, int... layout) {
			super(context, list, layout);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position, final UploadBean bean) {
			holder.itemView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick(bean);
				}
			});
			holder.image(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					cancelAction(bean);
				}

			});

			holder.text(R.id.tv_title, bean.getTitle());

			ImageView iconImageView = (ImageView) holder.get(R.id.iv_icon);
			ImageLoader.getInstance().displayImage(bean.getIconUrl(), iconImageView);

			// Uploading tasks get no status text here; bean.updateBindViewHolder below receives
			// the holder for all tasks.
			if (bean.status == UploadBean.STATUS_SUCCESS) {
				TextView statusTextView = (TextView) holder.get(R.id.tv_status);
				statusTextView.setText("上传成功, 点击查看");
				statusTextView.setTextColor(0xFF4EC19C);
			} else if (bean.status == UploadBean.STATUS_FAILED) {
				String statusString;
				if (TextUtils.isEmpty(bean.msg)) {
					// An empty msg means the upload was interrupted, and a tap can retry it. A
					// non-empty msg is a reported failure and is shown as-is. A size quotient of
					// 5.0 is shown as "5.00MB".
					statusString = String.format("上传中断, 点击重新上传 (%.2fMB)", bean.totalSize / UploadBean.SIZE_M);
				} else {
					statusString = String.format("上传失败(%s)", bean.msg);
				}
				TextView statusTextView = (TextView) holder.get(R.id.tv_status);
				statusTextView.setText(statusString);
				statusTextView.setTextColor(0xFFFB5227);
			} else if (bean.status == UploadBean.STATUS_WAITING) {
				String statusString = String.format("等待上传 (%.2fMB)", bean.totalSize / UploadBean.SIZE_M);
				TextView statusTextView = (TextView) holder.get(R.id.tv_status);
				statusTextView.setText(statusString);
				statusTextView.setTextColor(0xFFB4B6B7);
			}

			bean.updateBindViewHolder(holder);
		}

		@Override
		public int getItemViewType(int position) {
			UploadBean bean = mList.get(position);
			// Uploading tasks use view type 0 and all others type 1, matching the order of the two
			// layouts passed in init.
			return bean.status == UploadBean.STATUS_UPLOADING ? 0 : 1;
		}
	}

	/**
	 * 删除或者取消任务
	 *
	 * @param bean
	 */
	private void removeAction(UploadBean bean) {
		// Marks the task failed, drops it from the list, then saves the list so the removal
		// persists.
		bean.status = UploadBean.STATUS_FAILED;
		mList.remove(bean);
		refreshData();
		UploadService.saveData(this);
	}

	/**
	 * 取消或者删除按键点击
	 *
	 * @param bean
	 */
	private void cancelAction(final UploadBean bean) {
		Log.w("UploadTaskActivity", "--------cancel action--------");
		// Finished tasks are removed without asking. A running upload is only stopped: it becomes
		// failed with an empty msg, which shows as interrupted and can be retried by tapping.
		// Waiting and failed tasks need confirmation before they are deleted.
		if (bean.status == UploadBean.STATUS_SUCCESS) {
			removeAction(bean);
		} else if (bean.status == UploadBean.STATUS_UPLOADING) {
			bean.status = UploadBean.STATUS_FAILED;
			bean.msg = "";
			refreshData();
			UploadService.saveData(this);
		} else {
			// The positive button is labelled as cancel, so deletion is tied to the negative
			// button, which is labelled as confirm.
			new MaterialDialog.Builder(this).title("删除提示").content("删除后, 文件将中止上传, 且无法恢复")
					.positiveText("取消").negativeText("确定")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					removeAction(bean);
				}
			})
					.show();
		}
	}

	/**
	 * Item 点击事件
	 *
	 * @param bean
	 */
	private void onItemClick(UploadBean bean) {
		if (bean.status == UploadBean.STATUS_SUCCESS) {
			// A non-zero wid opens that work's page; otherwise the task list page opens. Either
			// way this screen closes.
			if (bean.wid != 0) {
				WebViewActivity.open(context, JsonStr.on()
						.add("url", Oola.with(this).genUrl("&c=Task&a=htFreeCom&wid=" + bean.wid))
						.add("title", bean.getTitle())
						.add("back", true).str());
				finish();
			} else {
				WebViewActivity.open(context, JsonStr.on()
						.add("url", Oola.with(this).genUrl("&c=Task&a=htTaskList&type=14"))
						.add("title", bean.getTitle())
						.add("back", true).str());
				finish();
			}
		} else if (bean.status == UploadBean.STATUS_FAILED && TextUtils.isEmpty(bean.msg)) {
			bean.status = UploadBean.STATUS_WAITING;
			bean.failedCount = 0;
			Intent intent = new Intent(this, UploadService.class);
			intent.setAction(UploadBean.ACTION_NEW);
			startService(intent);
		}
		refreshData();
	}

	public void onEvent(UploadEvent event) {
		// Other event codes are ignored.
		if (event.what == 0) {
			refreshData();
		}
	}

	private void refreshData() {
		// Sorts in place by ascending status value; tasks with the same status keep their relative
		// order because the sort is stable.
		Collections.sort(mList, new Comparator<UploadBean>() {
			@Override
			public int compare(UploadBean ub1, UploadBean ub2) {
				return ub1.status - ub2.status;
			}
		});

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets UploadService events reach onEvent for as long as the activity
		// lives.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Each bean cleans up the holder it was given in updateBindViewHolder, because those views
		// end with this activity.
		for (UploadBean bean : mList) {
			bean.cleanHolder();
		}
	}
}
