/*
 * Shows product details as three swipeable pages in a ViewPager kept in step with a row of title
 * views: an image list from the "imagedes" array, then two text pages built from the "model" and
 * "afterservice" arrays. setInfo must supply the JSON before init runs, because init and the image
 * page's findViews both read it. showPage is the single point that marks the selected title and
 * moves the pager, and it is reached from the initial setup, title clicks and page swipes.
 */
package com.ixsaza.shike.fragments;

import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.FragmentAdapter;
import com.ixsaza.shike.views.ScaleToWidthImageList;

import java.util.ArrayList;
import java.util.List;

public class GoodsDetailFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Title views; the child index of each one is the page index it selects.
	 */
	private ViewGroup vg_titles;
	private ViewPager vp_content;
	/**
	 * Pages in display order: introduction images, model details, after-service details.
	 */
	private List<BaseFragment> mFragments = new ArrayList<>();
	private JsonObject mJson;

	public void setInfo(JsonObject json) {
		mJson = json;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_goods_detail;
	}

	@Override
	protected void findViews(View root) {
		vg_titles = (ViewGroup) root.findViewById(R.id.vg_titles);
		vp_content = (ViewPager) root.findViewById(R.id.vp_content);
	}

	@Override
	protected void init() {
		mFragments.add(getIntroduceFragment());

		// Both keys must be present and hold arrays; Gson returns null for a missing key, so init
		// would fail on it.
		JsonArray detailArray = mJson.get("model").getAsJsonArray();
		mFragments.add(getDetailFragment(detailArray));

		JsonArray afterserviceArray = mJson.get("afterservice").getAsJsonArray();
		mFragments.add(getDetailFragment(afterserviceArray));

		vp_content.setAdapter(new FragmentAdapter(getChildFragmentManager(), mFragments));
		// A limit equal to the page count keeps all three pages alive, so swiping back does not
		// rebuild them.
		vp_content.setOffscreenPageLimit(mFragments.size());
		showPage(0);
	}

	/**
	 * Selects only the title whose index matches, and moves the pager only when it is not already
	 * there, so a call coming from onPageSelected does not set the item again.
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
		vp_content.addOnPageChangeListener(mPageChangeListener);
		for (int i = 0; i < vg_titles.getChildCount(); i++) {
			vg_titles.getChildAt(i).setOnClickListener(this);
		}
	}

	/**
	 * 页码改变监听
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			showPage(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public void onClick(View v) {
		// Title order in the layout must match page order, since the child index is used directly
		// as the page index.
		showPage(vg_titles.indexOfChild(v));
	}

	/**
	 * Anonymous page that reads mJson's "imagedes" when its view is built, collecting each entry's
	 * "imgurl" in order for the image list.
	 */
	private BaseFragment getIntroduceFragment() {
		return new BaseFragment() {

			@Override
			protected int getLayoutId() {
				return R.layout.fragment_goods_detail_introduce;
			}

			@Override
			protected void findViews(View root) {
				ScaleToWidthImageList imageView = (ScaleToWidthImageList) root.findViewById(R.id.iv_detail);
				JsonArray imgArray = mJson.get("imagedes").getAsJsonArray();
				List<String> imgList = new ArrayList<>();
				for (int i = 0; i < imgArray.size(); i++) {
					imgList.add(imgArray.get(i).getAsJsonObject().get("imgurl").getAsString());
				}

				imageView.display(imgList);
			}

			@Override
			protected void init() {

			}

			@Override
			protected void setListeners() {

			}
		};
	}

	/**
	 * The array is captured final so each page renders its own entries; both text pages share one
	 * layout.
	 */
	private BaseFragment getDetailFragment(final JsonArray array) {
		return new BaseFragment() {

			@Override
			protected int getLayoutId() {
				return R.layout.fragment_goods_detail_after;
			}

			@Override
			protected void findViews(View root) {
				TextView contentTextView = (TextView) root.findViewById(R.id.tv_content);
				setAttributeText(contentTextView, array);
			}

			@Override
			protected void init() {

			}

			@Override
			protected void setListeners() {

			}
		};
	}

	/**
	 * Builds HTML in which each entry is a bold dark title, a line break, then the value with
	 * newlines turned into line breaks, with an empty paragraph between entries. Example: two
	 * entries give title1, break, value1, paragraph, title2, break, value2, with no separator
	 * after the last.
	 */
	private void setAttributeText(TextView textView, JsonArray array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.size(); i++) {
			JsonObject json = array.get(i).getAsJsonObject();
			String title = json.get("title").getAsString();
			String value = json.get("value").getAsString();

			sb.append("<b><font color=\"#020202\" >").append(title).append("</font></b>");
			sb.append("<br>");
			sb.append(value.replace("\n", "<br>"));
			if (i < array.size() - 1) {
				sb.append("<p></p>");
			}
		}

		textView.setText(Html.fromHtml(sb.toString()));
	}
}
