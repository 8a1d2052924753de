/*
 * Drives binding of a WeChat account and shows its state. Tapping the bind text starts WeChat
 * authorization through ShareUtil when the WeChat app is installed, showing progress that onResume
 * clears once the user comes back. Each onResume posts to M.wdInfo, stores the wx status, the
 * wxnick and the whole body in Prefs, and then showWxStatus redraws the view from those Prefs
 * values. Destroying the screen posts a sticky UpdateMeEvent.
 */
package com.ixsaza.shike.activities;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class BindWechatActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTvBind;
    private View v_bind_complete;
    private View v_attention_complete;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_wechat;
    }

    @Override
    protected void findViews() {
        mTvBind = (TextView) findViewById(R.id.tv_bind);
        v_bind_complete = findViewById(R.id.v_bind_complete);
        v_attention_complete = findViewById(R.id.v_attention_complete);
    }

    @Override
    protected void init() {
        setTitle(R.string.bind_wechat_title);

    }

    @Override
    protected void setListeners() {
        mTvBind.setOnClickListener(this);
        findViewById(R.id.complete).setOnClickListener(this);
        // Long-pressing copy_text copies its text and opens the WeChat app when it is installed;
        // returning false leaves the long click unconsumed.
        findViewById(R.id.copy_text).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Utils.copy(context, ((TextView) v).getText().toString());
                Tips.with(mTvBind).text("已经复制到剪切板").show();
                if (ShareUtil.getWxApi().isWXAppInstalled()) {
                    ShareUtil.getWxApi().openWXApp();
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted on every destroy, whether or not the binding changed.
        EventBus.getDefault().postSticky(new UpdateMeEvent());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_bind) {
            if (ShareUtil.getWxApi().isWXAppInstalled()) {
                showProgress();
                ShareUtil.authWx();
            } else {
                Tips.with(mTvBind).text(getString(R.string.not_install_weixin)).show();
            }
        } else if (id == R.id.complete) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the progress shown by the bind tap once the user returns from WeChat
        // authorization.
        dismissProgress();
        Oola.with(BindWechatActivity.this).post(M.wdInfo, new OolaResultListner() {

            @Override
            public void onCompleted(JsonObject result, int code) {
                // Only a success code updates Prefs and the view; other codes and errors leave the
                // display as it was.
                if (code == 1) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    Log.v("view", ("wdInfo:" + body.toString()));

                    int wxStatus = body.get("wx").getAsInt();
                    Prefs.with(BindWechatActivity.this).save("wxStatus", wxStatus);

                    String wxNick = body.get("wxnick").getAsString();

                    Prefs.with(context).save("wxnick", wxNick);

                    // The full body is also saved, keyed by CashInfoActivity's class name.
                    Prefs.with(context).save(CashInfoActivity.class.getName(), body);
                    showWxStatus();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {

            }
        });
    }

    /**
     * Reads only Prefs, so it reflects the last successful wdInfo reply. A non-empty nick replaces
     * the bind text, removes its drawables and disables it so binding cannot start again. A
     * wxStatus of 3 shows the attention-complete view; any other value, including the default 0,
     * hides it.
     */
    private void showWxStatus() {
        String wxnick = Prefs.with(this).getString("wxnick", null);
        if (!TextUtils.isEmpty(wxnick)) {
            mTvBind.setText(Utils.formatWeixin(wxnick));
            v_bind_complete.setVisibility(View.VISIBLE);
            mTvBind.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mTvBind.setEnabled(false);
        } else {
            v_bind_complete.setVisibility(View.GONE);
        }
        int status = Prefs.with(this).getInt("wxStatus", 0);
        v_attention_complete.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
    }
}
