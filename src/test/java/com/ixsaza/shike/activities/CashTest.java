/*
 * Walks the cash screens against the stub server: binding and changing an Alipay account, setting,
 * changing and deleting the cash password, resetting it with an SMS code, withdrawing, and paging
 * the withdrawal records. Each test starts from fresh(), drives an activity by typing and
 * clicking, and checks both the toasts or dialogs shown and the user's data on the server. Screens
 * opened by a click are started from the intent the previous screen launched, so the earlier
 * screen stays open and its refreshed text can be checked afterwards.
 */
package com.ixsaza.shike.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.util.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CashApi;
import stubs.server.ProfileApi;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CashTest extends CashBase {
    @Test
    public void addsAndChangesAlipay() {
        State.User u = fresh();
        // A nonzero wx value makes the WeChat row show as bound.
        u.p.addProperty("wx", 3);
        CashInfoActivity info = start(CashInfoActivity.class, new Intent());
        waitText(info, R.id.wx_button, "已绑定");
        info.findViewById(R.id.v_alipay).performClick();
        AddAlipayActivity add = start(AddAlipayActivity.class, nextStarted(info));
        type(add, R.id.alipay_account, "a@b.com");
        // With only the account typed, the screen asks for the payee name.
        clickTip(add, R.id.button_add, "请输入收款人姓名");
        type(add, R.id.alipay_name, "张三");
        add.findViewById(R.id.button_add).performClick();
        waitFinished(add);
        // The server stores both values, and the info screen, still open, shows the new account.
        assertEquals("a@b.com", u.extra.get(CashApi.AC));
        assertEquals("张三", u.extra.get(CashApi.PN));
        assertEquals("a@b.com", text(info, R.id.alipay_account));

        info.findViewById(R.id.v_alipay).performClick();
        ChangeAlipayActivity change = start(ChangeAlipayActivity.class, nextStarted(info));
        type(change, R.id.alipay_account, "c@d.com");
        type(change, R.id.alipay_name, "李四");
        change.findViewById(R.id.button_add).performClick();
        waitDialog("修改支付宝成功");
        assertEquals("c@d.com", u.extra.get(CashApi.AC));
        assertEquals("c@d.com", text(info, R.id.alipay_account));
    }

    @Test
    public void addsChangesAndDeletesCashPassword() {
        State.User u = fresh();
        CashInfoActivity info = start(CashInfoActivity.class, new Intent());
        // Waits until the info screen's loaded data, including a pwd entry, is cached in Prefs
        // under its class name before the button is used.
        waitUntil(new Check() {
            public boolean ok() {
                return Prefs.with(RuntimeEnvironment.getApplication()).getJson(CashInfoActivity.class.getName()).has("pwd");
            }
        });
        info.findViewById(R.id.v_add_cash_pwd).performClick();
        AddCashPwdActivity add = start(AddCashPwdActivity.class, nextStarted(info));
        type(add, R.id.pwd1, "123456");
        type(add, R.id.pwd2, "123456");
        add.findViewById(R.id.button).performClick();
        waitFinished(add);
        assertEquals("123456", u.extra.get(CashApi.PWD));
        // With a password set, the button label changes from 设置 to 修改.
        assertEquals("修改", text(info, R.id.v_add_cash_pwd));

        info.findViewById(R.id.v_add_cash_pwd).performClick();
        ChangeCashPwdActivity change = start(ChangeCashPwdActivity.class, nextStarted(info));
        type(change, R.id.pwd_old, "111111");
        type(change, R.id.pwd1, "654321");
        type(change, R.id.pwd2, "654320");
        // A mismatched confirmation is caught first, then a wrong old password, each shown as a
        // toast.
        clickTip(change, R.id.button, "两次密码输入不一样");
        type(change, R.id.pwd2, "654321");
        clickTip(change, R.id.button, "原提现密码错误");
        type(change, R.id.pwd_old, "123456");
        change.findViewById(R.id.button).performClick();
        waitDialog("修改提现密码成功");
        assertEquals("654321", u.extra.get(CashApi.PWD));

        // Dismissed so the next waitDialog matches the newly shown dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();
        // The change screen can be started directly; deleting needs only the current password.
        change = start(ChangeCashPwdActivity.class, new Intent());
        type(change, R.id.pwd_old, "654321");
        change.findViewById(R.id.delete_pwd).performClick();
        waitDialog("删除提现密码成功");
        assertFalse(u.extra.containsKey(CashApi.PWD));
        assertEquals("设置", text(info, R.id.v_add_cash_pwd));
    }

    @Test
    public void findPwdDeletesPasswordByCode() {
        final State.User u = fresh();
        u.extra.put(CashApi.PWD, "123456");
        FindPwdActivity find = start(FindPwdActivity.class, new Intent());
        // The bound phone is shown with its middle four digits masked.
        assertEquals("138****0001", text(find, R.id.phone));
        find.findViewById(R.id.get_code).performClick();
        final String[] code = new String[1];
        waitUntil(new Check() {
            public boolean ok() {
                // Picks the code the stub server issued for this user with tp 3.
                for (JsonObject k : ProfileApi.codes(servers.state).values()) {
                    if (k.get("mid").getAsInt() == u.mid && k.get("tp").getAsInt() == 3) code[0] = k.get("code").getAsString();
                }
                return code[0] != null;
            }
        });
        type(find, R.id.code, "123");
        // A three-digit code keeps the submit button disabled.
        assertFalse(find.findViewById(R.id.button).isEnabled());
        // A four-digit code that cannot match the issued one: 1111 if the issued code is 0000,
        // otherwise 0000.
        type(find, R.id.code, code[0].equals("0000") ? "1111" : "0000");
        clickTip(find, R.id.button, "验证码错误");
        assertTrue(u.extra.containsKey(CashApi.PWD));
        type(find, R.id.code, code[0]);
        find.findViewById(R.id.button).performClick();
        waitFinished(find);
        assertEquals("提现密码已经删除", tip());
        assertFalse(u.extra.containsKey(CashApi.PWD));
    }

    @Test
    public void withdrawsToChosenAccount() {
        State.User u = fresh();
        u.extra.put(CashApi.AC, "a@b.com");
        u.extra.put(CashApi.PWD, "123456");
        // A balance of 20 is shown as 20.00 and prefilled as the amount to withdraw.
        u.p.addProperty("pt_m", 20);
        u.p.addProperty("wx", 3);
        u.p.addProperty("wxnick", "小张");
        IncomeActivity income = start(IncomeActivity.class, new Intent());
        waitText(income, R.id.pt_m, "20.00");
        income.findViewById(R.id.v_apply_cash).performClick();
        ApplyCashActivity apply = start(ApplyCashActivity.class, nextStarted(income));
        assertEquals("20.00", text(apply, R.id.cash));
        // The checks come in this order: missing password, wrong password, amount over the
        // balance, then amount below the 5.00 minimum.
        clickTip(apply, R.id.v_commit, "请输入提现密码");
        type(apply, R.id.apply_cash_pwd, "000000");
        clickTip(apply, R.id.v_commit, "提现密码错误");
        type(apply, R.id.apply_cash_pwd, "123456");
        type(apply, R.id.cash, "100");
        clickTip(apply, R.id.v_commit, "余额不足");
        type(apply, R.id.cash, "1");
        clickTip(apply, R.id.v_commit, "提现金额不能少于5.00元");

        apply.findViewById(R.id.account_drop).performClick();
        // Item 1 is the WeChat red packet option, offered because wx is bound.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(text(apply, R.id.alipay).startsWith("微信红包"));
        type(apply, R.id.cash, "12.5");
        apply.findViewById(R.id.v_commit).performClick();
        waitFinished(apply);
        // 12.5 is taken from the balance, 20 - 12.5 = 7.5, and the new record has type 2 for the
        // WeChat choice and sta 1.
        assertEquals(7.5, u.num("pt_m"), 0.001);
        JsonObject w = u.list("wd").get(0);
        assertEquals(2, w.get("type").getAsInt());
        assertEquals(1, w.get("sta").getAsInt());
        // After success the apply screen opens the record list.
        assertEquals(CashRecordActivity.class.getName(), nextStarted(apply).getComponent().getClassName());
    }

    @Test
    public void pagesRecordsAndOpensDetail() {
        State.User u = fresh();
        for (int i = 0; i < 12; i++) {
            u.list("wd").add(record(i));
        }
        CashRecordActivity list = start(CashRecordActivity.class, new Intent());
        // The first page shows 10 of the 12 records; row 0 is record(0), an Alipay withdrawal with
        // sta 1, shown as pending.
        RecyclerView rv = rows(v(list), R.id.rv_record, 10);
        assertEquals("支付宝(a@b.com)", text(row(rv, 0), R.id.tv_type));
        assertEquals("提现中", text(row(rv, 0), R.id.tv_status));
        // The next page brings the total to 12; one more load finds nothing and shows the
        // no-more-data toast.
        swipe(list);
        rv = rows(v(list), R.id.rv_record, 12);
        swipe(list);
        waitUntil(new Check() {
            public boolean ok() {
                return "没有更多数据了".equals(tip());
            }
        });
        // Row 1 is record(1): sta 2 shows as paid out, with amount 3.00 and the success notice.
        row(rv, 1).performClick();
        CashDetailActivity detail = start(CashDetailActivity.class, nextStarted(list));
        assertEquals("已到帐", text(detail, R.id.sta));
        assertEquals("3.00元", text(detail, R.id.money));
        assertEquals(detail.getString(R.string.cash_detail_success_notice), text(detail, R.id.tv_notice));
    }
}
