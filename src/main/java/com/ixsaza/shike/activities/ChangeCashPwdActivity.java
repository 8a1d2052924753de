/*
 * Lets the user change or delete the withdrawal password by posting to M.wdPwdUp or M.wdPwdDel
 * through Oola, after local checks on the three password fields. On success, the change path posts
 * a sticky AddCashPwdEvent carrying the new password and the delete path posts one with an empty
 * string; each then shows a dialog whose dismissal finishes the screen. While started, the
 * activity also subscribes to that sticky event, so an empty-message event finishes it. This
 * includes one left over from an earlier deletion. The find-password link depends on the
 * BIND_PHONE preference that ChangeUserActivity saves after a successful switch.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class ChangeCashPwdActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Tappable view that opens the forgotten-password flow; it is handled by the activity-level
     * onClick rather than an anonymous listener.
     */
    private View mVFindPwd;
    /**
     * New password, its confirmation and the current password; every validation tip is anchored to
     * pwd1, whichever field failed.
     */
    EditText pwd1, pwd2, pwd_old;
    /**
     * button submits a change; delete_pwd removes the password using only pwd_old.
     */
    Button button, delete_pwd;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_cash_pwd;
    }

    @Override
    protected void findViews() {
        mVFindPwd = findViewById(R.id.v_find_pwd);
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd2 = (EditText) findViewById(R.id.pwd2);
        pwd_old = (EditText) findViewById(R.id.pwd_old);
        button = (Button) findViewById(R.id.button);
        delete_pwd = (Button) findViewById(R.id.delete_pwd);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky delivers the most recent sticky AddCashPwdEvent right away, so coming
        // back here after a deletion finishes the screen immediately.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop keeps events from reaching a stopped activity; onStart
        // registers again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * An empty message marks a deleted password, leaving nothing to change; a non-empty one, as
     * posted after a successful change, leaves the screen open.
     */
    public void onEvent(AddCashPwdEvent event) {
        if (TextUtils.isEmpty(event.message)) {
            finish();
        }
    }

    @Override
    protected void init() {
        setTitle(R.string.change_cash_pwd_title);
    }

    @Override
    protected void setListeners() {
        mVFindPwd.setOnClickListener(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure; equality is tested
                // before length, so "12345" and "12346" get the mismatch tip, while "12345" twice
                // gets the six-digit tip.
                if(TextUtils.isEmpty(pwd_old.getText())){
                    Tips.with(pwd1).text("请输入原始密码").show();
                    return;
                }
                if (TextUtils.isEmpty(pwd1.getText())) {
                    Tips.with(pwd1).text("请输入密码").show();
                    return;
                }
                if (TextUtils.isEmpty(pwd2.getText())) {
                    Tips.with(pwd1).text("请确认密码").show();
                    return;
                }
                if (!pwd1.getText().toString().equals(pwd2.getText().toString())) {
                    Tips.with(pwd1).text("两次密码输入不一样").show();
                    return;
                }
                // Only the length is tested, so any 6 characters pass this step.
                if (pwd1.getText().length() != 6) {
                    Tips.with(pwd1).text("请输入6位数的数字密码").show();
                    return;
                }
                // Sends the old and new password; result code 1 means success, and any other code
                // shows the server's msg text.
                Oola.with(context).post(M.wdPwdUp, JsonStr.on().add("old", pwd_old.getText()).add("new", pwd1.getText()).str(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        if (code == 1) {
                            // Being sticky, the event also reaches subscribers that register
                            // later, carrying the new password.
                            EventBus.getDefault().postSticky(new AddCashPwdEvent(pwd1.getText().toString()));
                            // If the dialog cannot be shown, finish is called directly so the
                            // screen still closes.
                            try {
                                new MaterialDialog.Builder(context).title("提示")
                                        .positiveText("确定")
                                        .theme(Theme.LIGHT)
                                        .content("修改提现密码成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }).show();
                            }catch (Exception e){
                                finish();
                            }
                        } else {
                            Tips.with(pwd1).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@android.support.annotation.Nullable Exception e) {
                        Tips.with(pwd1).text("网络错误请重试!").show();
                    }
                });
            }
        });
        delete_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs only the current password, which must be exactly 6 characters
                // long.
                if(TextUtils.isEmpty(pwd_old.getText())){
                    Tips.with(pwd1).text("请输入原始密码").show();
                }else if(pwd_old.getText().length()!=6){
                    Tips.with(pwd1).text("请输入6位数的数字密码").show();
                }else{
                    Oola.with(context).post(M.wdPwdDel, JsonStr.on().add("old", pwd_old.getText()).str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == 1) {
                                // An empty message signals deletion; this activity is itself
                                // subscribed, so its onEvent also calls finish.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(""));
                                // This dialog has no button; it closes when cancelled, and its
                                // dismiss listener then finishes the activity.
                                new MaterialDialog.Builder(context).title("提示")
                                        .theme(Theme.LIGHT)
                                        .content("删除提现密码成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                Tips.with(pwd1).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@android.support.annotation.Nullable Exception e) {
                            Tips.with(pwd1).text("网络错误请重试!").show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_find_pwd) {
            // BIND_PHONE is written by ChangeUserActivity after a successful switch; while it is
            // empty the reset screen is not opened.
            String bind_phone = Prefs.with(context).getString("BIND_PHONE", "");
            if (TextUtils.isEmpty(bind_phone)){
                Tips.with(pwd1).text("请绑定手机号码").show();
            }else {
                startActivity(new Intent(this,FindPwdActivity.class));
            }
        }
    }
}
