/*
 * Covers the profile and account screens against the stub server: nickname and sex edits, photo
 * upload and management, phone binding and user switching. It also covers wx binding, the QR card,
 * the me fragments and the privacy and warning screens. Tests change server-side users through
 * State.User and check both the server record and the cached UserProfile in Prefs. Phone flows go
 * through getCode, which requests a code and then types the one the stub issued, looked up by
 * phone number. Activity results that Robolectric does not pass back on its own are handed over
 * with receiveResult.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.qingwanke.R;
import com.ixsaza.qingwanke.wxapi.WXEntryActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.MeFragment;
import com.ixsaza.shike.fragments.MeFragment2;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubs.server.ProfileApi;
import stubs.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends CashBase {
    /**
     * The edit screen's save action uses an id from the chat module's resources.
     */
    static final int SHARE = com.ixsaza.chat.R.id.share;

    /**
     * Builds an 11-digit number from "13", n and the mid padded to eight digits: n 7 and mid 10001
     * give 13700010001, so each user and n get their own number.
     */
    static String phone(State.User u, int n) {
        return "13" + n + String.format("%08d", u.mid);
    }

    static String code(String phone) {
        // Scans the codes the stub server issued and returns the one sent to this phone, or null
        // if none was sent.
        for (Map.Entry<String, com.google.gson.JsonObject> e : ProfileApi.codes(servers.state).entrySet()) {
            if (State.str(e.getValue(), "p").equals(phone)) return State.str(e.getValue(), "code");
        }
        return null;
    }

    static void sheet(int item) {
        // Picks the given item of the most recent list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static File picture(String name) {
        // The directory is created so tests can write files into Pictures.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, name);
    }

    ProfileActivity profile(State.User u) {
        ProfileActivity p = start(ProfileActivity.class, new Intent());
        // Waits until the server nick is shown, meaning the profile has loaded.
        waitText(p, R.id.nick, u.str("nick"));
        return p;
    }

    void getCode(Activity a, final String phone) {
        type(a, R.id.phone, phone);
        final View get = a.findViewById(R.id.get_code);
        get.performClick();
        // The test waits for the countdown in the button text before looking up the code, which
        // must exist on the server by then.
        waitUntil(new Check() {
            public boolean ok() {
                return text(get, R.id.get_code).contains("秒");
            }
        });
        type(a, R.id.code, code(phone));
    }

    @Test
    public void editsProfile() {
        login();
        final State.User u = me();
        // sex 1 is expected to show as 男; later, item 1 of the sheet stores 2 and shows 女.
        u.p.addProperty("sex", 1);
        ProfileActivity p = profile(u);
        assertEquals("" + u.mid, text(p, R.id.user_id));
        assertEquals("男", text(p, R.id.sex));
        p.findViewById(R.id.v_nickname).performClick();
        Intent edit = nextStarted(p);
        EditTextActivity e = start(EditTextActivity.class, edit);
        // Empty and one-character nicknames are each rejected with their own tip before a valid
        // one is saved.
        type(e, R.id.editText, "");
        clickTip(e, SHARE, "请输入昵称");
        type(e, R.id.editText, "新");
        clickTip(e, SHARE, "长度不能小于2");
        type(e, R.id.editText, "新昵称");
        e.findViewById(SHARE).performClick();
        waitFinished(e);
        assertEquals("新昵称", u.str("nick"));
        // Robolectric does not deliver the edit screen's result to the profile on its own, so it
        // is passed by hand.
        shadowOf(p).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        assertEquals("新昵称", text(p, R.id.nick));

        p.findViewById(R.id.v_sex).performClick();
        sheet(1);
        waitText(p, R.id.sex, "女");
        assertEquals(2, (int) u.num("sex"));
    }

    @Test
    public void addsSetsAndDeletesPhotos() throws Exception {
        login();
        final State.User u = me();
        u.list("img").clear();
        // Five bytes written to a.jpg serve as the picked photo for each upload.
        FileOutputStream out = new FileOutputStream(picture("a.jpg"));
        out.write("photo".getBytes());
        out.close();
        ProfileActivity p = profile(u);
        final GridView gv = (GridView) p.findViewById(R.id.gv_photos);
        for (int i = 1; i <= 2; i++) {
            final int n = i;
            // The last grid cell is the add cell; each tap uploads one photo, so n photos give n +
            // 1 cells.
            gv.performItemClick(null, gv.getCount() - 1, 0);
            waitUntil(new Check() {
                public boolean ok() {
                    return gv.getCount() == n + 1;
                }
            });
        }
        String first = State.str(u.list("img").get(0), "url");
        final String second = State.str(u.list("img").get(1), "url");
        // The first uploaded photo becomes the avatar.
        assertEquals(first, u.str("icon"));
        // The stub stores uploads by file name, so the bytes are looked up by the URL's last
        // segment.
        assertArrayEquals("photo".getBytes(), servers.state.files.get(second.substring(second.lastIndexOf('/') + 1)));

        // Menu item 1 on position 1 makes the second photo the avatar; the test waits for the
        // cached profile's icon to change.
        gv.performItemClick(null, 1, 1);
        sheet(1);
        waitUntil(new Check() {
            public boolean ok() {
                return Prefs.with(RuntimeEnvironment.getApplication()).getJson("UserProfile").get("icon").getAsString().equals(second);
            }
        });
        assertEquals(second, u.str("icon"));
        // Menu item 2 deletes a photo: one photo plus the add cell remain, and the server keeps
        // only the second upload.
        gv.performItemClick(null, 1, 1);
        sheet(2);
        waitUntil(new Check() {
            public boolean ok() {
                return gv.getCount() == 2;
            }
        });
        assertEquals(1, u.list("img").size());
        assertEquals(second, State.str(u.list("img").get(0), "url"));
    }

    @Test
    public void bindsPhone() {
        login();
        State.User u = me();
        // An empty phone leaves the user unbound, and 10002 gets the number tried below so the
        // already-bound tip can be checked.
        u.p.addProperty("phone", "");
        servers.state.user(10002).p.addProperty("phone", "13900010002");
        BindPhoneActivity b = start(BindPhoneActivity.class, new Intent());
        // The get-code button starts disabled while no phone is typed.
        assertFalse(b.findViewById(R.id.get_code).isEnabled());
        type(b, R.id.phone, "12345678901");
        clickTip(b, R.id.get_code, "请输入正确的手机号码");
        type(b, R.id.phone, "13900010002");
        clickTip(b, R.id.get_code, "该手机号已绑定其他账号");
        String phone = phone(u, 7);
        getCode(b, phone);
        String code = text(b, R.id.code);
        // The wrong code is chosen to differ from the real one, whatever it is.
        type(b, R.id.code, code.equals("0000") ? "1111" : "0000");
        clickTip(b, R.id.bind, "验证码错误");
        type(b, R.id.code, code);
        b.findViewById(R.id.bind).performClick();
        waitDialog("绑定成功");
        assertEquals(phone, u.str("phone"));
        // The bound number is saved both on the server and in Prefs under BIND_PHONE.
        assertEquals(phone, Prefs.with(b).getString("BIND_PHONE", ""));
    }

    @Test
    public void switchesUserFromSettings() {
        login();
        State.User u = me();
        u.p.addProperty("phone", "");
        // The target user owns a phone number so the switch flow can verify it by code.
        State.User t = servers.state.newUser();
        t.p.addProperty("phone", phone(t, 8));
        Application app = RuntimeEnvironment.getApplication();
        // A local chat row lets the test check that switching clears the chat table.
        new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase()).newSession()
                .getChatInfoBeanDao().insert(new ChatInfoBean(null, 1, "", "a", "hi", 1, 0, 0, 1L));

        SettingsActivity s = start(SettingsActivity.class, new Intent());
        // Five settings rows are expected: row 1 opens the blacklist and row 4 asks to switch
        // user.
        RecyclerView rv = rows(v(s), R.id.recyclerView, 5);
        row(rv, 1).performClick();
        assertEquals(BlackActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        row(rv, 4).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ChangeUserActivity c = start(ChangeUserActivity.class, nextStarted(s));
        getCode(c, phone(t, 8));
        c.findViewById(R.id.bind).performClick();
        waitDialog("切换用户成功");
        // After switching, the cached profile belongs to the target and the chat table is empty.
        assertEquals(t.mid, Prefs.with(app).getJson("UserProfile").get("mid").getAsInt());
        assertEquals(0, new DaoMaster(new DaoMaster.DevOpenHelper(app, "notes-db", null).getWritableDatabase()).newSession()
                .getChatInfoBeanDao().count());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the last dialog restarts through LoadingActivity; logging in again then picks
        // up the target's mid.
        assertEquals(LoadingActivity.class.getName(), nextStarted(c).getComponent().getClassName());
        login();
        assertEquals(t.mid, Oola.mid);
    }

    @Test
    public void bindsWechat() {
        login();
        State.User u = me();
        // wx 0 leaves the account unbound, and gzh 1 leads to the follow-complete view shown after
        // binding.
        u.p.addProperty("wx", 0);
        u.p.addProperty("wxnick", "");
        u.p.addProperty("gzh", 1);
        // setup runs the activity through create, start and resume so the later pause and resume
        // are valid.
        ActivityController<BindWechatActivity> bc = Robolectric.buildActivity(BindWechatActivity.class).setup();
        BindWechatActivity b = bc.get();
        b.findViewById(R.id.tv_bind).performClick();
        Intent wx = nextStarted(b);
        WXEntryActivity entry = start(WXEntryActivity.class, wx);
        waitFinished(entry);
        // The stub records a completed bind as wx 3 and copies the nick into wxnick.
        assertEquals(3, (int) u.num("wx"));
        assertEquals(u.str("nick"), u.str("wxnick"));
        // Pausing and resuming makes the screen show the bound nick as formatted by
        // Utils.formatWeixin.
        bc.pause().resume();
        waitText(b, R.id.tv_bind, Utils.formatWeixin(u.str("nick")));
        assertEquals(View.VISIBLE, b.findViewById(R.id.v_attention_complete).getVisibility());
        // Replaying the same entry intent resends the same code, which the server now rejects as
        // invalid.
        waitFinished(start(WXEntryActivity.class, wx));
        assertEquals("微信授权码无效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsSavesSharesAndScansQrCard() throws Exception {
        login();
        State.User u = me();
        ProfileActivity p = profile(u);
        p.findViewById(R.id.v_qrcode).performClick();
        MyQrActivity q = start(MyQrActivity.class, nextStarted(p));
        waitText(q, R.id.text1, "扫一扫上面的二维码,加我为好友");
        assertEquals("我的邀请码:" + u.mid, text(q, com.ixsaza.chat.R.id.text2));
        // Long-pressing opens a sheet whose item 0 saves the card as the nick plus ".png" in
        // Pictures.
        q.findViewById(R.id.qrimage).performLongClick();
        sheet(0);
        assertTrue(picture(u.str("nick") + ".png").exists());
        ((ViewGroup) q.findViewById(R.id.share_layout)).getChildAt(2).performClick();
        // The third share button goes through the wx entry screen and ends with the share-success
        // toast.
        waitFinished(start(WXEntryActivity.class, nextStarted(q)));
        assertEquals(q.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

        Bitmap card = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.qrimage)).getDrawable()).getBitmap();
        int w = card.getWidth();
        int[] px = new int[w * w];
        card.getPixels(px, 0, w, 0, 0, w, w);
        // Fully transparent pixels (alpha byte 0) become opaque white, giving the code a light
        // background to decode against; reading w by w treats the card as square.
        for (int i = 0; i < px.length; i++) if (px[i] >>> 24 == 0) px[i] = 0xffffffff;
        Bitmap photo = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        photo.setPixels(px, 0, w, 0, 0, w, w);
        // The rebuilt card is saved to Pictures for the scanner to pick.
        FileOutputStream out = new FileOutputStream(picture("zz.png"));
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        QrcodeActivity scan = start(QrcodeActivity.class, new Intent());
        scan.findViewById(R.id.v_choose).performClick();
        waitFinished(scan);
        // The scanner broadcasts the decoded text, which must be the invite URL carrying this
        // user's mid.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(QrcodeActivity.BROADCAST_QRCODE, sent.getAction());
        assertEquals(servers.api.url() + "/api.php?c=Fd&a=htInvite&fmid=" + u.mid, sent.getStringExtra(QrcodeActivity.EXTRA_QRCODE));
    }

    @Test
    public void meScreensShowTheCachedProfileAndKeepTheCashLimit() {
        State.User u = fresh();
        Application app = RuntimeEnvironment.getApplication();
        // The cached profile holds only nick and wdinfo, and row 14 of MeFragment2 is expected to
        // show wdinfo as given.
        Prefs.with(app).save("UserProfile", JsonStr.from("{\"nick\":\"" + u.str("nick") + "\",\"wdinfo\":\"满5元可提现\"}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MeFragment2()).commitNow();
        RecyclerView rv = rows(v(host), R.id.recyclerView, 21);
        assertEquals("满5元可提现", text(row(rv, 14), R.id.value));

        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MeFragment()).commitNow();
        // MeFragment stores a positive cash limit wdlim in Prefs, after which the income screen
        // refuses the apply with the less_5 message.
        waitUntil(new Check() {
            public boolean ok() {
                return Prefs.with(RuntimeEnvironment.getApplication()).getFloat("wdlim", 0) > 0;
            }
        });
        IncomeActivity income = start(IncomeActivity.class, new Intent());
        income.findViewById(R.id.v_apply_cash).performClick();
        assertEquals(app.getString(R.string.less_5), dialog());
    }

    @Test
    public void privacyOpensBlacklistAndWarningExits() {
        login();
        PrivacyActivity p = start(PrivacyActivity.class, new Intent());
        p.findViewById(R.id.v_black).performClick();
        assertEquals(BlackActivity.class.getName(), nextStarted(p).getComponent().getClassName());
        WarningActivity w = start(WarningActivity.class, new Intent());
        assertTrue(text(w, com.ixsaza.chat.R.id.text).contains("ID:" + Oola.mid));
        // Backing out of the warning screen finishes both it and the privacy screen started before
        // it.
        w.onBackPressed();
        assertTrue(w.isFinishing() && p.isFinishing());
    }
}
