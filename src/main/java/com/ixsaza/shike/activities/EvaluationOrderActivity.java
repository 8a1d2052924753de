/*
 * Lets the user rate an order with stars and a written comment and submits both to the server. The
 * star row is a ViewGroup whose children act as stars: every star starts selected, and tapping one
 * selects it and all stars before it. Submitting counts the selected children as the rating and
 * posts it with the product id and order number from the intent. On success it broadcasts
 * OrderActivity.ACTION_UPDATE, closes, and opens OrderActivity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

public class EvaluationOrderActivity extends BaseActivity {
    private ViewGroup vg_star;
    private EditText et_comment;
    private TextView tv_text_num;
    /**
     * Product id and order number from the launching intent, sent back unchanged with the comment.
     */
    private String mPid;
    private String mOrderno;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_evaluation_order;
    }

    @Override
    protected void findViews() {
        vg_star = (ViewGroup) findViewById(R.id.vg_star);
        et_comment = (EditText) findViewById(R.id.et_comment);
        tv_text_num = (TextView) findViewById(R.id.tv_text_num);
    }

    @Override
    protected void init() {
        setTitle(R.string.evaluation_order_title);
        mPid = getIntent().getStringExtra("pid");
        mOrderno = getIntent().getStringExtra("orderno");
    }

    /**
     * Example with five stars: tapping the third (index 2) selects indices 0 to 2 and clears 3 and
     * 4, so the rating sent becomes 3.
     */
    private View.OnClickListener mStarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int curIndex = vg_star.indexOfChild(v);
            // Clearing the later stars as well lets a tap lower the rating, not only raise it.
            for (int i = 0; i < vg_star.getChildCount(); i++) {
                vg_star.getChildAt(i).setSelected(i <= curIndex);
            }
        }
    };

    private View.OnClickListener commitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            commitAction();
        }
    };

    @Override
    protected void setListeners() {
        findViewById(R.id.bt_commit).setOnClickListener(commitClickListener);
        for (int i = 0; i < vg_star.getChildCount(); i++) {
            vg_star.getChildAt(i).setOnClickListener(mStarClickListener);
            // All stars start selected, so an untouched row submits the full count as the rating.
            vg_star.getChildAt(i).setSelected(true);
        }
        et_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length over a fixed 500; this listener does not
                // itself cap the input.
                tv_text_num.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void commitAction() {
        // Only a zero-length comment is refused; the text is sent untrimmed.
        final String content = et_comment.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Tips.with(et_comment).text("请输入评论内容").show();
            return;
        }

        // The rating is the number of selected children, not the index of the tapped one, so it is
        // also right for the initial all-selected state.
        int star = 0;
        for (int i = 0; i < vg_star.getChildCount(); i++) {
            if (vg_star.getChildAt(i).isSelected()) {
                star++;
            }
        }

        JsonStr data = JsonStr.on();
        data.add("pid", mPid);
        data.add("orderno", mOrderno);
        data.add("content", content);
        // Ranges from 0 to the number of star children.
        data.add("star", star);
        data.add("tomid", 0);
        data.add("type", "1");

        showProgress();

        Oola.with(this).post(M.addComment, data.str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                dismissProgress();
                if (code == 1) {
                    Tips.with(et_comment).text("评论成功").show();
                    // The broadcast lets an open order list refresh itself before this screen
                    // starts a new OrderActivity.
                    sendBroadcast(new Intent(OrderActivity.ACTION_UPDATE));
                    finish();
                    startActivity(new Intent(EvaluationOrderActivity.this, OrderActivity.class));
                } else {
                    // Unlike the other screens, a failure shows the numeric result code instead of
                    // a server message.
                    Tips.with(et_comment).text("错误:" + code).show();
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                dismissProgress();
                Tips.with(et_comment).text("网络异常,请检查网络设置").show();
            }
        });
    }
}
