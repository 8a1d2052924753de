/*
 * Builds the settings screen as a RecyclerView of JsonObject rows. Each row is either a text entry
 * or a spacer gap, and its "type" property chooses the layout. Clicks on text rows are routed by
 * their display name to the chat background, blacklist or account-switch screens. The
 * account-switch row is added only when the stored "pc" flag is set. Switching accounts asks for
 * confirmation first when the saved profile has no phone number.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.chat.ChatBgSettingActivity;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.util.Prefs;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class SettingsActivity extends BaseActivity {

	private RecyclerView recyclerView;
	RecyclerAdapter<JsonObject> adapter;

	/**
	 * These values are written into each row's "type" property and read back both for the view
	 * type and for click dispatch.
	 */
	public static final int ITEM_TEXT = 0;
	public static final int ITEM_GAP = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_settings;
	}

	@Override
	protected void findViews() {
		// The layouts are listed in the same order as ITEM_TEXT (0) and ITEM_GAP (1).
		adapter = new RecyclerAdapter<JsonObject>(context, new int[] { R.layout.item_me_text, R.layout.item_gap }) {

			@Override
			public int getItemViewType(int position) {
				int type = ITEM_TEXT;
				// A row without a readable integer "type" falls back to the text layout instead of
				// failing.
				try {
					type = list.get(position).get("type").getAsInt();
				} catch (Exception e) {

				}
				return type;
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position, JsonObject bean) {
				int type = getItemViewType(position);
				// Gap rows have no fields to fill, so only text rows are bound.
				switch (type) {
				case ITEM_TEXT:
					holder.image(com.ixsaza.chat.R.id.icon).setImageResource(bean.get("icon").getAsInt());
					holder.text(R.id.name, bean.get("name").getAsString());
					holder.get(R.id.arrow).setVisibility(bean.get("arrow").getAsBoolean() ? View.VISIBLE : View.INVISIBLE);
					break;
				}
			}
		};
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JsonObject json = adapter.list.get(position);
				int type = json.get("type").getAsInt();
				// Actions are matched on the row's display name, so a label changed in the list
				// below must also be changed here, or the row stops responding.
				switch (type) {
				case ITEM_TEXT:
					String name = json.get("name").getAsString();
					if ("聊天背景".equals(name)) {
						startActivity(new Intent(context, ChatBgSettingActivity.class));
					} else if("黑名单管理".equals(name)) {
						startActivity(new Intent(context,BlackActivity.class));
					}else if ("切换账号".equals(name)) {
						// 切换前要检测是否绑定过手机，未绑定则对话框提示
						JsonObject user = Prefs.with(context).getJson("UserProfile");
						// A profile with a missing or empty "phone" gets a warning dialog that
						// data such as income will be lost. Only its positive button goes on to
						// ChangeUserActivity; the other button just closes the dialog.
						if (!user.has("phone") || TextUtils.isEmpty(user.get("phone").getAsString())) {
							// 提示
							new MaterialDialog.Builder(context).theme(Theme.LIGHT).
									content("你的账号未绑定手机，切换后当前账号的收入等信息将被清空，且无法恢复，确认切换吗？")
									.negativeText("取消").positiveText("继续切换")
									.callback(new MaterialDialog.ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											startActivity(new Intent(context, ChangeUserActivity.class));
										}
									}).show();
						} else {
							startActivity(new Intent(context, ChangeUserActivity.class));
						}
					}
					break;
				}
			}
		});

		// Row order on screen: a gap, the blacklist and chat background entries, another gap, then
		// the optional account switch.
		adapter.list.add(itemGap());
		adapter.list.add(itemText(0, "黑名单管理", "", 0, true));
		//加上聊天背景
		adapter.list.add(itemText(0, "聊天背景", "", 0, true));
		adapter.list.add(itemGap());
		// If the "pc" flag is missing it defaults to false, so the account-switch row is left out.
		if (Prefs.with(context).getFFKey("pc", false)) {
			adapter.list.add(itemText(0, "切换账号", "", 0, true));
		}

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
				.color(0x99D8D8D8).sizeResId(R.dimen.divider_height)
				.marginResId(R.dimen.divider_margin, R.dimen.divider_margin).build());
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
	}

	private JsonObject itemText(int icon, String name, String key, int hintColor, boolean arrow) {
		JsonObject json = new JsonObject();
		json.addProperty("icon", icon);
		json.addProperty("name", name);
		json.addProperty("key", key);
		json.addProperty("hintColor", hintColor);
		json.addProperty("arrow", arrow);
		json.addProperty("type", ITEM_TEXT);
		return json;
	}

	private JsonObject itemGap() {
		JsonObject json = new JsonObject();
		json.addProperty("type", ITEM_GAP);
		return json;
	}

	@Override
	protected void init() {
		setTitle(com.ixsaza.chat.R.string.settings);
	}

	@Override
	protected void setListeners() {
	}
}
