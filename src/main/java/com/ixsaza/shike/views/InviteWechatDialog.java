/*
 * A full-width dialog that offers WeChat binding and, optionally, a field for an invite code.
 * showInvite is fixed at construction; it decides whether the invite section is shown and whether
 * tapping bind closes the dialog. The commit button is enabled only while the code field holds
 * text, and tapping it shows the entered code in a tip.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.utils.Tips;

public class InviteWechatDialog extends Dialog implements View.OnClickListener {

    private View v_bind_wechat, v_close, v_commit;
    private ViewGroup vg_invite;
    private EditText et_code;
    private boolean showInvite;

    public InviteWechatDialog(Context context, boolean showInvite) {
        super(context, R.style.ScaleDialogTheme);

        setContentView(R.layout.dialog_invite_bind_wechat);

        this.showInvite = showInvite;
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        v_bind_wechat = findViewById(R.id.v_bind_wechat);
        v_close = findViewById(R.id.v_close);
        vg_invite = (ViewGroup) findViewById(R.id.vg_invite);
        v_commit = findViewById(R.id.v_commit);
        et_code = (EditText) findViewById(R.id.et_code);
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Makes the window as wide as the display in pixels.
        wl.width = getContext().getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(wl);
        vg_invite.setVisibility(showInvite ? View.VISIBLE : View.GONE);
        // Starts disabled; the text watcher enables it once any character is entered.
        v_commit.setEnabled(false);

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                v_commit.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setListeners() {
        v_close.setOnClickListener(this);
        v_bind_wechat.setOnClickListener(this);
        v_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_close) {
            dismiss();
        } else if (id == R.id.v_bind_wechat) {
            // When the invite section is shown, the dialog stays open behind BindWechatActivity.
            if (!showInvite) {
                dismiss();
            }

            getContext().startActivity(new Intent(getContext(), BindWechatActivity.class));
        } else if (id == R.id.v_commit) {
            // The tip is anchored to the close button's view.
            Tips.with(v_close).text(et_code.getText().toString()).show();
        }
    }
}
