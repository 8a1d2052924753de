/*
 * Hosts two tabs of invite income, each an InviteIncomeFragment created with "1" or "2" as its
 * first argument and an empty second one. findViews adds both tabs and calls TabPager.setup only
 * afterwards, so both are in place when the pager is wired.
 */
package com.ixsaza.shike.activities;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.fragments.InviteIncomeFragment;
import com.ixsaza.shike.views.TabPager;

public class InviteIncomeActivity extends BaseActivity {


    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_income;
    }

    @Override
    protected void findViews() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPager tabPager = new TabPager(this, tabLayout, viewPager);
        tabPager.addTab("成功邀请", InviteIncomeFragment.newInstance("1", ""));
        tabPager.addTab("暂未完成任务", InviteIncomeFragment.newInstance("2", ""));
        tabPager.setup();
    }

    @Override
    protected void init() {
        setTitle(R.string.income_invite);
    }

    @Override
    protected void setListeners() {

    }
}
