/*
 * Shows one product in three tabbed fragments (goods, detail, evaluation) after loading it by the
 * "pid" extra. The tab row stays hidden until the load succeeds; the ContentStatusView shows the
 * load failing and retries on tap. On success the "code" extra is added to the product JSON, each
 * fragment gets that JSON, and the first tab opens. Tabs switch by hiding the current fragment and
 * adding or showing the target, either from a tap on a title or from a SHOW_PAGE broadcast
 * carrying a "page" index. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ixsaza.shike.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.fragments.GoodsDetailFragment;
import com.ixsaza.shike.fragments.GoodsEvaluationFragment;
import com.ixsaza.shike.fragments.GoodsFragment;
import com.ixsaza.shike.views.ContentStatusView;

import java.util.ArrayList;
import java.util.List;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Broadcast action another screen can send, with an int "page" extra, to switch this screen's
     * tab.
     */
    public static final String SHOW_PAGE = "GoodsDetailActivity.ShowPage";
    private ViewGroup vg_titles;
    private String mPid;
    private String mCode;
    private ContentStatusView mCsv;

    /**
     * Child i of vg_titles opens mFragments entry i; the order goods, detail, evaluation is set in
     * updateGoods.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    /**
     * Tracks the visible fragment so showPage can hide it and skip reselecting the same tab.
     */
    private Fragment mCurrentFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_goods_detail;
    }

    @Override
    protected void findViews() {
        vg_titles = (ViewGroup) findViewById(R.id.vg_titles);
        // Hidden so no tab can be tapped before mFragments is filled.
        vg_titles.setVisibility(View.GONE);
        mCsv = (ContentStatusView) findViewById(R.id.csv);
    }

    @Override
    protected void init() {
        mPid = getIntent().getStringExtra("pid");
        mCode = getIntent().getStringExtra("code");
        updateGoodsDetailById(mPid);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.v_back).setOnClickListener(this);
        for (int i = 0; i < vg_titles.getChildCount(); i++) {
            vg_titles.getChildAt(i).setOnClickListener(this);
        }
        // Retry shows progress and repeats the same request.
        mCsv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCsv.progress();
                updateGoodsDetailById(mPid);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_back) {
            onBackPressed();
        } else {
            // Any clicked view other than the back button is a title child, so its position among
            // vg_titles is the tab index.
            showPage(vg_titles.indexOfChild(v));
        }
    }

    /**
     * index must be below mFragments.size(), so this needs a successful load first. Fragments are
     * added once and later only hidden or shown, so each keeps its state between switches.
     */
    private void showPage(int index) {
        for (int i = 0; i < vg_titles.getChildCount(); i++) {
            vg_titles.getChildAt(i).setSelected(index == i);
        }
        Fragment to = mFragments.get(index);
        // Selecting the tab already shown only refreshes the title highlights.
        if (mCurrentFragment != to) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (mCurrentFragment != null) {
                transaction.hide(mCurrentFragment);
            }
            // A fragment is added to vg_content the first time it is shown and only shown after
            // that.
            if (!to.isAdded()) {
                transaction.add(R.id.vg_content, to);
            } else {
                transaction.show(to);
            }
            mCurrentFragment = to;
            // Allows the switch to be committed even after the activity's state has been saved,
            // for example when the broadcast arrives while this screen is in the background.
            transaction.commitAllowingStateLoss();
        }
    }

    private void updateGoods(JsonObject json) {
        // The tabs become usable only now, once all three fragments exist.
        vg_titles.setVisibility(View.VISIBLE);
        GoodsFragment goodsFragment = new GoodsFragment();
        goodsFragment.setInfo(json);
        mFragments.add(goodsFragment);

        GoodsDetailFragment goodsDetailFragment = new GoodsDetailFragment();
        goodsDetailFragment.setInfo(json);
        mFragments.add(goodsDetailFragment);

        GoodsEvaluationFragment goodsEvaluationFragment = new GoodsEvaluationFragment();
        goodsEvaluationFragment.setInfo(json);
        mFragments.add(goodsEvaluationFragment);
        // Opens the goods tab first.
        showPage(0);
    }

    private void updateGoodsDetailById(String pid) {
        Oola.with(this).post(M.getProductById, JsonStr.on().add("pid", pid).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    JsonObject data = result.get("body").getAsJsonObject();
                    // The "code" extra from the intent travels inside the product JSON each
                    // fragment receives.
                    data.addProperty("code", mCode);
                    updateGoods(data);
                    mCsv.success();
                } else {
                    mCsv.fail();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                mCsv.fail();
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SHOW_PAGE.equals(intent.getAction())) {
                // Without a "page" extra it opens index 1, the detail tab.
                int page = intent.getIntExtra("page", 1);
                showPage(page);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHOW_PAGE);
        // Registered after super.onCreate and kept until onDestroy, so the tab can also be
        // switched while this screen is not in front.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
