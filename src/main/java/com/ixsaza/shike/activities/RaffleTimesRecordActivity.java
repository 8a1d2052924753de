/*
 * Shows the raffle-times record list by placing a RecordFragment in the container of the shared
 * lot-income layout, and titles the screen from a string resource.
 */
package com.ixsaza.shike.activities;

import android.os.Bundle;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.fragments.RecordFragment;

/**
 * Hosts the raffle-times records (RecordFragment) the way LotIncomeActivity hosts its fragment.
 */
public class RaffleTimesRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on a fresh start: after recreation the fragment manager restores
        // it, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RecordFragment()).commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lot_income;
    }

    @Override
    protected void findViews() {
    }

    @Override
    protected void init() {
        setTitle(R.string.lb_raffle_times_record);
    }

    @Override
    protected void setListeners() {
    }
}
