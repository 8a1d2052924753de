/*
 * Shows and edits the current user's profile as returned by the M.me request: avatar, nickname,
 * sex, area, age derived from the birthday, signature, several text fields and a photo grid. The
 * profile is held as one JsonObject in the json field. It is first read from the cached
 * "UserProfile" preference so the screen fills at once, then replaced by the server copy in
 * loadMeData. Edits either write into json directly from a dialog or action sheet and then call
 * updateInfo, which posts the whole object, or round-trip through EditTextActivity and come back
 * in onActivityResult. Photos live separately in the "UserPhoto" preference as an array of id/url
 * objects; doPhotoAction uploads, deletes or promotes a photo and rewrites that preference from
 * mPhotos, and displayPhotos rebuilds the grid from it.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ixsaza.chat.ChatService;
import com.ixsaza.model.Preference;
import com.ixsaza.model.User;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.adapters.BeanAdapter;
import com.ixsaza.shike.adapters.ViewHolder;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.FadeInOnce;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.AddressDialog;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.widget.TuSdkActionSheet;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.view.widget.TuActionSheet;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    ImageView avatar;
    TextView nick;
    TextView sex;
    TextView area;
    TextView age;
    TextView shuoshuo;
    TextView intere;
    TextView oarea;
    TextView movie;
    TextView music;
    TextView emotion_state;
    TextView userId;

    /**
     * Working copy of the profile. Edits change it first and updateInfo sends it, so a failed save
     * reloads it from the "UserProfile" preference to drop the unsaved change.
     */
    JsonObject json;
    DisplayImageOptions mAvatarOptions;
    /**
     * Format of the "bd" birthday string (four-digit year, month and day joined by hyphens). It is
     * parsed for the age label and the date picker, and written back when a new birthday is
     * chosen.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Request codes passed to EditTextActivity. onActivityResult restarts the chat service only
     * for EDIT_NICK_NAME, while every other field editor shares EDIT_NICK_SIGN and only triggers a
     * redisplay.
     */
    public static final int EDIT_NICK_NAME = 0;
    public final static int EDIT_NICK_SIGN = 1;

    public final static int REQUEST_PHOTO = 1988;

    private GridView gv_photos;
    private BeanAdapter<Photo> mPhotoAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void findViews() {
        avatar = (ImageView) findViewById(R.id.civ_avatar);
        nick = (TextView) findViewById(R.id.nick);
        sex = (TextView) findViewById(R.id.sex);
        area = (TextView) findViewById(R.id.area);
        age = (TextView) findViewById(R.id.age);
        shuoshuo = (TextView) findViewById(R.id.shuoshuo);
        gv_photos = (GridView) findViewById(R.id.gv_photos);
        emotion_state = (TextView) findViewById(R.id.emotion_state);
        intere = (TextView) findViewById(R.id.intere);
        oarea = (TextView) findViewById(R.id.oarea);
        movie = (TextView) findViewById(R.id.movie);
        music = (TextView) findViewById(R.id.music);
        userId = (TextView) findViewById(R.id.user_id);

        findViewById(R.id.v_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MyQrActivity.class));
            }
        });
    }

    /**
     * The user's real photos in server order, without the trailing add tile; index 0 is the one
     * treated as the avatar. Grid positions match indices here because the add tile, when present,
     * is appended last.
     */
    private List<Photo> mPhotos = new ArrayList<>();

    @Override
    protected void init() {
        setTitle(R.string.profile_title);
        // Cached profile from an earlier load. It may lack fields if nothing was cached yet, which
        // is why displayUserInfo below waits for an "icon" key.
        json = Prefs.with(this).getJson("UserProfile");
        mAvatarOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        DisplayImageOptions mPhotoDisplayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheOnDisk(true).cacheInMemory(true).resetViewBeforeLoading(true).build();

        mPhotoAdapter = new BeanAdapter<Photo>(this, new int[]{R.layout.item_photo}) {
            @Override
            public void getView(int position, ViewHolder holder, Photo bean) {
                ImageView iv = (ImageView) holder.get(R.id.iv_photo);
                ImageLoader.getInstance().displayImage(bean.getUrl(), iv, mPhotoDisplayOptions);
            }
        };
        gv_photos.setAdapter(mPhotoAdapter);
        // Photos are shown from the cache first; loadMeData refreshes both the photo preference
        // and the profile afterwards.
        displayPhotos();
        // Only a profile cached by an earlier successful load has "icon", since loadMeData fills
        // it in when empty. This skips rendering a first-launch object whose keys displayUserInfo
        // reads unconditionally.
        if (json.has("icon"))
            displayUserInfo();
        loadMeData();
    }

    /**
     * Fetches the profile with M.me. On code 1 it normalises the body and caches it; on any other
     * code or a network error the cached display stays as it is.
     */
    private void loadMeData() {
        Oola.with(this).post(M.me, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    json = result.get("body").getAsJsonObject();
                    if (TextUtils.isEmpty(json.get("icon").getAsString())) {
                        json.addProperty("icon", "drawable://" + R.drawable.ic_avatar_default);
                    }
                    // The photo list is split off into its own "UserPhoto" preference and removed
                    // from the profile. This way updateInfo, which posts the whole json, does not
                    // resend it, and displayPhotos has a single source.
                    if (json.has("imglist")) {
                        Prefs.with(context).save("UserPhoto", json.get("imglist").getAsJsonArray().toString());
                        json.remove("imglist");
                    }
                    String phone = null;
                    if (json.has("phone")) {
                        phone = json.get("phone").getAsString();
                    }
                    // A missing or empty phone counts as unbound: a placeholder hint goes into
                    // phone_text and the "BIND_PHONE" preference is cleared. Otherwise the number
                    // itself is shown and stored.
                    if (TextUtils.isEmpty(phone)) {
                        json.addProperty("phone_text", "绑定后,可换设备使用");
                        Prefs.with(context).remove("BIND_PHONE");
                    } else {
                        json.addProperty("phone_text", phone);
                        Prefs.with(context).save("BIND_PHONE", phone);
                    }
                    //微信
                    if (json.has("wx")) {
                        // When "wx" is present the text comes from getWxStatus; without it, the
                        // same placeholder hint used for an unbound phone is stored.
                        json.addProperty("wx_text", getWxStatus(json));
                    } else {
                        json.addProperty("wx_text", "绑定后,可换设备使用");
                    }
                    // Saved after the derived phone_text and wx_text keys are added, so the cached
                    // copy carries them too.
                    Prefs.with(context).save("UserProfile", json);
                    displayPhotos();
                    displayUserInfo();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {

            }
        });
    }

    /**
     * Turns the numeric "wx" status into display text and caches the status in preferences, along
     * with a non-empty "wxnick" for statuses 1 and 3. "wxnick" is read before the switch, so the
     * body must contain it whenever "wx" is present.
     */
    private String getWxStatus(JsonObject json) {
        int status = json.get("wx").getAsInt();
        Prefs.with(this).save("wxStatus", status);
        String wxnick = json.get("wxnick").getAsString();
        String s;
        // Statuses 1 and 3 both show the formatted nickname when one exists and differ only in the
        // fallback string. Any other value shows the bind notice.
        switch (status) {
            case 1:
                if (!TextUtils.isEmpty(wxnick)) {
                    Prefs.with(this).save("wxnick", wxnick);
                    s = Utils.formatWeixin(wxnick);
                } else {
                    s = getString(R.string.cash_info_attention);
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(wxnick)) {
                    Prefs.with(this).save("wxnick", wxnick);
                    s = Utils.formatWeixin(wxnick);
                } else {
                    s = getString(R.string.cash_info_binded);
                }
                break;
            default:
                s = getString(R.string.me_wx_bind_notice);
                break;
        }
        return s;
    }

    /**
     * Rebuilds mPhotos and the grid from the "UserPhoto" preference, parsing an empty array when
     * nothing is stored. Each element must be an object with string "id" and "url" members.
     */
    private void displayPhotos() {
        mPhotos.clear();
        JsonArray array = new JsonParser().parse(Prefs.with(this).getString("UserPhoto", "[]")).getAsJsonArray();

        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            mPhotos.add(new Photo(obj.get("id").getAsString(), obj.get("url").getAsString()));
        }

        mPhotoAdapter.list.clear();
        mPhotoAdapter.list.addAll(mPhotos);
        // With fewer than 8 photos the grid gets an extra add tile: 7 photos show as 7 plus the
        // tile, while 8 show as just the 8. The tile uses id "-1", which the grid click handler
        // checks to open the camera instead of the photo menu.
        if (mPhotos.size() < 8)
            mPhotoAdapter.list.add(new Photo("-1", "drawable://" + R.drawable.ic_add_photo));

        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Copies profile fields from json into the views. Every key is read with
     * get(...).getAsString() or getAsInt(), so icon, nick, sex, area, emo, sign, intere, oarea,
     * music, movie and bd must all be present; only bd is guarded by the try below.
     */
    private void displayUserInfo() {
        ImageLoader.getInstance().displayImage(json.get("icon").getAsString(), avatar, mAvatarOptions, FadeInOnce.getInstance());
        nick.setText(json.get("nick").getAsString());
        AutofitHelper.create(nick);
        // A sex value of 1 shows male and any other value female; the sex sheet writes 1 or 2.
        sex.setText(json.get("sex").getAsInt() == 1 ? R.string.male : R.string.female);
        area.setText(json.get("area").getAsString());
        //更改emo值
        if (TextUtils.isEmpty(json.get("emo").getAsString()))
            json.addProperty("emo", "保密");
        shuoshuo.setText(json.get("sign").getAsString());
        // The id shown is the static Oola.mid, not a field of the profile JSON.
        userId.setText(Oola.mid + "");
        // An empty emo was replaced by a fixed placeholder just above. Because that replacement is
        // written into json, the next updateInfo also sends it.
        emotion_state.setText(json.get("emo").getAsString());
        intere.setText(json.get("intere").getAsString());
        oarea.setText(json.get("oarea").getAsString());

        //判断是否为空
        String music_value = json.get("music").getAsString();
        // Empty music or movie values show an add prompt instead of a blank line. Unlike emo, this
        // placeholder is only displayed and never written into json.
        String movie_value = json.get("movie").getAsString();
        if (TextUtils.isEmpty(music_value)) {
            music.setText("添加音乐");
        } else {
            music.setText(music_value);
        }
        if (TextUtils.isEmpty(movie_value)) {
            movie.setText("添加电影");
        } else {
            movie.setText(movie_value);
        }

        // Age is derived from "bd" rather than stored. If the string does not parse in the sdf
        // format, the exception is swallowed and the previous age text stays.
        try {
            Date birthday = sdf.parse(json.get("bd").getAsString());
            int value = getAgeByBirthday(birthday);
            // A birthday later than today makes getAgeByBirthday's arithmetic come out negative,
            // and that result is shown here as 0.
            if (value < 0) value = 0;
            age.setText(value + "");
        } catch (Exception e) {
        }

    }

    private void fillAdapter(BeanAdapter<String> adapter, JsonArray array, LinearLayout layout) {
        adapter.list.clear();
        for (int i = 0; i < array.size(); i++) {
            adapter.list.add(array.get(i).getAsString());
        }
        layout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            layout.addView(adapter.getView(i, null, layout));
        }
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.v_sex).setOnClickListener(this);
        findViewById(R.id.v_nickname).setOnClickListener(this);
        findViewById(R.id.v_area).setOnClickListener(this);
        findViewById(R.id.v_age).setOnClickListener(this);
        findViewById(R.id.v_shuoshuo).setOnClickListener(this);
        // Tapping the avatar opens the viewer at index 0 of mPhotos, the photo treated as the
        // avatar.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPhoto(0);
            }
        });
        // Grid taps branch on the tile: the "-1" add tile starts capture and editing, while any
        // real photo opens an action sheet.
        gv_photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Photo photo = mPhotoAdapter.list.get(position);

                if ("-1".equals(photo.getId())) {
                    TuAvatarComponent component = TuSdkGeeV1.avatarCommponent(ProfileActivity.this, new TuSdkComponent.TuSdkComponentDelegate() {
                        @Override
                        public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                            // The edited image arrives as a file path and is uploaded with type
                            // "1". Any exception thrown here is dropped, and then no upload
                            // happens.
                            try {
                                doPhotoAction("1", new File(result.imageSqlInfo.path), null);
                            } catch (Exception e) {
                            }
                        }
                    });
                    // Filter group names handed to the TuSDK component; output compression is set
                    // to 100 for both camera capture and the turn/cut editor.
                    String[] filters = {"SkinNature", "SkinPink", "SkinJelly", "SkinNoir", "SkinRuddy", "SkinPowder", "SkinSugar"};
                    component.componentOption().cameraOption().setFilterGroup(Arrays.asList(filters));
                    component.componentOption().cameraOption().setOutputCompress(100);
                    component.componentOption().editTurnAndCutOption().setOutputCompress(100);
                    component.setAutoDismissWhenCompleted(true).showComponent();
                } else {
                    String[] items;
                    // Position 0 is the current avatar, so it only offers viewing. Other photos
                    // also offer setting as avatar (type "3") and deleting (type "2").
                    if (position == 0)
                        items = new String[]{"查看大图"};
                    else
                        items = new String[]{"查看大图", "设为头像", "删除图片"};

                    TuActionSheet tas = new TuActionSheet(context);
                    tas.init(null, "取消", null, items);
                    tas.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                        @Override
                        public void onActionSheetClicked(TuSdkActionSheet tuSdkActionSheet, int index) {
                            // Sheet indices follow the items array: 0 views, 1 sets as avatar, 2
                            // deletes. For position 0, only index 0 is a listed item.
                            switch (index) {
                                case 0:
                                    viewPhoto(position);
                                    break;
                                case 1:
                                    doPhotoAction("3", null, photo);
                                    break;
                                case 2:
                                    doPhotoAction("2", null, photo);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes all real photo URLs plus the start index to ImageActivity. The add tile is not in
     * mPhotos, so grid positions map straight onto this array.
     */
    private void viewPhoto(int position) {
        String[] array = new String[mPhotos.size()];
        for (int i = 0; i < mPhotos.size(); i++) {
            array[i] = mPhotos.get(i).getUrl();
        }
        startActivity(new Intent(this, ImageActivity.class).putExtra("position", position).putExtra("urls", array));
    }

    /**
     * Posts the whole json to M.meUpBinfo, with a progress indicator that either callback
     * dismisses. Callers change json before calling, so this is the commit point for in-place
     * edits.
     */
    private void updateInfo() {
        showProgress();
        Oola.with(this).post(M.meUpBinfo, json.toString(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == 1) {
                    // On success, a sticky UpdateMeEvent is posted, then the cache and views are
                    // refreshed from the edited json.
                    EventBus.getDefault().postSticky(new UpdateMeEvent());
                    Prefs.with(context).save("UserProfile", json);
                    displayUserInfo();
                } else {
                    Tips.with(mTvTitle).text(result.get("msg").getAsString()).show();
                    // On a rejected save, the edit is rolled back by reloading json from the
                    // cache. The views are not redrawn here, so a value already written to a view,
                    // such as the age from the birthday dialog, stays until the next redisplay.
                    json = Prefs.with(ProfileActivity.this).getJson("UserProfile");
                }
                dismissProgress();
            }

            @Override
            public void onError(@Nullable Exception e) {
                Tips.with(mTvTitle).text("网络异常,请重试!").show();
                // A network failure rolls back the same way as a rejected save.
                json = Prefs.with(ProfileActivity.this).getJson("UserProfile");
                dismissProgress();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Any successful result replaces json with the profile in the "UserProfile" extra.
            // EditTextActivity must therefore hand back the full object, because every later read
            // and updateInfo use it.
            json = JsonStr.from(data.getStringExtra("UserProfile"));
            switch (requestCode) {
                case EDIT_NICK_NAME:
                    // A nickname change restarts the chat service, passing the member id plus the
                    // icon and new nick from the returned profile.
                    ChatService.startChatService(context, Oola.with(context).getMid(), json.get("icon").getAsString(), json.get("nick").getAsString(), "com.oola.app.oola_chat_restart");
                    break;
                case EDIT_NICK_SIGN:
                    break;
                default:
                    break;
            }
            displayUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Every editor is blocked while offline, since each one ends in a server request; the tip
        // appears on the back-text view.
        if (!checkTipsNetwork()) return;
        switch (v.getId()) {
            case R.id.v_nickname:
                // Nickname editor settings: the current nick as initial text, at most 10
                // characters, empty not allowed, and key "nick".
                EditTextActivity.edit(this, EDIT_NICK_NAME, JsonStr.on().add("title", "昵称").add("hint", "请输入昵称").add("text", json.get("nick").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 10).add("empty", false).add("key", "nick").add("limit", 2).str());
                break;
            case R.id.v_age:
                // The picker is capped at the current time and starts at the stored "bd" when it
                // parses; otherwise it keeps its default date.
                final DatePicker dp = new DatePicker(this.context);
                dp.setCalendarViewShown(false);
                dp.setMaxDate((new Date()).getTime());
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sdf.parse(json.get("bd").getAsString()));
                    dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
                } catch (Exception e) {
                }

                new MaterialDialog.Builder(this)
                        .title("请输入生日")
                        .theme(Theme.LIGHT)
                        .customView(dp, false)
                        .positiveText("确定")
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // The chosen date is set on a Calendar that still carries the
                                // current time of day; only the date part survives sdf.format.
                                Calendar cal = Calendar.getInstance();
                                cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                                json.addProperty("bd", sdf.format(cal.getTime()));
                                // The save starts first and the age label is updated locally right
                                // away. A successful save then redraws the label again through
                                // displayUserInfo.
                                updateInfo();
                                int value = getAgeByBirthday(cal.getTime());
                                if (value < 0) {
                                    Tips.with(mTvTitle).text("生日输入错误").show();
                                } else {
                                    age.setText(value + "");
                                }
                            }
                        }).show();
                break;
            case R.id.v_sex:
                // The previous value is captured so that picking the same sex makes no request.
                final int oldSex = json.get("sex").getAsInt();
                TuActionSheet tas = new TuActionSheet(context);
                tas.init("设置性别", "取消", null, new String[]{"男", "女"});
                tas.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                    @Override
                    public void onActionSheetClicked(TuSdkActionSheet tuSdkActionSheet, int index) {
                        Log.v("view", "index:" + index);
                        if (index != tuSdkActionSheet.getCancelIndex()) {
                            // Sheet index 0 maps to 1 and index 1 to 2, matching the 1-means-male
                            // check in displayUserInfo.
                            int newSex = index + 1;
                            if (oldSex != newSex) {
                                json.addProperty("sex", newSex);
                                updateInfo();
                            }
                        }
                    }
                });
                break;
            case R.id.v_area:
                // The stored area is a province and a city joined by one space. Only an exactly
                // two-part value pre-selects the dialog; anything else opens it with nothing
                // selected.
                String[] address = json.get("area").getAsString().split(" ");
                String province = null, city = null;
                if (address.length == 2) {
                    province = address[0];
                    city = address[1];
                }
                new AddressDialog(this, province, city, null, new AddressDialog.OnAddressSelectListener() {
                    @Override
                    public void onSelect(String p, String c, String d) {
                        // Both of the first two selections are required and the third argument is
                        // ignored, so the saved area keeps the two-part form parsed above.
                        if (!TextUtils.isEmpty(p) && !TextUtils.isEmpty(c)) {
                            json.addProperty("area", p + " " + c);
                            updateInfo();
                        }
                    }
                }).show();
                break;
            case R.id.v_oarea:
                // The oarea, intere, sign, movie and music editors share EDIT_NICK_SIGN and allow
                // up to 140 characters each. They differ only in title, hint, initial text, key
                // and whether a line count of 3 is passed.
                EditTextActivity.edit(this, EDIT_NICK_SIGN, JsonStr.on().add("title", "常出没地").add("hint", "请输入常出没地").add("text", json.get("oarea").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 140).add("line", 3).add("key", "oarea").str());
                break;
            case R.id.v_intere:
                EditTextActivity.edit(this, EDIT_NICK_SIGN, JsonStr.on().add("title", "兴趣").add("hint", "请输入兴趣").add("text", json.get("intere").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 140).add("line", 3).add("key", "intere").str());
                break;
            case R.id.v_shuoshuo:
                EditTextActivity.edit(this, EDIT_NICK_SIGN, JsonStr.on().add("title", "个性签名").add("hint", "请输入个性签名").add("text", json.get("sign").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 140).add("key", "sign").add("line", 3).str());
                break;
            case R.id.v_movie:
                EditTextActivity.edit(this, EDIT_NICK_SIGN, JsonStr.on().add("title", "电影").add("hint", "请输入电影").add("text", json.get("movie").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 140).add("key", "movie").str());
                break;
            case R.id.v_music:
                EditTextActivity.edit(this, EDIT_NICK_SIGN, JsonStr.on().add("title", "音乐").add("hint", "请输入音乐").add("text", json.get("music").getAsString()).add("inputType", InputType.TYPE_CLASS_TEXT).add("max", 140).add("key", "music").str());
                break;
            case R.id.v_emotion_state:
                TuActionSheet emotionSheet = new TuActionSheet(context);
                emotionSheet.init("情感状态", "取消", null, new String[]{"保密", "单身", "恋爱中", "已婚", "同性"});
                emotionSheet.showInView(new TuSdkActionSheet.ActionSheetClickDelegate() {
                    @Override
                    public void onActionSheetClicked(TuSdkActionSheet tuSdkActionSheet, int index) {
                        Log.v("view", "index:" + index);
                        if (index != tuSdkActionSheet.getCancelIndex()) {
                            // The saved emo is the tapped button's title text itself, so
                            // displayUserInfo shows exactly what was chosen.
                            json.addProperty("emo", tuSdkActionSheet.getButtonTitle(index));
                            updateInfo();
                        }
                    }
                });
                break;
        }
    }

    /**
     * 根据出生日期算出年龄
     */
    public static int getAgeByBirthday(Date birthday) {
        // Computes age in whole years: the year difference, minus one when this year's birthday
        // has not yet arrived.
        Calendar cal = Calendar.getInstance();
        if (cal.before(birthday)) { //出生日期晚于当前时间，无法计算
            return -1;
        }
        int yearNow = cal.get(Calendar.YEAR);  //当前年份
        int monthNow = cal.get(Calendar.MONTH);  //当前月份
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); //当前日期
        cal.setTime(birthday);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        // Worked example with zero-based Calendar months: born in month 5 on day 20 and checked
        // thirty years later in month 5 on day 10 gives 30, then the equal month and earlier day
        // drop it to 29. Checked in month 6 instead, it stays 30.
        int age = yearNow - yearBirth;   //计算整岁数
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;//当前日期在生日之前，年龄减一
                }
            } else {
                age--;//当前月份在生日之前，年龄减一
            }
        }
        return age;
    }

    /**
     * Runs one photo operation against M.opUserImg: type "1" uploads file, "2" deletes photo, "3"
     * makes photo the avatar. mPhotos and the "UserPhoto" cache change only after a reply with
     * code 1.
     */
    private void doPhotoAction(final String type, final File file, final Photo photo) {
        // Captured before the request so that a first upload is both flagged to the server with
        // cover "1" and, on success, made the avatar locally.
        final boolean isFirstUpload = mPhotos.size() == 0;
        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    Tips.with(mTvTitle).text(getString(R.string.net_error)).show();
                } else {
                    // A reply without "code" counts as -1 and falls through to the message branch.
                    int code = -1;
                    if (result.has("code"))
                        code = result.get("code").getAsInt();
                    if (code == 1) {
                        if ("1".equals(type)) {
                            JsonObject obj = result.get("body").getAsJsonObject();
                            String url = obj.get("url").getAsString();
                            mPhotos.add(new Photo(obj.get("id").getAsString(), url));
                            if (isFirstUpload)
                                notifyAvatarChanged(url);
                        } else if ("2".equals(type)) {
                            // remove matches by identity because Photo has no equals. This works
                            // because the photo comes from the adapter list, which holds the same
                            // instances as mPhotos.
                            mPhotos.remove(photo);
                        } else if ("3".equals(type)) {
                            mPhotos.remove(photo);
                            mPhotos.add(0, photo);
                            notifyAvatarChanged(photo.getUrl());
                        }
                        // Gson writes each Photo as an object with "id" and "url", the shape
                        // displayPhotos parses back; displayPhotos then re-adds the add tile.
                        String json = new Gson().toJson(mPhotos);
                        Prefs.with(ProfileActivity.this).save("UserPhoto", json);
                        displayPhotos();
                        EventBus.getDefault().postSticky(new UpdateMeEvent());
                    } else if (code == 22) {
                        doPhotoAction(type, file, photo);
                    } else {
                        Tips.with(mTvTitle).text(result.get("msg").getAsString()).show();
                    }
                }

                dismissProgress();
            }
        };
        // An upload needs an existing file. Otherwise a crop-failed tip is shown and the method
        // returns before any request or progress indicator.
        if ("1".equals(type)) {
            if (file == null || !file.exists()) {
                Tips.with(mTvTitle).text(getString(com.ixsaza.chat.R.string.crop_photo_failed)).show();
                return;
            }

            // Sends a multipart request to BASE_URL with controller and action query parameters
            // and a 10-second timeout. It carries the ffapi value from Oola for the same pair, a
            // "data" JSON with tp and cover, and the image file as "img".
            Ion.with(context).load(Oola.BASE_URL + "?c=" + M.opUserImg.getControl() + "&a=" + M.opUserImg.toString()).setTimeout(10000).setMultipartParameter("ffapi", Oola.with(context).getFFapi(M.opUserImg.getControl(), M.opUserImg.toString())).setMultipartParameter("data", JsonStr.on().add("tp", type).add("cover", isFirstUpload ? "1" : "0").str()).setMultipartFile("img", file).asJsonObject().setCallback(callback);
        } else {
            // Delete and set-as-avatar send no file; "data" carries tp and the photo's id as
            // "aid".
            Ion.with(context).load(Oola.BASE_URL + "?c=" + M.opUserImg.getControl() + "&a=" + M.opUserImg.toString()).setTimeout(10000).setMultipartParameter("ffapi", Oola.with(context).getFFapi(M.opUserImg.getControl(), M.opUserImg.toString())).setMultipartParameter("data", JsonStr.on().add("tp", type).add("aid", photo.getId()).str()).asJsonObject().setCallback(callback);
        }

        // Progress is shown after the request is queued, and the callback dismisses it on every
        // outcome.
        showProgress();
    }

    /**
     * Makes url the profile icon: it updates json, posts json as a sticky event, saves it as
     * "UserProfile", and writes the avatar into the stored User as well.
     */
    private void notifyAvatarChanged(String url) {
        json.remove("icon");
        json.addProperty("icon", url);
        EventBus.getDefault().postSticky(json);
        Prefs.with(context).save("UserProfile", json);

        User user = Preference.getUser(context);
        user.setAvatar(url);
        Preference.saveUser(context, 0, user);
    }

    /**
     * Returns whether a network is available, showing a net-error tip when it is not.
     */
    private boolean checkTipsNetwork() {
        boolean available = Utils.isNetworkAvailable(this);
        if (!available) {
            Tips.with(mTvBackText).text(getString(R.string.net_error)).show();
        }
        return available;
    }

    //照片类
    private class Photo {

        /**
         * Server photo id, or "-1" for the add tile.
         */
        private String id;
        private String url;

        public Photo(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
