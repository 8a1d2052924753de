package com.ixsaza.shike.fragments;

import android.view.View;

import com.ixsaza.qingwanke.R;

public class GoodsDetailParamFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods_detail_param;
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
