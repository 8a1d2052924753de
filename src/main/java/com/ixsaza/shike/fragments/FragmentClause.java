/*
 * Fragment that only displays a static layout; choosing the action-bar home item finishes the
 * hosting activity, and its view, init and listener hooks do nothing.
 */
package com.ixsaza.shike.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ixsaza.qingwanke.R;

/**
 * 使用协议，只做展示，没数据
 * 
 */
public class FragmentClause extends BaseFragment {

	/**
	 * Packs the two parameters into arguments through getBundle; nothing in this class reads them.
	 */
	public static FragmentClause newInstance(String param1, String param2) {
		FragmentClause fragment = new FragmentClause();
		Bundle args = getBundle(param1, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentClause() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumes the home item by finishing the activity and returning true; every other item
		// falls through to the superclass.
		case android.R.id.home:{
			getActivity().finish();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_clause;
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
