/*
 * Shows review counts and four review-list pages in a ViewPager paired with title views. findViews
 * reads comment.count from the JSON given by setInfo to fill the total, good, middle and bad
 * counts, so setInfo must come before the view is built. init creates one
 * GoodsEvaluationListFragment per type code 0 to 3 for the product pid. showPage keeps the
 * selected title and the pager position in step for both clicks and swipes.
 */
package com.ixsaza.shike.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.FragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class GoodsEvaluationFragment extends BaseFragment implements View.OnClickListener {

	private ViewGroup vg_titles;
	private ViewPager vp_content;
	private List<BaseFragment> mFragments = new ArrayList<>();
	private JsonObject mJson;

	public void setInfo(JsonObject json) {
		mJson = json;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods_evaluation;
	}

	@Override
	protected void findViews(View root) {
		vg_titles = (ViewGroup) root.findViewById(R.id.vg_titles);
		vp_content = (ViewPager) root.findViewById(R.id.vp_content);

		TextView allTextView = (TextView) root.findViewById(R.id.tv_all);
		TextView goodTextView = (TextView) root.findViewById(R.id.tv_good);
		TextView middleTextView = (TextView) root.findViewById(R.id.tv_middel);
		TextView badTextView = (TextView) root.findViewById(R.id.tv_bad);

		// Each count is shown as the string form of its JSON value, and every one of the four keys
		// must exist.
		JsonObject countJson = mJson.get("comment").getAsJsonObject().get("count").getAsJsonObject();
		allTextView.setText(countJson.get("total").getAsString());
		goodTextView.setText(countJson.get("good").getAsString());
		middleTextView.setText(countJson.get("middle").getAsString());
		badTextView.setText(countJson.get("bad").getAsString());
	}

	@Override
	protected void init() {
		String pid = mJson.get("pid").getAsString();

		// Type codes 0 through 3 are passed as strings in page order, so the title views must be
		// laid out in that same order.
		GoodsEvaluationListFragment fragment = new GoodsEvaluationListFragment();
		fragment.setParams(pid, "0");
		mFragments.add(fragment);

		GoodsEvaluationListFragment fragment1 = new GoodsEvaluationListFragment();
		fragment1.setParams(pid, "1");
		mFragments.add(fragment1);

		GoodsEvaluationListFragment fragment2 = new GoodsEvaluationListFragment();
		fragment2.setParams(pid, "2");
		mFragments.add(fragment2);

		GoodsEvaluationListFragment fragment3 = new GoodsEvaluationListFragment();
		fragment3.setParams(pid, "3");
		mFragments.add(fragment3);

		vp_content.setAdapter(new FragmentAdapter(getChildFragmentManager(), mFragments));
		// Keeps all four lists alive, so their loaded rows and scroll position survive swiping
		// between them.
		vp_content.setOffscreenPageLimit(mFragments.size());
		showPage(0);
	}

	/**
	 * Highlights only the matching title and moves the pager only when it is elsewhere, avoiding a
	 * repeat set from onPageSelected.
	 */
	private void showPage(int index) {
		for (int i = 0; i < vg_titles.getChildCount(); i++) {
			vg_titles.getChildAt(i).setSelected(index == i);
		}
		if (index != vp_content.getCurrentItem()) {
			vp_content.setCurrentItem(index, true);
		}
	}

	@Override
	protected void setListeners() {
		for (int i = 0; i < vg_titles.getChildCount(); i++) {
			vg_titles.getChildAt(i).setOnClickListener(this);
		}
		vp_content.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The clicked title's child index is taken as the page index.
		showPage(vg_titles.indexOfChild(v));
	}
}
