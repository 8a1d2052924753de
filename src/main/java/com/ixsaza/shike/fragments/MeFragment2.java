/*
 * Shows the signed-in user's own page as one scrolling list: a header with avatar, blurred
 * backdrop, counts and age, then text rows that open further screens. Each row is a small
 * JsonObject descriptor in the adapter's list, while the profile sits in the json field; text rows
 * look up their value in that profile by the descriptor's key. init builds and attaches the
 * adapter, shows the profile cached in Prefs, then calls loadData, whose success path saves the
 * fresh profile and passes it to updateData. updateData fills the row list on its first call only,
 * and on every call adds phone and WeChat texts to the profile before refreshing.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.MyQrActivity;
import com.ixsaza.shike.activities.OrderActivity;
import com.ixsaza.shike.activities.ProfileActivity;
import com.ixsaza.shike.activities.RaffleTimesRecordActivity;
import com.ixsaza.shike.activities.RelationActivity;
import com.ixsaza.shike.activities.SettingsActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.FastBlurUtil;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ContentStatusView;
import com.ixsaza.shike.views.ZoomImageRecyclerView;
import com.ixsaza.util.Prefs;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeFragment2 extends BaseFragment {
    /**
     * Row kinds stored under each descriptor's type key. Their values 0, 1 and 2 follow the order
     * of the three layouts handed to the adapter in init: text, gap, header.
     */
    public static final int ITEM_TEXT=0;
    public static final int ITEM_GAP=1;
    public static final int ITEM_HEADER=2;
    RecyclerAdapter<JsonObject> adapter;
    /**
     * Profile currently shown. updateData replaces it, and every bind reads it, as does the
     * header's blur callback, so rows can bind only once it has been set.
     */
    JsonObject json;
    /**
     * Matches the bd birthday string the header parses into an age.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private DisplayImageOptions mAvatarOptions;
    private ZoomImageRecyclerView recyclerView;
    ImageView head;
    private ContentStatusView contentStatusView;

    @Override
    protected void init() {
        // Avatar images are cached in memory and on disk, follow EXIF orientation and get corners
        // rounded by the dp64 dimension.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp64))).build();
        adapter=new RecyclerAdapter<JsonObject>(context, R.layout.item_me_text,R.layout.item_gap,R.layout.item_me_header) {

            @Override
            public int getItemViewType(int position) {
                // A row without a readable type, or an out-of-range position, falls back to the
                // text layout instead of throwing.
                int type=ITEM_TEXT;
                try {
                    type=this.list.get(position).get("type").getAsInt();
                }catch (Exception e){}
                return type;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position,final JsonObject bean) {
                switch (getItemViewType(position)){
                    case ITEM_TEXT:{
                        holder.image(R.id.icon).setImageResource(bean.get("icon").getAsInt());
                        holder.text(R.id.name,bean.get("name").getAsString());
                        // key names the profile field shown on the right. A row built with an
                        // empty key, or whose field is absent, shows an empty value. For 我的金币 the
                        // key pt_gc shows the profile's gold count.
                        String k=bean.get("key").getAsString();
                        if (json.has(k)) {
                            String v = json.get(k).getAsString();
                            holder.text(R.id.value, v);
                        }else{
                            holder.text(R.id.value,"");
                        }
                        // hintColor is an ARGB int. The rows built with 0 get fully transparent
                        // value text, which matters only if they carry a value.
                        holder.text(R.id.value).setTextColor(bean.get("hintColor").getAsInt());
                        // INVISIBLE rather than GONE keeps the arrow's space in the layout whether
                        // or not it shows.
                        holder.get(R.id.arrow).setVisibility(bean.get("arrow").getAsBoolean()?View.VISIBLE:View.INVISIBLE);
                        break;
                    }
                    case ITEM_HEADER:{
                        // Any exception in the header ends its binding at that point, so the
                        // fields and listeners below it are left as the recycled view had them.
                        try {
                            // A profile without icon skips the avatar, zoom view and blur, but the
                            // rest of the header still binds.
                            if(json.has("icon")) {
                                head = holder.image(R.id.civ_avatar);
                                ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), holder.image(R.id.civ_avatar), mAvatarOptions);
                                final ImageView blurImageView = (ImageView) holder.get(R.id.iv_blur);
                                recyclerView.setZoomView(holder.itemView());
                                // The tag records which icon URL the backdrop was last blurred
                                // from. Rebinding the header for the same URL therefore skips the
                                // load and blur, while a new URL or a fresh view repeats them.
                                if (blurImageView.getTag() == null || !blurImageView.getTag().equals(json.get("icon").getAsString())) {
                                    ImageLoader.getInstance().loadImage(json.get("icon").getAsString(), new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            Log.v("view","onLoadingComplete 模糊");
                                            try {
                                                // The bitmap is first cut to the backdrop view's
                                                // shape, recycling the loaded one, then blurred with
                                                // radius 10. If the view has not been laid out, its
                                                // size is 0 and cropImage throws; the catch swallows
                                                // this and leaves the tag unset, so the next bind
                                                // tries again.
                                                loadedImage= cropImage(loadedImage,blurImageView.getHeight(),blurImageView.getWidth(),true);
                                                blurImageView.setImageBitmap(FastBlurUtil.doBlur(loadedImage, 10, false));
                                                blurImageView.setTag(json.get("icon").getAsString());
                                            }catch (Exception e){

                                            }
                                        }
                                    });
                                }
                            }
                            holder.text(R.id.tv_name,json.has("nick")?json.get("nick").getAsString():"");
                            // The gold, score and lottery counts default to 0 when missing, and
                            // each opens its own page. Gold and score open the same web pages as
                            // the 我的金币 and 积分中心 rows.
                            holder.text(R.id.pt_gc,json.has("pt_gc")?json.get("pt_gc").getAsString():"0").setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htMyGc")).add("title", "我的金币").add("back", true).str());
                                }
                            });
                            holder.text(R.id.pt_score,json.has("pt_score")?json.get("pt_score").getAsString():"0").setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htScore")).add("title", "积分中心").add("back", true).str());
                                }
                            });
                            holder.text(R.id.pt_lot,json.has("pt_lot")?json.get("pt_lot").getAsString():"0").setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getActivity(), RaffleTimesRecordActivity.class));
                                }
                            });

                            // The numeric id comes from Oola, not from the profile.
                            holder.text(R.id.tv_id,""+Oola.with(context).getMid());
                            TextView age=holder.text(R.id.age);
                            // A missing or unparsable bd leaves the age text as it was, and a
                            // negative result from getAgeByBirthday is shown as 0.
                            try{
                                Date birthday = sdf.parse(json.get("bd").getAsString());
                                int years=ProfileActivity.getAgeByBirthday(birthday);
                                if (years<0) {
                                    years = 0;
                                }
                                age.setText("" + years);
                            }catch (Exception e){}

                            // sex 1 gets the blue boy badge and every other value the pink girl
                            // badge. A profile with no sex field throws here, so the counts and
                            // click listeners after this line stay unbound.
                            if(json.get("sex").getAsInt()==1){
                                age.setBackgroundResource(R.drawable.bg_circle_btn_blue);
                                age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_boy,0,0,0);
                            }else{
                                age.setBackgroundResource(R.drawable.bg_circle_btn_pink);
                                age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_girl,0,0,0);
                            }
                            holder.text(R.id.follow_count,json.has("gnum")?json.get("gnum").getAsString():"0");
                            holder.text(R.id.fans_count,json.has("fnum")?json.get("fnum").getAsString():"0");

                            holder.get(R.id.details).setOnClickListener(profileClick);
                            holder.get(R.id.civ_avatar).setOnClickListener(profileClick);
                            holder.get(R.id.v_fans).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type",1));
                                }
                            });
                            holder.get(R.id.v_attention).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type",2));
                                }
                            });
                            // The recharge view shares chargeClick, which opens the recharge web
                            // page.
                            holder.get(R.id.recharge).setOnClickListener(chargeClick);
                            holder.text(R.id.recharge).setFocusable(false);
                        }catch (Exception e){}
                        break;
                    }
                }

            }

        };
        // Row clicks dispatch on the displayed Chinese name, so renaming a row in updateData must
        // be matched here. Gap and header rows do nothing.
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject json=adapter.list.get(position);
                // Unlike getItemViewType, this reads type directly and would throw for a row
                // without it; every row built by updateData has one.
                if(json.get("type").getAsInt()==MeFragment2.ITEM_TEXT){
                    String name=json.get("name").getAsString();
                    if("我的二维码".equals(name)){
                        startActivity(new Intent(getActivity(), MyQrActivity.class));
                    }else if("我的订单".equals(name)){
                        startActivity(new Intent(getActivity(), OrderActivity.class));
                    }else if ("金币明细".equals(name)) {
                        // 金币明细 opens the income-detail page titled 收入明细, which is a different page
                        // from the one 我的金币 opens.
                        WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htMAll")).add("title", "收入明细").add("back", true).str());
                    }else if ("我的金币".equals(name)){
                        WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htMyGc")).add("title", "我的金币").add("back", true).str());
                    }else if("积分中心".equals(name)){
                        WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htScore")).add("title", "积分中心").add("back", true).str());
                    }else if ("抽奖记录".equals(name)) {
                        startActivity(new Intent(getActivity(), RaffleTimesRecordActivity.class));
                    } else if ("提现记录".equals(name)) {
                        startActivity(new Intent(getActivity(), CashRecordActivity.class));
                    } else if ("提现信息".equals(name)) {
                        Intent cashInfoManagerIntent = new Intent(getActivity(), CashInfoActivity.class);
                        startActivity(cashInfoManagerIntent);
                    } else if ("手机".equals(name)) {
                        // The phone row opens binding only while no number is stored under
                        // BIND_PHONE, which updateData keeps in step with the profile. Once a
                        // number is bound, the click does nothing.
                        String phone = Prefs.with(context).getString("BIND_PHONE", null);
                        if (TextUtils.isEmpty(phone)) {
                            Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                            startActivity(intent);
                        }
                    }else if ("微信".equals(name)) {

                        startActivity(new Intent(getActivity(), BindWechatActivity.class));

                    } else if ("我发布的任务".equals(name)) {
                        // The two task rows share one list page and differ only in the type
                        // parameter, 14 for 我发布的任务 and 12 for 我收藏的任务.
                        WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Task&a=htTaskList&type=14")).add("title", "我发布的任务").add("back", true).str());
                    } else if ("我收藏的任务".equals(name)) {
                        WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Task&a=htTaskList&type=12")).add("title", "我收藏的任务").add("back", true).str());
                    } else if ("设置".equals(name)) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                    }

                }
            }
        });
        // Dividers are grey d8d8d8 at 0x99 alpha, inset by divider_margin on both sides.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).color(0x99d8d8d8).sizeResId(R.dimen.divider_height).marginResId(R.dimen.divider_margin, R.dimen.divider_margin).build());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // The cached profile is shown first, so the list has content before the request returns;
        // loadData then replaces it.
        updateData(Prefs.with(getActivity()).getJson("UserProfile"));
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.zoom_recycler_view_layout;
    }

    @Override
    protected void findViews(View root) {
        recyclerView = (ZoomImageRecyclerView) root.findViewById(R.id.recyclerView);
        contentStatusView = (ContentStatusView) root.findViewById(R.id.csv);
        // The status view starts hidden, and nothing in this class shows it again.
        contentStatusView.setVisibility(View.GONE);


    }

    @Override
    protected void setListeners() {

    }

    /**
     * Opens the recharge web page with action=3 under the title 充值.
     */
    View.OnClickListener chargeClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl("&c=Pt&a=htRecharge&action=3")).add("title", "充值").add("back", true).str());
        }
    };

    /**
     * Used by both the header details area and the avatar.
     */
    View.OnClickListener profileClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        }
    };
    public void loadData() {
        // Posts the M.me request. Code 1 means success and carries the profile under body; any
        // other code, or an error, only calls onRefreshEnd with false and keeps the shown profile.
        Oola.with(this).post(M.me, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {

                if (code == 1) {
                    json = result.get("body").getAsJsonObject();
                    if (TextUtils.isEmpty(json.get("icon").getAsString())) {
                        json.addProperty("icon", "drawable://" + R.drawable.ic_avatar_default);
                    }
                    // The photo list is saved separately under UserPhoto and removed from the
                    // profile before the profile is stored as UserProfile.
                    if (json.has("imglist")) {
                        Prefs.with(getActivity()).save("UserPhoto", json.get("imglist").getAsJsonArray().toString());
                        json.remove("imglist");
                    }
                    Prefs.with(getActivity()).save("UserProfile", json);
                    updateData(json);
                    onRefreshEnd(true);
                } else {
                    onRefreshEnd(false);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                onRefreshEnd(false);
            }
        });
    }
    private void onRefreshEnd(boolean success){
    }

    /**
     * The passed profile becomes the json field the rows bind from, and the phone and WeChat texts
     * are written into it.
     */
    public void updateData(JsonObject json) {
        this.json = json;
        // The row list is built only when empty, so repeated calls keep one set of rows and just
        // rebind them against the new profile.
        if(this.adapter.list.isEmpty()){
            adapter.list.add(itemHeader());
            adapter.list.add(itemGap());
            adapter.list.add(itemText(R.drawable.ic_my_task,"我发布的任务","",0,true));
            adapter.list.add(itemText(R.drawable.ic_my_like,"我收藏的任务","",0,true));
            adapter.list.add(itemGap());
            adapter.list.add(itemText(R.drawable.ic_qr,"我的二维码","",0,true));
            adapter.list.add(itemText(R.drawable.ic_order,"我的订单","",0,true));
            adapter.list.add(itemGap());
            // Rows whose key names a profile field show that value in red (0xFFFF3B30) or grey
            // (0xFFBEB9C2). The rows keyed phone_text and wx_text read entries that this method
            // adds below.
            adapter.list.add(itemText(R.drawable.ic_gold,"我的金币","pt_gc",0xFFFF3B30,true));
            adapter.list.add(itemText(R.drawable.ic_money_detail,"金币明细","pt_gc",0xFFFF3B30,true));
            adapter.list.add(itemText(R.drawable.ic_point_center,"积分中心","pt_score",0xFFFF3B30,true));
            adapter.list.add(itemText(R.drawable.ic_raffle_times,"抽奖记录","",0xFFFF3B30,true));
            adapter.list.add(itemGap());
            adapter.list.add(itemText(R.drawable.ic_cash_record,"提现记录","",0,true));
            adapter.list.add(itemText(R.drawable.ic_cash_info,"提现信息","wdinfo",0xFFBEB9C2,true));
            adapter.list.add(itemGap());
            adapter.list.add(itemText(R.drawable.ic_phone,"手机","phone_text",0xFFBEB9C2,true));
            adapter.list.add(itemText(R.drawable.ic_wechat_s,"微信","wx_text",0xFFBEB9C2,true));
            adapter.list.add(itemGap());

            adapter.list.add(itemText(R.drawable.ic_setting,"设置","",0,true));
            adapter.list.add(itemGap());
        }
        String phone=json.has("phone")?json.get("phone").getAsString():null;
        if(TextUtils.isEmpty(phone)){
            json.addProperty("phone_text","绑定后,可换设备使用");
            // BIND_PHONE follows the profile: it is removed when there is no number and saved
            // otherwise. This decides whether tapping the phone row opens binding.
            Prefs.with(context).remove("BIND_PHONE");
        }else{
            json.addProperty("phone_text",phone);
            Prefs.with(context).save("BIND_PHONE",phone);
        }
        // When wx is present, getWxStatus also reads wxnick. When wx is absent, the row shows the
        // bind prompt.
        if (json.has("wx")) {
            json.addProperty("wx_text", getWxStatus(json));
        } else {
            json.addProperty("wx_text","绑定后,可换设备使用");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the wx state into the WeChat row text. States 1 and 3 show the formatted nickname when
     * one exists and otherwise their own string; any other state shows the bind notice. For
     * example, wx 3 with an empty wxnick reads the cash_info_binded string.
     */
    private String getWxStatus( JsonObject json){
        String status;
        String wxnick;
        int wxVerify=json.get("wx").getAsInt();
        // wxStatus is saved for every state, but wxnick only when it is non-empty, so an earlier
        // nickname stays in Prefs when the new one is blank.
        Prefs.with(this).save("wxStatus", wxVerify);
        wxnick=json.get("wxnick").getAsString();
        switch (wxVerify) {
            case 1:
                if (!TextUtils.isEmpty(wxnick)) {
                    Prefs.with(this).save("wxnick", wxnick);
                    status=Utils.formatWeixin(wxnick);

                } else {
                    status=getString(R.string.cash_info_attention);
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(wxnick)) {
                    Prefs.with(this).save("wxnick", wxnick);
                    status=Utils.formatWeixin(wxnick);
                } else {
                    status=getString(R.string.cash_info_binded);
                }
                break;
            default:
                status=getString(R.string.me_wx_bind_notice);
                break;
        }
        return status;

    }

    /**
     * Builds a text row descriptor. icon is a drawable resource id, key names the profile field to
     * show, hintColor colours that value and rightArrow controls the arrow's visibility.
     */
    private JsonObject itemText(int icon,String name,String key,int hintColor,boolean rightArrow){
        JsonObject json=new JsonObject();
        json.addProperty("icon",icon);
        json.addProperty("name",name);
        json.addProperty("key",key);
        json.addProperty("hintColor",hintColor);
        json.addProperty("arrow",rightArrow);
        json.addProperty("type", ITEM_TEXT);
        return json;
    }
    /**
     * Gap and header descriptors carry only their type; their content comes from the layout or the
     * profile.
     */
    private JsonObject itemGap(){
        JsonObject json=new JsonObject();
        json.addProperty("type",ITEM_GAP);
        return json;
    }
    private JsonObject itemHeader(){
        JsonObject json=new JsonObject();
        json.addProperty("type",ITEM_HEADER);
        return json;
    }
    /**
     * Crops a centred region out of bitmap, keeping the full extent along one axis and trimming
     * the other equally from both ends. targetHeight and targetWidth give the shape to cut; the
     * blur caller passes its view's. With a 400x200 bitmap, height 100 and width 300, the
     * w > h branch finds h above 400*100/300 = 133, so it keeps nw = 400 and takes nh = 133, cut
     * from y = (200-133)/2 = 33. A zero targetHeight or targetWidth makes it throw.
     */
    public static Bitmap cropImage(Bitmap bitmap, int targetHeight, int targetWidth, boolean isRecycled) {
        // A null bitmap returns null before any size is read.
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int retX, retY;
        int nw, nh;
        // A landscape source compares its height with the height the target shape needs at full
        // width. A portrait or square source compares its width with the width needed at full
        // height. All ratios use integer division, which rounds down.
        if (w > h) {
            if (h > w * targetHeight / targetWidth) {
                nw = w;
                nh = w * targetHeight / targetWidth;
                retX = 0;
                retY = (h - nh) / 2;
            } else {
                // Here the source is too short for full width, so it keeps full height and trims
                // width. A 400x200 bitmap with a 100x100 target gets nw = 200*100/100 = 200, taken
                // from x = (400-200)/2 = 100.
                nw = h * targetWidth / targetHeight;
                nh = h;
                retX = (w - nw) / 2;
                retY = 0;
            }
        } else {
            if (w > h * targetWidth / targetHeight) {
                nh = h;
                nw = h * targetWidth / targetHeight;
                retY = 0;
                retX = (w - nw) / 2;
            } else {
                // For a 200x400 source and a target 100 high and 300 wide, 200 is not above
                // 400*300/100 = 1200. So nh = 200*100/300 = 66, and the band starts at y =
                // (400-66)/2 = 167.
                nh = w * targetHeight / targetWidth;
                nw = w;
                retY = (h - nh) / 2;
                retX = 0;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null,
                false);
        // Bitmap.createBitmap may return the source object itself when the subset covers all of
        // it, so the equals check keeps the result from being recycled. Otherwise the source is
        // recycled when isRecycled is set and it is still live.
        if (isRecycled && bitmap != null && !bitmap.equals(bmp)
                && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return bmp;
    }
}
