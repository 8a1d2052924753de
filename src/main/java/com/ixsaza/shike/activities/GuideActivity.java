package com.ixsaza.shike.activities;

/**
 * Returns layout id 0 and leaves every setup hook empty.
 */
public class GuideActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {

    }

    @Override
    protected void setListeners() {

    }
}
