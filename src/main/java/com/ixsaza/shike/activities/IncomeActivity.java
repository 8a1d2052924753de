/*
 * Shows the user's income summary and routes to the withdrawal and income-detail screens. On
 * start, init fills the amount fields from the JSON cached under this class's name. It then posts
 * M.mAll and, on code 1, refills the fields and overwrites that cache, so the last known figures
 * appear before the network answers. findViews must run before setListeners, because the listeners
 * are attached to the views it looks up. Tapping the cash row runs a local limit check, then
 * fetches withdrawal info and passes phone, account and balance gates before opening
 * ApplyCashActivity; the other rows open web pages or detail activities.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.util.Prefs;

import de.greenrobot.event.EventBus;

public class IncomeActivity extends BaseActivity implements View.OnClickListener {
    private View mVApplyCash;
    private View mVRaffleIncome;
    private View mVInvite;
    private View mVOtherIncome;
    private View mVTaskIncome;
    private View v_buy_invite_income;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_income;
    }

    @Override
    protected void findViews() {
        mVApplyCash = findViewById(R.id.v_apply_cash);
        mVRaffleIncome = findViewById(R.id.v_raffle_income);
        mVOtherIncome = findViewById(R.id.v_other_income);
        mVTaskIncome = findViewById(R.id.v_task_income);
        v_buy_invite_income = findViewById(R.id.v_buy_invite_income);
        // The invite row and its divider line both follow the same "inv" flag, and both stay
        // hidden when the flag was never stored.
        findViewById(R.id.v_invite)
                .setVisibility(Prefs.with(context).getFFKey("inv", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.invite_line)
                .setVisibility(Prefs.with(context).getFFKey("inv", false) ? View.VISIBLE : View.GONE);
        // The invite row is looked up and given a click listener even while hidden; a GONE view
        // receives no touches, so the listener only matters when the flag is set.
        mVInvite = findViewById(R.id.v_invite);
    }

    /**
     * Writes one JSON field into one TextView. A missing field, a non-primitive value or a null
     * object throws inside the try and is swallowed, which leaves that TextView's current text
     * unchanged.
     */
    private void fillText(JsonObject jo, int tvId, String fieldName) {
        try {
            TextView textView = (TextView) findViewById(tvId);
            String txt = jo.get(fieldName).getAsString();
            // Only the five income-category amounts are wrapped in the formatter_money string;
            // balance fields such as pt_m are shown as received, and onClick later parses that raw
            // pt_m text back into a number.
            if (tvId == R.id.task || tvId == R.id.invite || tvId == R.id.lot || tvId == R.id.other
                    || tvId == R.id.tv_buy_invite_income)
                txt = getString(R.string.formatter_money, txt);
            textView.setText(txt);
        } catch (Exception e) {
        }
    }

    private void fillData(JsonObject body) {
        fillText(body, R.id.last, "last");
        fillText(body, R.id.pt_m, "pt_m");
        fillText(body, R.id.pt_m_con, "pt_m_con");
        fillText(body, R.id.pt_m_all, "pt_m_all");

        fillText(body, R.id.task, "task");
        fillText(body, R.id.invite, "invite");
        fillText(body, R.id.lot, "lot");
        fillText(body, R.id.other, "other");
        // Server field "shop" feeds the buy-invite row; every other field name matches its view
        // id.
        fillText(body, R.id.tv_buy_invite_income, "shop");
    }

    @Override
    protected void init() {
        setTitle(R.string.me_money_detail);
        // The cached body is shown first so the screen is not blank while M.mAll is pending; a
        // cached object lacking some fields just leaves those views as they are.
        fillData(Prefs.with(context).getJson(IncomeActivity.class.getName()));

        Oola.with(this).post(M.mAll, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject json, int code) {
                // Only code 1 counts as success; other codes and network errors leave the cached
                // figures on screen and the cache untouched.
                if (code == 1) {
                    JsonObject body = json.get("body").getAsJsonObject();
                    fillData(body);
                    // The fresh body replaces the cache under the same key read above, so the next
                    // visit starts from these figures.
                    Prefs.with(context).save(IncomeActivity.class.getName(), body);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {

            }
        });
    }

    @Override
    protected void setListeners() {
        mVApplyCash.setOnClickListener(this);
        mVRaffleIncome.setOnClickListener(this);
        mVOtherIncome.setOnClickListener(this);
        mVTaskIncome.setOnClickListener(this);
        mVInvite.setOnClickListener(this);
        v_buy_invite_income.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_apply_cash) {
            try {
                // Local pre-check on stored values: if the stored withdrawal limit "wdlim" exceeds
                // the stored "pt_m", a dialog shows the limit and no request is sent. Both default
                // to 0, so with nothing stored the test is 0 > 0, which is false, and the flow
                // continues; any exception here is swallowed and also lets the flow continue.
                if (Prefs.with(context).getFloat("wdlim", 0) > Prefs.with(context).getFloat("pt_m", 0)) {
                    new MaterialDialog.Builder(context)
                            .theme(Theme.LIGHT)
                            .title("提示")
                            .content(String.format(getString(R.string.less_5),
                                    Prefs.with(context).getFloat("wdlim", 0)))
                            .positiveText("确定")
                            .show();
                    return;
                }
            } catch (Exception e) {
            }
            // From here the server decides; both callbacks dismiss the progress indicator.
            showProgress();
            Oola.with(this).post(M.wdShow, new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject json, int code) {
                    dismissProgress();
                    if (code == 1) {
                        JsonObject body = json.get("body").getAsJsonObject();

                        //判断是否有手机号
                        if (TextUtils.isEmpty(body.get("p").getAsString())) {
                            new MaterialDialog.Builder(context)
                                    .title("提示")
                                    .theme(Theme.LIGHT)
                                    .content("绑定手机号才可以进行提现")
                                    .negativeText("取消")
                                    .positiveText("确定")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            startActivity(new Intent(context, BindPhoneActivity.class));
                                        }
                                    })
                                    .show();
                            return;
                        }

                        //判断是否有提现账号
                        JsonArray accounts = body.get("list").getAsJsonArray();
                        // Gate two: with an empty "list" of withdrawal accounts, confirming opens
                        // CashInfoActivity instead.
                        if (accounts.size() == 0) {
                            new MaterialDialog.Builder(context)
                                    .title("提示")
                                    .theme(Theme.LIGHT)
                                    .content("至少绑定一个提现帐号才能提现")
                                    .negativeText("取消")
                                    .positiveText("确定")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            startActivity(new Intent(context, CashInfoActivity.class));
                                        }
                                    })
                                    .show();
                            return;
                        }

                        // 判断是否满足 5 元的最低 提现要求
                        try {
                            TextView pt_m = (TextView) findViewById(R.id.pt_m);
                            // Gate three reads the balance back from the on-screen pt_m text after
                            // removing "元": "12.5元" gives 12.5 and passes, while "3元" gives 3 and
                            // shows the dialog. If the text does not parse, the exception is
                            // swallowed and the user goes on to ApplyCashActivity.
                            float balance = Float.parseFloat(pt_m.getText().toString().replace("元", ""));
                            if (balance < 5) {
                                new MaterialDialog.Builder(context)
                                        .theme(Theme.LIGHT)
                                        .title("提示")
                                        .content(R.string.less_5)
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                // Confirming posts a sticky DoTaskEvent, so a
                                                // subscriber that registers later still receives it,
                                                // and then closes this screen.
                                                EventBus.getDefault().postSticky(new DoTaskEvent());
                                                IncomeActivity.this.finish();
                                            }
                                        })
                                        .show();
                                return;
                            }
                        } catch (Exception e) {
                        }

                        // All gates passed: the whole wdShow body is handed on as a JSON string
                        // under ApplyCashActivity's class name.
                        startActivity(new Intent(context, ApplyCashActivity.class)
                                .putExtra(ApplyCashActivity.class.getName(), body.toString()));
                    } else
                        Tips.with(mVApplyCash)
                                .text(json.get("msg").getAsString())
                                .show();
                }

                @Override
                public void onError(@Nullable Exception e) {
                    Tips.with(mVApplyCash)
                            .text("网络异常,请重试")
                            .show();
                    dismissProgress();
                }
            });
        } else if (id == R.id.v_task_income) {
            // Task income and buy-invite income are web pages: WebViewActivity gets a JSON string
            // holding the generated URL, a title and a back flag.
            WebViewActivity.open(context, JsonStr.on()
                    .add("url", Oola.with(context).genUrl(M.htMTask))
                    .add("title", getString(R.string.income_task))
                    .add("back", true)
                    .str());
        } else if (id == R.id.v_raffle_income) {
            // Raffle and other income share IncomeDetailActivity, which picks its endpoint and
            // title from EXTRA_TYPE.
            startActivity(new Intent(this, IncomeDetailActivity.class)
                    .putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_LOT));
        } else if (id == R.id.v_other_income) {
            startActivity(new Intent(this, IncomeDetailActivity.class)
                    .putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_OTHER));
        } else if (id == R.id.v_invite) {
            startActivity(new Intent(this, InviteIncomeActivity.class));
        } else if (id == R.id.v_buy_invite_income) {
            WebViewActivity.open(context, JsonStr.on()
                    .add("url", Oola.with(context).genUrl(M.shopIvite))
                    .add("title", getString(R.string.income_buy_invite))
                    .add("back", true)
                    .str());
        }
    }
}
