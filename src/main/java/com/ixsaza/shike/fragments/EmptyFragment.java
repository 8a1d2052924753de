/*
 * Fragment that shows a fixed layout whose exit view finishes the hosting activity; it loads no
 * data and its init and listener hooks are empty.
 */
package com.ixsaza.shike.fragments;

import android.view.View;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.ViewHolder;

/**
 * 空页面
 */
public class EmptyFragment extends BaseFragment {

	/**
	 * Packs the two parameters into the fragment arguments through getBundle; nothing in this
	 * class reads them back.
	 */
	public static EmptyFragment newInstance(String param1, String param2) {
		EmptyFragment fragment = new EmptyFragment();
		fragment.setArguments(getBundle(param1, param2));
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_empty;
	}

	@Override
	protected void findViews(View root) {
		// The exit view is looked up through the shared ViewHolder for the root, and clicking it
		// closes the whole activity.
		ViewHolder.getViewHolder(root).get(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	@Override
	protected void init() {
	}

	@Override
	protected void setListeners() {
	}
}
