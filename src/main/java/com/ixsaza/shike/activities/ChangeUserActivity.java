/*
 * Switches the signed-in account to another phone number using a verification code. The get-code
 * button posts M.pVoice and keeps the returned fid, and the bind button posts M.pLogin with phone,
 * code and that fid. Text watchers enable the buttons only for an 11-character phone and a
 * 4-character code. On success the new profile is saved and posted as a sticky event, and local
 * chat and task tables are cleared. After the user confirms a dialog, ChatService is told to stop
 * and the app's launch intent is started with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.chat.ChatService;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.DaoSession;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.RegUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.CodeButton;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class ChangeUserActivity extends BaseActivity {

    private EditText phone;
    private EditText code;
    private TextView bind;
    private CodeButton get_code;
    /**
     * Id returned by M.pVoice for the last requested code and sent back with M.pLogin; it stays
     * empty if no code was requested successfully in this instance.
     */
    private String fid = "";


    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_user;
    }

    @Override
    protected void findViews() {
        phone = (EditText) findViewById(R.id.phone);
        code = (EditText) findViewById(R.id.code);
        bind = (TextView) findViewById(R.id.bind);
        get_code = (CodeButton) findViewById(R.id.get_code);
    }

    @Override
    protected void init() {
        setTitle(R.string.change_user_title);
        get_code.init("ChangeUser", R.string.formatter_leave_seconds);
        // Both buttons start disabled and are enabled only by the watchers, so they stay off until
        // a field's text changes.
        bind.setEnabled(false);
        get_code.setEnabled(false);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Leave the buttons alone while the code button is counting down
                if (!get_code.getText().toString().contains("秒")) {
                    // Example: "13800000000" has 11 characters and enables get_code; with code
                    // "1234" bind is enabled too, while deleting one phone digit disables both.
                    get_code.setEnabled(phone.length() == 11);
                    bind.setEnabled(code.length() == 4 && phone.length() == 11);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher does not consult the countdown text, so every edit of the code
                // re-evaluates bind.
                bind.setEnabled(code.length() == 4 && phone.length() == 11);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Validation stops at the first failure; RegUtil.isMobileNO decides the phone format, and the
     * code is only checked for emptiness because the watchers already require 4 characters before
     * bind is enabled.
     */
    private void changeUser() {
        if (TextUtils.isEmpty(phone.getText())) {
            Tips.with(phone).text("请输入手机号码").show();
            return;
        }
        if (!RegUtil.isMobileNO(phone.getText())) {
            Tips.with(phone).text("请输入正确的手机号码").show();
            return;
        }
        if (TextUtils.isEmpty(code.getText())) {
            Tips.with(phone).text("请输入验证码").show();
            return;
        }
        // The progress indicator is dismissed in both onCompleted and onError.
        showProgress();
        Oola.with(context).post(M.pLogin,
                JsonStr.on().add("p", phone.getText())
                        .add("c", code.getText())
                        .add("fid", fid).str(), new OolaResultListner() {
                    // Inside this callback the int parameter code shadows the code EditText field,
                    // so the field cannot be reached by that name here.
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == 1) {
                            // BIND_PHONE is what ChangeCashPwdActivity reads before opening the
                            // find-password screen.
                            Prefs.with(context).save("BIND_PHONE", phone.getText().toString());
                            JsonObject body = result.get("body").getAsJsonObject();
                            Prefs.with(context).save("UserProfile", body);
                            // The profile is posted sticky so subscribers that register later
                            // still receive the new user's data.
                            EventBus.getDefault().postSticky(body);
                            // The previous user's local data is cleared before the dialog appears.
                            deleteData();
                            try {
                                // The dialog cannot be cancelled, so userChanged runs only from
                                // its positive button; if showing it throws, userChanged runs at
                                // once.
                                new MaterialDialog.Builder(context).title("提示").theme(Theme.LIGHT).content("切换用户成功")
                                        .cancelable(false)
                                        .positiveText("确定")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                super.onPositive(dialog);
                                                userChanged();
                                            }
                                        })
                                        .show();
                            } catch (Exception e) {
                                userChanged();
                            }

                        } else {
                            // Any code other than 1 shows the server's msg field.
                            Tips.with(phone).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@android.support.annotation.Nullable Exception e) {
                        dismissProgress();
                        Tips.with(phone).text("网络错误请重试!").show();
                    }
                });
    }

    /**
     * Removes two cached preference entries, stops ChatService by sending it ACTION_STOP through
     * startService, then starts the package's launch intent; this activity is not finished here.
     */
    private void userChanged() {
        Prefs.with(context).remove("domain.php");
        Prefs.with(context).remove("M.devLogin");
        Intent service = new Intent(context, ChatService.class);
        service.setAction(ChatService.ACTION_STOP);
        context.startService(service);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the launcher activity already exists in the task, the
        // activities above it are cleared.
        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    /**
     * Empties the ChatInfoBean, BlackMe and TaskBean tables of notes-db, closes it, then clears
     * chat messages through DaoFactory; any exception skips the remaining steps and is ignored, so
     * the switch still proceeds.
     */
    private void deleteData() {
        try {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
                    context, "notes-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            DaoSession daoSession = daoMaster.newSession();
            daoSession.getChatInfoBeanDao().deleteAll();
            daoSession.getBlackMeDao().deleteAll();
            daoSession.getTaskBeanDao().deleteAll();
            db.close();
            DaoFactory.getChatMessageDao(this).clearAll();
        } catch (Exception e) {
        }
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.bind_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,BindPhoneActivity.class));
            }
        });
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUser();
            }
        });
        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same phone checks as changeUser; the request sends tp 2, and on code 1 stores
                // body.fid for the later login and starts the button's countdown.
                if (TextUtils.isEmpty(phone.getText())) {
                    Tips.with(phone).text("请输入手机号码").show();
                    return;
                }
                if (!RegUtil.isMobileNO(phone.getText())) {
                    Tips.with(phone).text("请输入正确的手机号码").show();
                    return;
                }
                showProgress();
                Oola.with(context).post(M.pVoice, JsonStr.on()
                        .add("p", phone.getText())
                        .add("tp", 2)
                        .str(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == 1) {
                            JsonObject body = result.get("body").getAsJsonObject();
                            fid = body.get("fid").getAsString();
                            get_code.start();
                        } else {
                            Tips.with(phone).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@android.support.annotation.Nullable Exception e) {
                        // Progress is dismissed on network failure too, and fid keeps its previous
                        // value.
                        Tips.with(phone).text("网络错误请重试!").show();
                        dismissProgress();
                    }
                });
            }
        });
    }
}
