/*
 * Shows one product's detail page from a JsonObject that setInfo must supply before init runs: an
 * image pager with a position label, title, price, shipping text, HTML-formatted rules, a summary
 * of the chosen options, a list of user reviews and a strip of detail images. init reads each key
 * of that object inside one try block, so a missing key or a null object stops filling at that
 * point and the exception is swallowed. The option row opens a GoodsDetailChooseDialog. That
 * dialog's buy-now path and the buy button both end in commitAction, which writes the selection
 * into the same JSON and hands it as a string to ConfirmOrderActivity.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.ConfirmOrderActivity;
import com.ixsaza.shike.adapters.BeanAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.adapters.ViewPagerAdapter;
import com.ixsaza.shike.utils.DateParser;
import com.ixsaza.shike.views.GoodsDetailChooseDialog;
import com.ixsaza.shike.views.GoodsDetailChooseDialog.Choose;
import com.ixsaza.shike.views.GoodsDetailChooseDialog.OnChooseListener;
import com.ixsaza.shike.views.ScaleToWidthImageList;
import com.ixsaza.shike.views.ScaleToWidthImageView;

import java.util.ArrayList;
import java.util.List;

public class GoodsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Review list adapter, created in init. fillData replaces its backing list wholesale.
     */
    BeanAdapter<JsonObject> adapter;

    private View v_choose;
    private TextView tv_express;
    private TextView tv_name;
    private TextView tv_price;
    private TextView tv_rules;
    private Button bt_buy;
    private ListView lv_evaluation;
    private TextView tv_choose;
    private DisplayImageOptions mAvatarOptions;
    /**
     * One Choose per entry of the "choose" array. It stays null until loadData runs, and onClick
     * and commitAction use that null as the sign that init did not get that far.
     */
    private List<Choose> mChooses;
    private TextView tv_images_index;
    /**
     * Pager pages in image order. Its size is the denominator of the "n/total" label.
     */
    private List<View> mImageViews = new ArrayList<View>();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private ScaleToWidthImageList detailImageView;

    /**
     * Product JSON shared by every step. commitAction also writes order fields back into it.
     */
    private JsonObject mJson;


    /**
     * Stores the reference without copying, so later changes made by commitAction are visible to
     * the caller's object.
     */
    public void setInfo(JsonObject json) {
        mJson = json;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_goods;
    }

    private ViewPager vp_images;

    @Override
    protected void findViews(View root) {
        vp_images = (ViewPager) root.findViewById(R.id.vp_images);
        tv_images_index = (TextView) root.findViewById(R.id.tv_images_index);
        lv_evaluation = (ListView) root.findViewById(R.id.lv_evaluation);
        v_choose = root.findViewById(R.id.v_choose);
        tv_express = (TextView) root.findViewById(R.id.tv_express);
        tv_name = (TextView) root.findViewById(R.id.tv_name);
        tv_price = (TextView) root.findViewById(R.id.tv_price);
        tv_rules = (TextView) root.findViewById(R.id.tv_rules);
        tv_choose = (TextView) root.findViewById(R.id.tv_choose);
        bt_buy = (Button) root.findViewById(R.id.bt_buy);
        detailImageView = (ScaleToWidthImageList) root.findViewById(R.id.iv_detail);
        root.findViewById(R.id.llyt_commont).setOnClickListener(this);
    }

    @Override
    protected void init() {

        // Avatar options: the default avatar stands in for empty or failed URLs, and images are
        // drawn with corners rounded by the dp24 dimension.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp24)))
                .build();
        adapter = new BeanAdapter<JsonObject>(getActivity(), new int[]{R.layout.item_goods_evaluation}) {

            @Override
            public void getView(final int position, ViewHolder holder, JsonObject json) {
                // Hides the divider on the last row only, so the list ends without a trailing
                // separator.
                holder.get(R.id.v_divider).setVisibility(position == adapter.getCount() - 1 ? View.GONE : View.VISIBLE);
                holder.text(R.id.tv_name, json.get("username").getAsString());
                holder.text(R.id.tv_content, json.get("content").getAsString());
                // Formats the ctime value as a millisecond timestamp, as
                // DateParser.formatDateFromTime receives it unchanged.
                holder.text(R.id.tv_date, DateParser.formatDateFromTime("yyyy-MM-dd HH:mm:ss", json.get("ctime").getAsLong()));
                showStar(holder, json.get("star").getAsInt());
                ImageView headImageView = holder.image(R.id.iv_head);
                ImageLoader.getInstance().displayImage(json.get("userface").getAsString(), headImageView, mAvatarOptions);

            }

            // Marks the first star children as selected. For example, star 3 over five child views
            // selects indexes 0 to 2 and clears 3 and 4; a star of 0 or less selects none.
            private void showStar(ViewHolder holder, int star) {
                ViewGroup vg_star = (ViewGroup) holder.get(R.id.vg_star);
                for (int i = 0; i < vg_star.getChildCount(); i++) {
                    vg_star.getChildAt(i).setSelected(i < star);
                }
            }
        };
        lv_evaluation.setAdapter(adapter);
        // Steps run in order, and any exception ends the block silently, so a bad "images" key
        // also skips loadData and the detail images.
        try {
            List<String> urls = new ArrayList<String>();
            tv_name.setText(mJson.get("title").getAsString());
            tv_price.setText("￥"+mJson.get("price").getAsString());
            setAttributeText(tv_rules,mJson.get("rule").getAsJsonArray());

            // A charge of exactly 0 gets the seller-pays wording. Any other value is printed as a
            // float, for example 5 shows as "运费 ￥5.0".
            float shippingcharges = mJson.get("shippingcharges").getAsFloat();
            if (shippingcharges==0){
                tv_express.setText("运费 ￥0 (卖家承担)");
            }else{
                tv_express.setText("运费 ￥"+shippingcharges);
            }

            // Each entry of "images" must be an object with a "path" string.
            JsonArray array = mJson.get("images").getAsJsonArray();
            for(int i=0;i<array.size();i++){
                urls.add(array.get(i).getAsJsonObject().get("path").getAsString());
            }

            showImages(urls);
            loadData();


            // Detail images come from "imagedes" entries with an "imgurl" string and fill the long
            // image strip below the reviews.
            JsonArray imgArray = mJson.get("imagedes").getAsJsonArray();
            List<String> imgList = new ArrayList<String>();
            for(int i=0;i<imgArray.size();i++){
                imgList.add(imgArray.get(i).getAsJsonObject().get("imgurl").getAsString());
            }
            detailImageView.display(imgList);

        } catch (Exception e) {
        }



    }

    /**显示商品图片*/
    private void showImages(List<String> urls) {

        // Creates one pager page per URL and starts its asynchronous load. An empty list leaves
        // the pager empty and the label reads "1/0".
        for (String url : urls) {
            ScaleToWidthImageView iv = new ScaleToWidthImageView(getActivity());
            mImageViews.add(iv);
            mImageLoader.displayImage(url, iv);
        }
        vp_images.setAdapter(new ViewPagerAdapter(mImageViews));
        tv_images_index.setText("1/"+mImageViews.size());
    }
    /**
     * Builds the option data before filling the option summary, because fillChooseDataInView
     * iterates mChooses. It then loads reviews from comment.list.
     */
    private void loadData() {
        mChooses = initChooseData();
        fillChooseDataInView();
        JsonArray body = mJson.get("comment").getAsJsonObject().get("list").getAsJsonArray();
        fillData(body);
    }



    /**
     * Rebuilds the adapter list from the array and notifies once at the end.
     */
    private void fillData(JsonArray body) {
        adapter.list.clear();
        for (int i = 0; i < body.size(); i++) {
            // An element that is not a JSON object throws from getAsJsonObject and is skipped, so
            // the remaining reviews still show.
            try {
                JsonObject item = body.get(i).getAsJsonObject();
                adapter.list.add(item);
            } catch (Exception e) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setListeners() {
        vp_images.addOnPageChangeListener(mPageChangeListener);
        v_choose.setOnClickListener(this);
        bt_buy.setOnClickListener(this);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pages are zero-based, so the first page reads "1/3" when there are three images.
            tv_images_index.setText((position+1)+"/"+mImageViews.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Turns each "choose" entry into a Choose with its display name from key_cn, its key from
     * key_en, index 0 as the initial pick and its key_val strings as the values.
     */
    private List<Choose> initChooseData() {
        List<Choose> list = new ArrayList<Choose>();

        JsonArray array = mJson.get("choose").getAsJsonArray();
        for(int i=0;i<array.size();i++){
            JsonObject obj = array.get(i).getAsJsonObject();
            List<String> items = new ArrayList<String>();
            JsonArray itemArray = obj.get("key_val").getAsJsonArray();
            for (int j=0;j<itemArray.size();j++){
                items.add(itemArray.get(j).getAsString());
            }
            list.add(new Choose(obj.get("key_cn").getAsString(),obj.get("key_en").getAsString(),0, items));


        }

        return list;
    }
    /**
     * Order quantity shown in the summary and multiplied into totalprice. It starts at 1 and only
     * the dialog changes it.
     */
    private int mCount = 1;

    /**
     * Joins each option's currently picked value with two spaces and appends the count, for
     * example "Red  L  1个".
     */
    private void fillChooseDataInView() {
        StringBuilder sb = new StringBuilder();
        for (Choose choose : mChooses) {
            String value = choose.getValues().get(choose.getChoose());
            sb.append(value).append("  ");
        }
        sb.append(mCount).append("个");
        tv_choose.setText(sb.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_choose:
                // mChooses is null when init failed before loadData, and the dialog is not opened
                // then.
                if (mChooses == null) {
                    break;
                }
                GoodsDetailChooseDialog dialog = new GoodsDetailChooseDialog(getActivity(), mChooses, mCount, new OnChooseListener() {
                    @Override
                    public void onChoose(List<Choose> chooses, int num, boolean isBuyNow) {
                        // Only the quantity is taken from the callback. The summary is rebuilt
                        // from mChooses.
                        mCount = num;
                        fillChooseDataInView();
                        if(isBuyNow){
                            commitAction();
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.bt_buy:
                commitAction();
                break;
            case R.id.llyt_commont:{
                // Asks whatever receives this broadcast action to switch to page 2.
                Intent intent = new Intent("GoodsDetailActivity.ShowPage");
                intent.putExtra("page",2);
                this.getActivity().sendBroadcast(intent);
            }
            break;
        }
    }
    /**
     * Renders each rule as a bold, dark title, a line break and the value with newlines turned
     * into <br>, with an empty paragraph between rules but not after the last one.
     */
    private void setAttributeText(TextView textView, JsonArray array) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<array.size();i++){
            JsonObject json = array.get(i).getAsJsonObject();
            String title = json.get("title").getAsString();
            String value = json.get("value").getAsString();
            sb.append("<b><font color=\"#020202\" >").append(title).append("</font></b>");
            sb.append("<br>");
            sb.append(value.replace("\n","<br>"));
            if(i<array.size()-1){
                sb.append("<p></p>");
            }
        }
        textView.setText(Html.fromHtml(sb.toString()));
    }


    /**
     * Writes order fields into mJson itself, so a later call overwrites the earlier ones. Does
     * nothing when setInfo() was never called or init() stopped before loadData() read the choices.
     */
    private void commitAction(){

        if(mJson!=null && mChooses!=null) {
            Intent intent = new Intent(getActivity(),ConfirmOrderActivity.class);
            mJson.addProperty("ordercount", "" + mCount);
            JsonObject chooseJson = new JsonObject();
            String classify = "";
            for (Choose choose : mChooses) {
                // Records each option as key to its picked value and builds a display string in
                // the same two-space format as the summary.
                chooseJson.addProperty(choose.getKey(), choose.getValues().get(choose.getChoose()));
                classify+=choose.getValues().get(choose.getChoose());
                classify+="  ";
            }
            // Replaces the "choose" array that initChooseData reads with an object mapping each
            // key to its picked value.
            mJson.add("choose", chooseJson);
            mJson.addProperty("name","");
            mJson.addProperty("phone","");
            mJson.addProperty("address","");
            mJson.addProperty("classify",classify);
            // Total is unit price times quantity plus one shipping charge, computed as floats. For
            // example, price 12.5, count 2 and shipping 5 give 30.0.
            mJson.addProperty("totalprice",mJson.get("price").getAsFloat()*mCount+mJson.get("shippingcharges").getAsFloat());
            mJson.addProperty("shippingcharges",mJson.get("shippingcharges").getAsString());
            intent.putExtra("jsonString",mJson.toString());
            this.startActivity(intent);
        }
    }
}
