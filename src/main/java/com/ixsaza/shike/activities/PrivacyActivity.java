/*
 * Privacy settings screen that sets its title and, when onClick receives the v_black view, opens
 * BlackActivity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.view.View;

import com.ixsaza.qingwanke.R;

/**
 * 隐私设置
 */
public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void findViews() {
    }

    @Override
    protected void init() {
        setTitle(R.string.privacy_title);
    }

    @Override
    protected void setListeners() {

    }

    /**
     * Only the v_black id is acted on; clicks from other views are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.v_black){
            startActivity(new Intent(this, BlackActivity.class));
        }
    }
}
