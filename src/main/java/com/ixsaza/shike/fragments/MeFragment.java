/*
 * Shows the signed-in user's account page. It fills the page's labels from a profile JSON object,
 * refreshes that object from the server, and sends taps on its rows to other screens. `loadData`
 * posts `M.me`, then tidies the reply body and saves it as "UserProfile" in Prefs before
 * `onEvent(JsonObject)` draws it; `init` draws the cached copy first. The fragment is on the
 * EventBus only between `onStart` and `onStop`. Several Prefs keys ("wdlim", "pt_m", "wxStatus",
 * "wxnick") carry state between rendering and the click handlers, most of all the withdrawal
 * checks.
 */
package com.ixsaza.shike.fragments;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.ApplyCashActivity;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.ChangeUserActivity;
import com.ixsaza.shike.activities.IncomeActivity;
import com.ixsaza.shike.activities.MsgActivity;
import com.ixsaza.shike.activities.MyQrActivity;
import com.ixsaza.shike.activities.MyTaskActivity;
import com.ixsaza.shike.activities.OrderActivity;
import com.ixsaza.shike.activities.PointCenterActivity;
import com.ixsaza.shike.activities.PrivacyActivity;
import com.ixsaza.shike.activities.ProfileActivity;
import com.ixsaza.shike.activities.RaffleTimesRecordActivity;
import com.ixsaza.shike.activities.RelationActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

import me.grantland.widget.AutofitHelper;

