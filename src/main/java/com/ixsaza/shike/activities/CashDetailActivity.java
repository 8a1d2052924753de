/*
 * Shows one withdrawal record passed in as JSON. init parses the intent extra keyed by
 * CashRecordBean's class name with Gson, writes the time, money, type, account and status into
 * text views through fillText, and then picks a notice string from the status text.
 */
package com.ixsaza.shike.activities;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.models.CashRecordBean;

public class CashDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cash_detail;
    }

    @Override
    protected void findViews() {

    }

    /**
     * Looks the view up on every call, so findViews has nothing to store.
     */
    private void fillText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    @Override
    protected void init() {
        setTitle(R.string.cash_detail_title);

        Log.v("view",getIntent().getStringExtra(CashRecordBean.class.getName()));

        CashRecordBean cashRecord = new Gson().fromJson(getIntent().getStringExtra(CashRecordBean.class.getName()), CashRecordBean.class);

        fillText(R.id.time, cashRecord.getTime());
        fillText(R.id.money, cashRecord.getMoney());
        // The account is appended in parentheses only when present; for example, type X with
        // account Y shows X(Y), and with no account just X.
        if (TextUtils.isEmpty(cashRecord.getAccount())) fillText(R.id.info, cashRecord.getType());
        else fillText(R.id.info, cashRecord.getType() + "(" + cashRecord.getAccount() + ")");

        String status = cashRecord.getStatus();
        fillText(R.id.sta, status);

        TextView tv_notice = (TextView) findViewById(R.id.tv_notice);
        // Status 提现中 (withdrawal in progress) and 提现失败 (withdrawal failed) get their own notices;
        // any other status text gets the success notice.
        if ("提现中".equals(status))
            tv_notice.setText(R.string.cash_detail_progress_notice);
        else if ("提现失败".equals(status))
            tv_notice.setText(R.string.cash_detail_fail_notice);
        else
            tv_notice.setText(R.string.cash_detail_success_notice);
    }

    @Override
    protected void setListeners() {

    }
}
