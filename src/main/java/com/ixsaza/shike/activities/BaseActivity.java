/*
 * Base for this app's screens. onCreate fixes portrait orientation, hides the keyboard, tints the
 * status bar on KitKat and later, inflates getLayoutId() and wires the toolbar back button. It
 * then calls findViews, init and setListeners in that order. The title resource passed to setTitle
 * is added to every intent started from here, so the next screen shows it as its back text.
 * Pausing and resuming report to analytics and the upload service, and one loading dialog is
 * reused for progress.
 */
package com.ixsaza.shike.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.baiiu.tsnackbar.LUtils;
import com.koushikdutta.ion.Ion;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.OolaApplication;
import com.ixsaza.shike.models.UploadBean;
import com.ixsaza.shike.service.UploadService;
import com.ixsaza.shike.views.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

public abstract class BaseActivity extends com.ixsaza.chat.BaseActivity {
    public static final String EXTRA_BACK_TEXT_ID = "BackTextID";

    private View mVBack;
    protected TextView mTvBackText;
    protected TextView mTvTitle;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (LUtils.hasKitKat()) {
            LUtils.instance(this).setStatusBarColor(getResources().getColor(R.color.title_background));
        }
        context = this;
        setContentView(getLayoutId());
        mVBack = findViewById(R.id.v_back);
        mTvBackText = (TextView) findViewById(R.id.tv_back_text);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // The toolbar is wired only when all three views exist in the layout. Otherwise the back
        // text and title are left untouched.
        if (hasToolbarTitle()) {
            int backTextId = getIntent().getIntExtra(EXTRA_BACK_TEXT_ID, -1);
            // -1 means the starting screen passed no title, so the default back text is used.
            if (backTextId == -1) {
                mTvBackText.setText("返回");
            } else {
                mTvBackText.setText(backTextId);
            }
            mTvTitle.setText("");
            mVBack.setOnClickListener(mClickListener);
        }
        // These hooks run after setContentView, so they can look up views. A subclass that sets up
        // views after super.onCreate returns sees these hooks run before that setup.
        findViews();
        init();
        setListeners();
    }

    protected abstract int getLayoutId();

    protected abstract void init();

    protected abstract void setListeners();

    protected abstract void findViews();

    public OolaApplication getOolaApp() {
        return ((OolaApplication) this.getApplication());
    }

    /**
     * 判断标题栏所需的View是否都存在了
     */
    private boolean hasToolbarTitle() {
        return (mVBack != null && mTvBackText != null && mTvTitle != null);
    }


    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_back:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    private int mChildBackTextId;

    @Override
    public void setTitle(int resId) {
        setTitleWithCount(resId, null);
    }

    /**
     * Appends "(count)" unless count is null or "0", so a count of "3" turns a title into
     * "Title(3)". When the toolbar views are missing, the platform title is used instead. Either
     * way, resId is remembered for the next startActivity.
     */
    public void setTitleWithCount(int resId, String count) {
        if (hasToolbarTitle()) {
            mTvTitle.setText(this.getString(resId) + (count == null?"":(!"0".equals(count)?("(" + count + ")"):"")));
        } else {
            super.setTitle(resId);
        }
        mChildBackTextId = resId;
    }

    @Override
    public void startActivity(Intent intent) {
        // Any exception from the launch is caught and dropped, so a failed launch has no visible
        // effect.
        if (mChildBackTextId != 0) {
            intent.putExtra(EXTRA_BACK_TEXT_ID, mChildBackTextId);
        }
        try {
            super.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (mChildBackTextId != 0) {
            intent.putExtra(EXTRA_BACK_TEXT_ID, mChildBackTextId);
        }
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    protected void textViewSet(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels Ion requests grouped under this activity when it stops.
        Ion.getDefault(this).cancelAll(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private LoadingDialog dialog;

    protected void showProgress() {
        showProgress(true);
    }


    /**
     * One dialog is created lazily and then reused, with only its cancelable flag updated.
     * Failures are logged.
     */
    protected void showProgress(boolean cancelable) {
        try {
            if (dialog == null) {
                dialog = new LoadingDialog.Builder(this).content(this.getString(R.string.progress_wait)).cancelable(cancelable).show();
            } else {
                dialog.setCancelable(cancelable);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void dismissProgress() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        UploadService.action(this, UploadBean.ACTION_ACTIVITY_PAUSE);
        // All video players are released whenever the screen pauses.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        UploadService.action(this, UploadBean.ACTION_ACTIVITY_RESUME);
    }

    /**
     * Expects both the share view and tv_right_text to exist in the layout.
     */
    protected void setToolbarRightButton(String text, View.OnClickListener listener) {
        View rightButton = findViewById(com.ixsaza.chat.R.id.share);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(listener);
        ((TextView) findViewById(R.id.tv_right_text)).setText(text);
    }
}
