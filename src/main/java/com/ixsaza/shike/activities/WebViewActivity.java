/*
 * Opens a web page screen. open() puts the JSON argument into the intent, init() builds a
 * WebViewFragment from that extra and adds it, and a back press goes to the fragment first,
 * falling back to the default only when the fragment does not consume it.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.fragments.WebViewFragment;

/**
 * 打开一个网页,参数为 WebViewFragment 读取的 json(url,title,back,toolbar,finish)
 */
public class WebViewActivity extends BaseActivity {
    private WebViewFragment fragment;

    public static void open(Context context, String json) {
        Intent intent = new Intent(context, WebViewActivity.class).putExtra(WebViewFragment.EXTRA_DATA, json);
        // Starting an activity from a non-activity context, such as the application, needs the
        // new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        fragment = WebViewFragment.from(getIntent().getStringExtra(WebViewFragment.EXTRA_DATA));
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