/**
 * Account page fragment that also acts as the single click listener for every tappable row,
 * switching on the view id in `onClick`.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tappable rows, each wired to this fragment in `setListeners` and matched by id in `onClick`.
     */
    private View mVProfile;
    private View mVBindPhone;
    private View mVBindWechat;
    private View mVOrder;
    private View mVCash;
    private View mVAbout;
    private View mVChangeUser;
    private View mVFans;
    private View mVAttention;
    private View mVIncome;
    private View mVCashRecord;
    private View mVMyTask;
    private View mVPointCenter;
    private View mVCashInfo;
    private View mVMsg;
    private View v_privacy;
    private View mVRaffleTimesRecord;

    /**
     * Labels filled by `onEvent(JsonObject)`; `pt_m` also feeds the balance check in the
     * withdrawal flow, which parses its displayed text.
     */
    private TextView tv_name;
    private TextView tv_id;
    private TextView pt_lot;
    private TextView follow_count;
    private TextView fans_count;
    private ImageView avatar;
    private TextView pt_m_all;
    private TextView pt_m;
    private TextView mesunum;
    private TextView wdinfo;
    private TextView phone;
    private TextView wx;
    /**
     * Arrow shown only while no phone is bound; the bind-phone row checks whether it is shown
     * before opening the binding screen.
     */
    private View phone_go;

    /**
     * Built once in `init` and reused for every avatar load.
     */
    private DisplayImageOptions mAvatarOptions;
    private SwipeRefreshLayout mSrl;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    /**
     * Looks up every view this fragment touches and applies feature flags to optional rows; it
     * must run before `setListeners`, which dereferences these fields.
     */
    @Override
    protected void findViews(View layout) {
        mVProfile = layout.findViewById(R.id.v_profile);
        mVBindPhone = layout.findViewById(R.id.v_bind_phone);
        mVBindWechat = layout.findViewById(R.id.v_bind_wechat);
        mVOrder = layout.findViewById(R.id.v_order);
        mVCash = layout.findViewById(R.id.v_cash);
        mVAbout = layout.findViewById(R.id.v_about);
        mVChangeUser = layout.findViewById(R.id.v_change_user);
        mVFans = layout.findViewById(R.id.v_fans);
        mVAttention = layout.findViewById(R.id.v_attention);
        mVIncome = layout.findViewById(R.id.v_income);
        mVCashRecord = layout.findViewById(R.id.v_cash_record);
        mVMyTask = layout.findViewById(R.id.v_my_task);
        mVPointCenter = layout.findViewById(R.id.v_point_center);
        mVCashInfo = layout.findViewById(R.id.v_cash_info);
        mVMsg = layout.findViewById(R.id.v_msg);
        v_privacy = layout.findViewById(R.id.v_privacy);
        mVRaffleTimesRecord = layout.findViewById(R.id.v_raffle_times_record);
        phone_go = layout.findViewById(R.id.phone_go);

        tv_name = (TextView) layout.findViewById(R.id.tv_name);
        // Lets the name label shrink its text size so long nicknames fit on one line.
        AutofitHelper.create(tv_name);
        tv_id = (TextView) layout.findViewById(R.id.tv_id);
        pt_lot =  (TextView) layout.findViewById(R.id.pt_lot);
        pt_m = (TextView) layout.findViewById(R.id.pt_m);
        fans_count = (TextView) layout.findViewById(R.id.fans_count);
        follow_count = (TextView) layout.findViewById(R.id.follow_count);
        avatar =  (ImageView) layout.findViewById(R.id.civ_avatar);
        pt_m_all =  (TextView) layout.findViewById(R.id.pt_m_all);
        wdinfo = (TextView) layout.findViewById(R.id.wdinfo);
        phone = (TextView) layout.findViewById(R.id.phone);
        mesunum = (TextView) layout.findViewById(R.id.mesunum);
        wx = (TextView) layout.findViewById(R.id.wx);
        mSrl = (SwipeRefreshLayout) layout.findViewById(R.id.srl);

        // These two rows are not kept in fields; they get their listener here and are told apart
        // only by id in `onClick`.
        layout.findViewById(R.id.htDoLot).setOnClickListener(this);
        layout.findViewById(R.id.v_my_qr_code).setOnClickListener(this);

        // Optional rows follow flags read with `getFFKey` and a default of false, so a missing
        // flag hides the row. The "wx" flag controls the WeChat row and its divider, "pc" the
        // switch-user block, and "ord" the order row and its divider.
        layout.findViewById(R.id.v_bind_wechat).setVisibility(Prefs.with(getActivity()).getFFKey("wx",false)?View.VISIBLE:View.GONE);
        layout.findViewById(R.id.wx_line).setVisibility(Prefs.with(getActivity()).getFFKey("wx",false)?View.VISIBLE:View.GONE);
        layout.findViewById(R.id.change_user_layout).setVisibility(Prefs.with(getActivity()).getFFKey("pc",false)?View.VISIBLE:View.GONE);
        layout.findViewById(R.id.v_order).setVisibility(Prefs.with(getActivity()).getFFKey("ord",false)?View.VISIBLE:View.GONE);
        layout.findViewById(R.id.order_line).setVisibility(Prefs.with(getActivity()).getFFKey("ord",false)?View.VISIBLE:View.GONE);
    }

    @Override
    protected void init() {
        setChildBackTextId(com.ixsaza.chat.R.string.main_tab_me);

        // Every avatar state (loading, empty URI, decode failure) falls back to the same default
        // drawable. Loaded images are cached in memory and on disk, and drawn with rounded corners
        // whose radius is the `dp64` dimension.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default) // 载入时显示的图片
                .showImageForEmptyUri(R.drawable.ic_avatar_default) // URI为空时显示的
                .showImageOnFail(R.drawable.ic_avatar_default) // 解码错误时显示
                .cacheInMemory(true) // 缓存内存
                .cacheOnDisk(true) // 缓存硬盘
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.dp64)))
                .build();

        // Draws the cached profile right away so the page is filled before any network reply
        // arrives; this is a direct call, not a bus delivery.
        onEvent(Prefs.with(getActivity()).getJson("UserProfile"));
    }

    /**
     * Pull-to-refresh simply reruns the full profile load; `onRefreshEnd` stops the spinner
     * afterwards.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData();
        }
    };

    /**
     * Fetches the profile. On code 1 it saves the reply body and renders it; any other code or a
     * network error ends the refresh as a failure. It is called from pull-to-refresh, `onResume`
     * and `UpdateMeEvent`, and after a successful follow.
     */
    public void loadData(){
        Oola.with(this).post(M.me, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    JsonObject data = result.get("body").getAsJsonObject();
                    if(TextUtils.isEmpty(data.get("icon").getAsString())){
                        // fall back to a bundled drawable when no icon is set
                        data.addProperty("icon", "drawable://" + R.drawable.ic_avatar_default);
                    }
                    // The photo list is saved separately as a JSON string under "UserPhoto" and
                    // removed, so the saved "UserProfile" object does not carry it.
                    if(data.has("imglist")){
                        Prefs.with(getActivity()).save("UserPhoto",data.get("imglist").getAsJsonArray().toString());
                        data.remove("imglist");
                    }
                    // Saving before rendering means the copy later read by `init` and by the
                    // switch-user check matches what is on screen.
                    Prefs.with(getActivity()).save("UserProfile", data);
                    onEvent(data);
                    // Success path: the spinner stops with no tip shown.
                    onRefreshEnd(true);
                }else {
                    onRefreshEnd(false);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                // A transport failure is treated like a non-1 code; `onRefreshEnd` decides whether
                // the user sees a tip.
                onRefreshEnd(false);
            }
        });
    }

    /**
     * Registers this fragment on each row field plus the refresh listener. The QR and lottery rows
     * were already wired in `findViews`.
     */
    @Override
    protected void setListeners() {
        mVProfile.setOnClickListener(this);
        mVBindPhone.setOnClickListener(this);
        mVBindWechat.setOnClickListener(this);
        mVCash.setOnClickListener(this);
        mVAbout.setOnClickListener(this);
        mVChangeUser.setOnClickListener(this);
        mVFans.setOnClickListener(this);
        mVAttention.setOnClickListener(this);
        mVIncome.setOnClickListener(this);
        mVCashRecord.setOnClickListener(this);
        mVMyTask.setOnClickListener(this);
        mVOrder.setOnClickListener(this);
        mVPointCenter.setOnClickListener(this);
        mVCashInfo.setOnClickListener(this);
        mVMsg.setOnClickListener(this);
        v_privacy.setOnClickListener(this);
        mVRaffleTimesRecord.setOnClickListener(this);
        mSrl.setOnRefreshListener(mRefreshListener);
    }

    /**
     * Asks for another user's MID (up to 10 characters) and posts a follow request with `tp` 1.
     * `autoDismiss(false)` keeps the dialog open when the input is empty, so the user can correct
     * it; the dialog is closed by hand only once a non-empty value is sent.
     */
    private void follow(){
        new MaterialDialog.Builder(context).title("关注好友")
                .theme(Theme.LIGHT).autoDismiss(false)
                .inputType(InputType.TYPE_CLASS_TEXT).inputMaxLength(10)
                .input("输入对方MID", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final String tmid = input.toString();
                        if(TextUtils.isEmpty(tmid)){
                            Tips.with(mVProfile).text("MID不能为空").show();
                        }else{
                            dialog.dismiss();
                            // On code 1 a tip is shown and the profile is reloaded so the follow
                            // count updates. Any other code shows nothing, and a transport error
                            // shows a failure tip.
                            Oola.with(context).post(M.follow, JsonStr.on().add("tp", 1).add("tmid", tmid).str(), new OolaResultListner(){

                                @Override
                                public void onCompleted(JsonObject result, int code) {
                                    if(code == 1){
                                        Tips.with(mVProfile).text("关注成功!").show();
                                        loadData();
                                    }
                                }

                                @Override
                                public void onError(@Nullable Exception e) {
                                    Tips.with(mVProfile).text("关注失败!").show();
                                }
                            });
                        }
                    }
                }).show();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the most recent sticky event of each handled type at once,
        // so a message count or update request posted while this page was stopped is still
        // applied.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before the superclass call keeps events from reaching the handlers after
        // this fragment stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Renders a profile object, whether passed directly or delivered through the bus. Each field
     * is optional and checked with `has`. Everything sits in one try block, so a field that fails
     * to convert stops the remaining updates silently. The object is removed as a sticky event at
     * the end so it is not replayed on the next registration.
     */
    public void onEvent(JsonObject data) {
        try {
            if(data.has("icon")){
                ImageLoader.getInstance().displayImage(data.get("icon").getAsString(), avatar, mAvatarOptions, FadeInOnce.getInstance());
            }
            if(data.has("nick")){
                tv_name.setText(data.get("nick").getAsString());
            }
            if(data.has("pt_lot")){
                // Counts and amounts go through formatter strings, so the raw server text is shown
                // with the resource's surrounding wording.
                pt_lot.setText(getString(R.string.formatter_times,data.get("pt_lot").getAsString()));
            }
            if(data.has("pt_gc")){
                pt_m.setText(getString(R.string.formatter_money,data.get("pt_gc").getAsString()));
            }
            if(data.has("mid")){
                tv_id.setText(data.get("mid").getAsString());
            }
            if(data.has("gnum")){
                follow_count.setText(data.get("gnum").getAsString());
            }
            if(data.has("fnum")){
                fans_count.setText(data.get("fnum").getAsString());
            }
            if(data.has("pt_m_all")){
                pt_m_all.setText(getString(R.string.formatter_money,data.get("pt_m_all").getAsString()));
            }
            if(data.has("wdinfo")){
                wdinfo.setText(data.get("wdinfo").getAsString());
            }
            // A phone that is present but empty counts as unbound. Only a bound phone is shown
            // formatted, hides the arrow, and is saved under "BIND_PHONE"; otherwise the bind
            // notice and arrow appear.
            if(data.has("phone") && !TextUtils.isEmpty(data.get("phone").getAsString())) {
                phone.setText(Utils.formatPhone(data.get("phone").getAsString()));
                phone_go.setVisibility(View.GONE);
                Prefs.with(getActivity()).save("BIND_PHONE", data.get("phone").getAsString());
            }else{
                phone.setText(R.string.me_phone_bind_notice);
                phone_go.setVisibility(View.VISIBLE);
            }

            // The unread count is posted as a sticky event. While this fragment is registered,
            // `onEvent(MessageCountTipsEvent)` draws the badge, and any subscriber that registers
            // later still receives the latest count.
            if(data.has("mesunum")){
                int count = data.get("mesunum").getAsInt();
                EventBus.getDefault().postSticky(new MessageCountTipsEvent(count));
            }
            // The status is saved before it is drawn; `showWxStatus` reads the nickname from Prefs
            // rather than from this object.
            if(data.has("wx")){
                int wx_status = data.get("wx").getAsInt();
                Prefs.with(this).save("wxStatus", wx_status);
                showWxStatus(wx_status);
            }
            if(data.has("wxnick")){
                Prefs.with(this).save("wxnick",data.get("wxnick").getAsString());
            }
            // The ID label is finally set from the stored "mid_2" integer (0 when absent),
            // replacing any value written from "mid" above.
            tv_id.setText(Prefs.with(getActivity()).getInt("mid_2",0)+"");

            // The withdrawal limit and balance are stored as floats for the pre-check in
            // `onClick`. If "wdlim" is missing, the throw is caught and "pt_m" is not saved
            // either.
            Prefs.with(context).save("wdlim",data.get("wdlim").getAsFloat());
            Prefs.with(context).save("pt_m",data.get("pt_m").getAsFloat());

        } catch (Exception e) {}
        EventBus.getDefault().removeStickyEvent(data);
    }

    /**
     * Shows the count on the message badge and hides the badge for zero or negative counts.
     */
    public void onEvent(MessageCountTipsEvent event) {
        mesunum.setText(event.count+"");
        mesunum.setVisibility(event.count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Any part of the app can force a reload by posting this event. Removing the sticky copy stops
     * the same request from firing again at the next `onStart`.
     */
    public void onEvent(UpdateMeEvent e) {
        loadData();
        EventBus.getDefault().removeStickyEvent(e);
        Log.v("view", "onEvent UpdateMeEvent");
    }

    /**
     * Reloads every time the page becomes visible. A failure here shows no tip unless the user had
     * started a pull-to-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
        Log.v("view", " me onResume ");
    }

    /**
     * Sets the WeChat label from a status code. Status 0 shows the bind notice. Statuses 1 and 3
     * show the stored nickname when there is one, otherwise a status-specific string. Any other
     * value leaves the label unchanged.
     */
    private void showWxStatus(int wx_status){
        switch (wx_status){
            case 0:
                wx.setText(R.string.me_wx_bind_notice);
                break;
            case 1:
                // `nick` is declared here, but the switch's cases share one block scope, so case 3
                // assigns the same variable instead of declaring a new one.
                String nick = Prefs.with(this).getString("wxnick", null);
                if(!TextUtils.isEmpty(nick)) {
                    wx.setText(Utils.formatWeixin(nick));
                }else {
                    wx.setText(R.string.cash_info_attention);
                }
                break;
            case 3:
                nick = Prefs.with(this).getString("wxnick", null);
                if(!TextUtils.isEmpty(nick)) {
                    wx.setText(Utils.formatWeixin(nick));
                }else {
                    wx.setText(R.string.cash_info_binded);
                }
                break;
        }
    }

    /**
     * Routes taps by view id. Most rows just start an activity; the withdrawal row runs a sequence
     * of checks, described below.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.htDoLot) {
            // Posted sticky, so a subscriber elsewhere still receives the lottery request even if
            // it registers after this tap.
            EventBus.getDefault().postSticky(new DoLotEvent());
        } else if (id == R.id.v_my_qr_code) {
            startActivity(new Intent(getActivity(), MyQrActivity.class));
        } else if (id == R.id.v_profile) {
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        } else if (id == R.id.v_bind_phone) {
            // Opens binding only while the arrow is visible, that is, when no phone is bound;
            // tapping a bound phone row does nothing.
            if(phone_go.isShown()){
                startActivity(new Intent(getActivity(), BindPhoneActivity.class));
            }
        } else if (id == R.id.v_bind_wechat) {
            startActivity(new Intent(getActivity(), BindWechatActivity.class));
        } else if (id == R.id.v_cash) {

            try {
                // First withdrawal gate, using stored values that default to 0. For example, a
                // "wdlim" of 10 and a "pt_m" of 3 shows the dialog with 10 formatted into the
                // message. With 5 and 5, or both absent (0 and 0), the gate passes. The dialog's
                // positive button posts `DoTaskEvent`.
                if (Prefs.with(context).getFloat("wdlim", 0) > Prefs.with(context).getFloat("pt_m", 0)) {
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.LIGHT)
                            .title("提示")
                            .content(String.format(getString(R.string.less_5), Prefs.with(context).getFloat("wdlim", 0)))
                            .positiveText("确定").negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    EventBus.getDefault().postSticky(new DoTaskEvent());
                                }
                            })
                            .show();
                    // Returning here skips the server call entirely while the balance is below the
                    // limit.
                    return;
                }
            } catch (Exception e) {
            }

            // The progress indicator is dismissed in both the success and error callbacks, so it
            // never outlives the request.
            showProgress();
            Oola.with(this).post(M.wdShow, new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject result, int code) {
                    dismissProgress();
                    if (code == 1) {
                        final JsonObject data = result.get("body").getAsJsonObject();
                        // An empty "p" in the reply means no phone is bound; the user is offered
                        // the binding screen instead of the withdrawal.
                        if (TextUtils.isEmpty(data.get("p").getAsString())) {
                            new MaterialDialog.Builder(getActivity())
                                    .title("提示")
                                    .theme(Theme.LIGHT)
                                    .content("绑定手机号才可以进行提现")
                                    .negativeText("取消").positiveText("确定")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            startActivity(new Intent(getActivity(), BindPhoneActivity.class));
                                        }
                                    }).show();
                        } else {
                            JsonArray jsonArray = data.get("list").getAsJsonArray();
                            // With a phone bound but an empty account list, the user is sent to
                            // add a withdrawal account first.
                            if (jsonArray.size() == 0) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("提示")
                                        .theme(Theme.LIGHT)
                                        .content("至少绑定一个提现帐号才能提现")
                                        .negativeText("取消").positiveText("确定")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                startActivity(new Intent(getActivity(),CashInfoActivity.class));
                                            }
                                        }).show();
                            } else {
                                try {
                                    // Second balance gate, based on the displayed amount: "3.50元"
                                    // becomes 3.5, which is below 5, so the dialog is shown. If
                                    // the text does not parse, the exception is swallowed and the
                                    // flow continues to the application screen.
                                    if (Float.parseFloat(pt_m.getText().toString().replace("元", "")) < 5) {
                                        new MaterialDialog.Builder(getActivity())
                                                .theme(Theme.LIGHT)
                                                .title("提示")
                                                .content(R.string.less_5)
                                                .positiveText("确定").negativeText("取消")
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        EventBus.getDefault().postSticky(new DoTaskEvent());
                                                    }
                                                })
                                                .show();
                                        return;
                                    }
                                } catch (Exception e) {
                                }

                                // Passes the whole reply body as a JSON string, using the target
                                // class's name as the extra key.
                                startActivity(new Intent(getActivity(), ApplyCashActivity.class).putExtra(ApplyCashActivity.class.getName(), data.toString()));
                            }
                        }
                    } else {
                        // A non-success code shows the server's own message text.
                        Tips.with(mVProfile).text(result.get("msg").getAsString()).show();

                    }
                }

                @Override
                public void onError(@Nullable Exception e) {
                    Tips.with(mVProfile).text("网络异常,请重试").show();
                    dismissProgress();
                }
            });
        } else if (id == R.id.v_about) {
            // Opens the about page in the in-app web view. The URL is built from `M.htAbout`, and
            // the title and back-button settings are passed as a JSON string.
            WebViewActivity.open(getActivity(), JsonStr.on().add("url", Oola.with(getActivity()).genUrl(M.htAbout))
                    .add("title", getString(R.string.me_about))
                    .add("back", true)
                    .str());
        } else if (id == R.id.v_change_user) {
            // Reads the cached profile rather than making a network call. With a phone bound it
            // switches directly; otherwise it first warns that the current account's income data
            // will be lost and proceeds only on confirmation.
            JsonObject data = Prefs.with(getActivity()).getJson("UserProfile");
            if(data.has("phone") && !TextUtils.isEmpty(data.get("phone").getAsString())){
                startActivity(new Intent(getActivity(), ChangeUserActivity.class));
            }else {
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .content("你的账号未绑定手机，切换后当前账号的收入等信息将被清空，且无法恢复，确认切换吗？")
                        .negativeText("取消").positiveText("继续切换")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                startActivity(new Intent(getActivity(), ChangeUserActivity.class));
                            }
                        }).show();
            }
        } else if (id == R.id.v_fans) {
            // The same relation screen serves both lists: type 1 for the fans row, type 2 for the
            // attention row.
            startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type", 1));
        } else if (id == R.id.v_attention) {
            startActivity(new Intent(getActivity(), RelationActivity.class).putExtra("type", 2));
        } else if (id == R.id.v_income) {
            startActivity(new Intent(getActivity(), IncomeActivity.class));
        } else if (id == R.id.v_cash_record) {
            startActivity(new Intent(getActivity(), CashRecordActivity.class));
        } else if (id == R.id.v_my_task) {
            startActivity(new Intent(getActivity(), MyTaskActivity.class));
        } else if (id == R.id.v_point_center) {
            startActivity(new Intent(getActivity(), PointCenterActivity.class));
        } else if (id == R.id.v_cash_info) {
            startActivity(new Intent(getActivity(), CashInfoActivity.class));
        } else if (id == R.id.v_msg) {
            startActivity(new Intent(getActivity(), MsgActivity.class));
        } else if (id == R.id.v_raffle_times_record) {
            startActivity(new Intent(getActivity(), RaffleTimesRecordActivity.class));
        } else if (id == R.id.v_order) {
            startActivity(new Intent(getActivity(), OrderActivity.class));
        } else if (id == R.id.v_privacy) {
            startActivity(new Intent(getActivity(), PrivacyActivity.class));
        }
    }

    /**
     * Shows the network-error tip only when a load failed while the spinner was active, so
     * background reloads fail quietly. The spinner is turned off in every case.
     */
    private void onRefreshEnd(boolean success) {
        if (!success && mSrl.isRefreshing()) {
            Tips.with(mVProfile).text(getString(R.string.net_error)).show();
        }
        mSrl.setRefreshing(false);
    }
}
