/*
 * Main screen with a bottom tab bar built from the tab JSON saved under tabJson, or from the
 * default tabs. Tabs of type 0 show the message fragment and the others a web page. Each fragment
 * is created on first selection and afterwards only hidden or shown. Push payloads from the
 * launching or a new intent, and from sticky events, are routed through JsonJump. Task and lottery
 * events switch tabs, and chat counts set badges on message tabs.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.ChatCountTipsEvent;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.event.JPushEvent;
import com.ixsaza.shike.fragments.MessageFragment;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.utils.JsonJump;
import com.ixsaza.shike.utils.LoadingLogic;
import com.ixsaza.shike.utils.WebUtil;
import com.ixsaza.shike.views.BadgeView;
import com.ixsaza.util.Prefs;

import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

/**
 * 主界面:底部标签(服务器配置 tabJson,否则默认配置),type 1 为网页,type 0 为消息
 */
public class MainActivity extends BaseActivity {
    private LinearLayout tabBar;
    private JsonArray tabs;
    /**
     * One slot per tab, filled lazily by showTab; current is -1 until the first tab is shown.
     */
    private Fragment[] fragments;
    private int current = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void findViews() {
        tabBar = (LinearLayout) findViewById(R.id.tab_bar);
    }

    @Override
    protected void init() {
        tabs = new JsonParser().parse(Prefs.with(this).getString("tabJson", LoadingLogic.DEFAULT_TABS)).getAsJsonArray();
        fragments = new Fragment[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            JsonObject tab = tabs.get(i).getAsJsonObject();
            View item = LayoutInflater.from(this).inflate(R.layout.item_main_tab, tabBar, false);
            TextView title = (TextView) item.findViewById(R.id.tab_title);
            title.setText(tab.get("title").getAsString());
            // The icon name is looked up as a drawable resource; an unknown name yields 0, which
            // leaves the tab without an icon.
            int icon = getResources().getIdentifier(tab.get("android_ico").getAsString(), "drawable", getPackageName());
            title.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
            tabBar.addView(item);
        }
        // Tab 0 is selected first, then any push payload in the launching intent is acted on.
        showTab(0);
        jump(getIntent());
        WebUtil.getInstance().checkUpdate();
    }

    @Override
    protected void setListeners() {

    }

    private void showTab(int index) {
        // Reselecting the current tab returns early and commits nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(fragments[current]);
            tabBar.getChildAt(current).setSelected(false);
        }
        if (fragments[index] == null) {
            JsonObject tab = tabs.get(index).getAsJsonObject();
            if (tab.get("type").getAsInt() == 0) {
                fragments[index] = new MessageFragment();
            } else {
                // Web tabs get the tab url expanded by genUrl, plus back and finish flags set to
                // false, all passed as one JSON string.
                fragments[index] = WebViewFragment.from(JsonStr.on().add("url", Oola.with(this).genUrl(tab.get("url").getAsString())).add("back", false).add("finish", false).str());
            }
            ft.add(R.id.container, fragments[index]);
        } else {
            ft.show(fragments[index]);
        }
        // commitAllowingStateLoss lets the switch run even after the state was saved, as can
        // happen when an event arrives, instead of throwing.
        ft.commitAllowingStateLoss();
        tabBar.getChildAt(index).setSelected(true);
        current = index;
    }

    private void showTab(String url) {
        for (int i = 0; i < tabs.size(); i++) {
            // Matches by substring, and every matching tab is shown in turn, so the last match
            // ends up selected; with no match nothing changes.
            if (tabs.get(i).getAsJsonObject().get("url").getAsString().contains(url)) {
                showTab(i);
            }
        }
    }

    private void jump(Intent intent) {
        String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        if (extra != null) {
            // The extra is removed before acting so the same intent doesn't trigger the jump
            // again.
            intent.removeExtra(JPushInterface.EXTRA_EXTRA);
            JsonJump.exec(this, JsonStr.from(extra));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        jump(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the screen, so the check avoids a second registration;
        // registerSticky also delivers sticky events posted earlier.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /** Caches the profile under "UserProfile" (photos under "UserPhoto") for the screens the 我 page opens. */
    @Override
    protected void onResume() {
        super.onResume();
        Oola.with(this).post(M.me, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    JsonObject data = result.get("body").getAsJsonObject();
                    if (TextUtils.isEmpty(data.get("icon").getAsString())) {
                        data.addProperty("icon", "drawable://" + R.drawable.ic_avatar_default);
                    }
                    if (data.has("imglist")) {
                        Prefs.with(MainActivity.this).save("UserPhoto", data.remove("imglist").toString());
                    }
                    Prefs.with(MainActivity.this).save("UserProfile", data);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(JPushEvent event) {
        // Removing the sticky event stops it from being delivered again at the next registration.
        EventBus.getDefault().removeStickyEvent(event);
        JsonJump.exec(this, JsonStr.from(event.message));
    }

    public void onEvent(DoTaskEvent event) {
        showTab(0);
    }

    public void onEvent(DoLotEvent event) {
        showTab("a=htDoLot");
    }

    public void onEventMainThread(ChatCountTipsEvent event) {
        // Runs on the main thread because it changes views; every type 0 tab gets the same count.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getAsJsonObject().get("type").getAsInt() == 0) {
                ((BadgeView) tabBar.getChildAt(i).findViewById(R.id.badge)).setBadgeCount(event.count);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = fragments[current];
        // A web tab that reports it handled back stops here; otherwise the task goes to the
        // background instead of this activity finishing.
        if (fragment instanceof WebViewFragment && ((WebViewFragment) fragment).onBackPressed()) {
            return;
        }
        moveTaskToBack(true);
    }
}
