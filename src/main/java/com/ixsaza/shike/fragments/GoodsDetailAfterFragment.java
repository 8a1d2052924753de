/*
 * Fragment that only inflates a fixed layout; its view, init and listener hooks are all empty.
 */
package com.ixsaza.shike.fragments;

import android.view.View;

import com.ixsaza.qingwanke.R;

public class GoodsDetailAfterFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods_detail_after;
	}

	@Override
	protected void findViews(View root) {

	}

	@Override
	protected void init() {

	}

	@Override
	protected void setListeners() {

	}
}
