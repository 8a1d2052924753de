/*
 * Exercises the income, invite, lottery, points and my-task screens against the stub API server.
 * Each test seeds the user's server-side lists through State.User, starts a screen and waits for
 * rows or text. It then checks formatting, paging or the page opened next. The paging tests seed
 * eleven entries so that a first page of ten and a second pull are both visible. The last test
 * also swaps Oola.skey so each screen shows its load-failure view, then restores it.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncomeTest extends CashBase {
    /**
     * Unix seconds, so NOW - 86400 is exactly one day earlier.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /**
     * Builds one income entry with the id as a string, dated one day before NOW, "txt" set to k
     * followed by the id (for example "lot2") and "con" set to the detail label plus the id.
     */
    static JsonObject income(String k, int id, double m) {
        return ApiServer.obj("id", "" + id, "k", k, "t", NOW - 86400, "txt", k + id, "m", m, "con", "详情" + id);
    }

    /**
     * Returns the web payload of the next activity the given one started; tests search it for the
     * expected action parameter.
     */
    String page(Activity a) {
        return nextStarted(a).getStringExtra(WebViewFragment.EXTRA_DATA);
    }

    @Test
    public void showsIncomeOverviewAndOpensTaskPage() {
        State.User u = fresh();
        u.p.addProperty("pt_m", 8);
        u.p.addProperty("pt_m_all", 10);
        u.list("income").add(income("task", 1, 3));
        u.list("income").add(income("lot", 2, 5));
        // Moving the second entry to NOW leaves only the 3-unit task entry a day old, which is the
        // value the last field is expected to show.
        u.list("income").get(1).addProperty("t", NOW);
        u.list("wd").add(record(0));
        IncomeActivity a = start(IncomeActivity.class, new Intent());
        waitText(a, R.id.pt_m, "8.00");
        assertEquals("3.00元", text(a, R.id.task));
        assertEquals("5.00元", text(a, R.id.lot));
        assertEquals("3.00", text(a, R.id.last));
        // 2.00 is pt_m_all minus pt_m: 10 - 8.
        assertEquals("2.00", text(a, R.id.pt_m_con));
        a.findViewById(R.id.v_task_income).performClick();
        assertTrue(page(a).contains("a=htMTask"));
    }

    @Test
    public void pagesIncomeDetailsAndOpensOther() {
        State.User u = fresh();
        // Eleven entries: the first request is expected to show ten, and the swipe brings in the
        // eleventh.
        for (int i = 0; i < 11; i++) u.list("income").add(income("lot", i, 1));
        u.list("income").add(income("other", 20, 2));
        // Type 1 lists only the lot entries; the single "other" entry shows up only under type 2.
        IncomeDetailActivity lot = start(IncomeDetailActivity.class, new Intent().putExtra(IncomeDetailActivity.EXTRA_TYPE, 1));
        RecyclerView rv = rows(v(lot), R.id.rv_income, 10);
        assertEquals("lot0", text(row(rv, 0), R.id.tv_name));
        swipe(lot);
        rows(v(lot), R.id.rv_income, 11);

        IncomeDetailActivity other = start(IncomeDetailActivity.class, new Intent().putExtra(IncomeDetailActivity.EXTRA_TYPE, 2));
        // Tapping an "other" row opens a message detail with its txt as the title and its con as
        // the content.
        row(rows(v(other), R.id.rv_income, 1), 0).performClick();
        MsgDetailActivity detail = start(MsgDetailActivity.class, nextStarted(other));
        assertEquals("other20", text(detail, R.id.title));
        assertEquals("详情20", text(detail, R.id.content));
    }

    @Test
    public void listsInvitesAndOpensTimeline() {
        State.User u = fresh();
        // Only the first invite is done and carries two timeline steps; the second, not done, is
        // expected in the second fragment's list.
        u.list("invite").add(ApiServer.obj("id", 7, "nick", "阿杰", "t", NOW, "m", 2, "done", 1,
                "steps", new JsonObject[]{ApiServer.obj("tit", "接受邀请", "t", NOW - 60), ApiServer.obj("tit", "完成任务", "t", NOW)}));
        u.list("invite").add(ApiServer.obj("id", 8, "nick", "小李", "t", NOW, "m", 0, "done", 0));
        InviteIncomeActivity a = start(InviteIncomeActivity.class, new Intent());
        // The fragment at index 1 holds the unfinished invite, while the list found from the
        // activity root shows the completed one.
        Fragment waiting = a.getSupportFragmentManager().getFragments().get(1);
        assertEquals("小李", text(row(rows(waiting.getView(), R.id.rv_content, 1), 0), R.id.tv_name));
        RecyclerView rv = rows(v(a), R.id.rv_content, 1);
        assertEquals("2元", text(row(rv, 0), R.id.tv_money));
        row(rv, 0).performClick();
        final InviteIncomeDetailActivity detail = start(InviteIncomeDetailActivity.class, nextStarted(a));
        assertEquals("阿杰", text(detail, R.id.tv_name));
        // The detail timeline is expected to build one child per step, so two steps give two
        // children.
        waitUntil(new Check() {
            public boolean ok() {
                return ((ViewGroup) detail.findViewById(R.id.vg_content)).getChildCount() == 2;
            }
        });
        assertEquals("接受邀请", text(((ViewGroup) detail.findViewById(R.id.vg_content)).getChildAt(0), R.id.tv_name));
    }

    @Test
    public void listsLotteryWinsAndRaffleTimes() {
        State.User u = fresh();
        u.list("lotOk").add(ApiServer.obj("t", NOW, "gc", "5元现金", "r", 2, "sta", 1));
        u.list("lot").add(ApiServer.obj("date", NOW, "txt", "完成任务奖励", "n", 1, "url", "c=Pt&a=htDoLot"));
        LotIncomeActivity wins = start(LotIncomeActivity.class, new Intent());
        RecyclerView rv = rows(v(wins), R.id.recyclerView, 1);
        // r 2 appears as a prize-rank suffix after the prize text, and sta 1 as the arrived label.
        assertEquals("5元现金(二等奖)", text(row(rv, 0), R.id.title));
        assertEquals("已到账", text(row(rv, 0), R.id.sta));
        RaffleTimesRecordActivity times = start(RaffleTimesRecordActivity.class, new Intent());
        rv = rows(v(times), R.id.recyclerView, 1);
        assertEquals("+1", text(row(rv, 0), R.id.count));
        row(rv, 0).performClick();
        // The row's url is appended to the opened page's query after an ampersand.
        assertTrue(page(times).contains("&c=Pt&a=htDoLot"));
    }

    @Test
    public void pagesPointsAndOpensPublishPage() {
        State.User u = fresh();
        u.p.addProperty("pt_score", 30);
        // n runs from -1 to 9, so the first row's count is "-1", shown with its own sign.
        for (int i = 0; i < 11; i++) u.list("score").add(ApiServer.obj("date", NOW, "txt", "签到", "n", i - 1));
        PointCenterActivity a = start(PointCenterActivity.class, new Intent());
        RecyclerView rv = rows(v(a), R.id.rv_point, 10);
        assertEquals("30", text(a, R.id.num));
        assertEquals("-1", text(row(rv, 0), R.id.count));
        swipe(a);
        rows(v(a), R.id.rv_point, 11);
        a.findViewById(R.id.new_task).performClick();
        assertTrue(page(a).contains("a=htPubFree"));
    }

    @Test
    public void listsMyTasksAndOpensRunningOne() {
        State.User u = fresh();
        // Tasks live in the shared server state and are tied to the user by mid; task 92 (sta 1)
        // is expected first, labelled as running.
        servers.state.list("tasks").add(ApiServer.obj("id", 91, "tit", "审核的任务", "n", 5, "sta", 0, "mid", u.mid));
        servers.state.list("tasks").add(ApiServer.obj("id", 92, "tit", "进行的任务", "n", 3, "sta", 1, "mid", u.mid));
        MyTaskActivity a = start(MyTaskActivity.class, new Intent());
        RecyclerView rv = rows(v(a), R.id.rv_task, 2);
        assertEquals("进行中", text(row(rv, 0), R.id.sta));
        // A task still under review only shows a dialog and starts nothing, while the running one
        // opens its page with its wid.
        row(rv, 1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).peekNextStartedActivity());
        row(rv, 0).performClick();
        assertTrue(page(a).contains("a=htFreeCom&wid=92"));
    }

    @Test
    public void listsShowEmptyAndFailedStates() {
        fresh();
        // Each pair is a screen class and the empty-state text it should show for a user with no
        // records.
        Object[][] screens = {{CashRecordActivity.class, "暂无提现记录"}, {IncomeDetailActivity.class, "暂时没有抽奖收入"},
                {InviteIncomeActivity.class, "暂时没有成功邀请的好友"}, {LotIncomeActivity.class, "暂无中奖记录"},
                {RaffleTimesRecordActivity.class, "暂无抽奖记录"}, {PointCenterActivity.class, "暂无积分记录"}, {MyTaskActivity.class, "暂无任务"}};
        for (Object[] s : screens) {
            // The cast is unchecked because the array holds plain Objects.
            Activity a = start((Class<? extends Activity>) s[0], new Intent());
            waitText(a, R.id.v_empty, (String) s[1]);
        }
        String skey = Oola.skey;
        // An invalid session key makes each screen's request fail, so its loading-failure view
        // must appear; the finally block restores the key so later tests keep the original one.
        Oola.skey = "expired";
        try {
            for (Object[] s : screens) {
                final Activity a = start((Class<? extends Activity>) s[0], new Intent());
                waitUntil(new Check() {
                    public boolean ok() {
                        return a.findViewById(R.id.v_loading_fail).getVisibility() == View.VISIBLE;
                    }
                });
            }
        } finally {
            Oola.skey = skey;
        }
    }
}
