/*
 * Base for the app's fragments. onCreateView inflates getLayoutId(), then calls findViews, init
 * and setListeners in that order, so init can use the views already found. The fragment registers
 * for sticky EventBus events from its first resume until destroy. It also passes an optional
 * back-label resource to every activity it starts and manages one reusable loading dialog.
 */
package com.ixsaza.shike.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.BaseActivity;
import com.ixsaza.shike.views.LoadingDialog;

import de.greenrobot.event.EventBus;

public abstract class BaseFragment extends Fragment {
    protected Context context;
    private LoadingDialog dialog;
    private int childBackTextId;

    protected abstract int getLayoutId();

    protected abstract void findViews(View root);

    protected abstract void init();

    protected abstract void setListeners();

    protected static Bundle getBundle(String param1, String param2) {
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored on attach, before onCreateView runs, so subclasses and the dialog builder have a
        // context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        findViews(root);
        init();
        setListeners();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays registered in the background (JS refresh events); MeFragment registers itself.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Default handler for String events, so EventBus finds a subscriber method even when a
     * subclass declares none.
     */
    public void onEvent(String action) {
    }

    protected void setChildBackTextId(int resId) {
        childBackTextId = resId;
    }

    @Override
    public void startActivity(Intent intent) {
        // A value of 0 means unset; when set, the started screen receives the label id through
        // BaseActivity's extra.
        if (childBackTextId != 0) {
            intent.putExtra(BaseActivity.EXTRA_BACK_TEXT_ID, childBackTextId);
        }
        super.startActivity(intent);
    }

    protected void showProgress() {
        showProgress(getString(R.string.progress_wait));
    }

    protected void showProgress(String msg) {
        try {
            // Keeps one dialog per fragment: later calls reshow it with the new message instead of
            // building another.
            if (dialog == null) {
                dialog = new LoadingDialog.Builder(context).content(msg).cancelable(true).show();
            } else {
                dialog.show();
                dialog.contents(msg);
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
}
