/*
 * Hosts a LotRecordFragment in the container view of the activity_lot_income layout. The fragment
 * is added only on a fresh start. When savedInstanceState is present, the fragment manager
 * restores the fragment added earlier, and adding again would put a second copy in the container.
 */
package com.ixsaza.shike.activities;

import android.os.Bundle;

import com.ixsaza.chat.R;
import com.ixsaza.shike.fragments.LotRecordFragment;

public class LotIncomeActivity extends BaseActivity {
    private LotRecordFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new LotRecordFragment();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return com.ixsaza.qingwanke.R.layout.activity_lot_income;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        setTitle(com.ixsaza.qingwanke.R.string.income_raffle);

    }

    @Override
    protected void setListeners() {

    }
}
