/*
 * Drives the shop screens under Robolectric against a stub API server whose shared state
 * (servers.state and the logged-in user's lists from me()) the tests seed and inspect directly.
 * Each test starts an activity with start(), waits on Check conditions through waitUntil, clicks
 * views, then asserts both on screen text and on the server-side JSON objects that the app's
 * requests changed. Hand-offs between screens started for result go through forResult, which
 * captures the started intent, and deliver, which feeds the callee's result code and intent back
 * to the caller; pick chains the two for address selection. clickOffline points Oola.BASE_URL at
 * an unreachable address to force request failures, then restores it.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.qingwanke.wxapi.WXPayEntryActivity;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.ApiServer.obj;

public class ShopTest extends AppTest {
    @Before
    public void clean() {
        // Logs in before touching me(), then empties the user's address and order lists so each
        // test starts with none; address() relies on this, since it marks an entry default only
        // when the list is empty.
        login();
        // Server state is locked because the stub server reads and writes the same objects while
        // requests are being served.
        synchronized (servers.state) {
            me().list("address").clear();
            me().list("orders").clear();
        }
    }

    @Test
    public void buysProductAndBillingAnswersUnpaid() {
        final GoodsDetailActivity goods = start(GoodsDetailActivity.class, new Intent().putExtra("pid", "101"));
        waitUntil(shown(goods, R.id.vg_titles));
        assertEquals("保温杯 500ml", text(goods, R.id.tv_name));
        ((ViewGroup) goods.findViewById(R.id.vg_titles)).getChildAt(2).performClick();
        // Counts the server's comments for product 101 so the evaluation tab can be checked
        // against the stored data; the count is copied into a final local because the anonymous
        // Check below can only capture final variables.
        int all = 0;
        for (JsonObject c : servers.state.list("comments")) all += c.get("pid").getAsString().equals("101") ? 1 : 0;
        final int n = all;
        waitUntil(new Check() {
            public boolean ok() {
                RecyclerView rv = (RecyclerView) goods.findViewById(R.id.rv_evaluation);
                // The null check covers the moment before the evaluation tab has inflated its
                // list.
                return rv != null && rv.getAdapter().getItemCount() == n;
            }
        });
        assertEquals("" + n, text(goods, R.id.tv_all));
        goods.findViewById(R.id.v_choose).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        // Two taps on v_more raise the quantity, which is why the order total below is 119.7,
        // three units at the 39.9 unit price.
        choose.findViewById(R.id.v_more).performClick();
        choose.findViewById(R.id.v_more).performClick();
        choose.findViewById(R.id.v_buy).performClick();

        ConfirmOrderActivity confirm = start(ConfirmOrderActivity.class, nextStarted(goods));
        waitUntil(shown(confirm, R.id.v_address_empty));
        // No address exists yet, so paying must stop with a prompt to choose one.
        confirm.findViewById(R.id.v_pay).performClick();
        assertEquals("请先择收货一个地址", toast());
        // The first address added becomes the default; picking position 1 afterwards selects the
        // second one, which the contact line must then show.
        address("张三");
        address("李四");
        confirm.findViewById(R.id.llyt_address_action).performClick();
        pick(confirm, 1);
        assertEquals("李四", text(confirm, R.id.tv_order_contact));
        // The first pay attempt runs with the server unreachable so the error path runs; the click
        // after it places the real order.
        clickOffline(confirm, R.id.v_pay, false);
        confirm.findViewById(R.id.v_pay).performClick();
        // served(0) waits for a newest order in status 0, the unpaid state kept after the
        // cancelled payment below.
        waitUntil(served(0));
        JsonObject order = orders().get(0);
        assertEquals("白色  500ml  ", order.get("classify").getAsString());
        assertEquals("119.7", order.get("totalprice").getAsString());
        assertEquals("李四", order.get("name").getAsString());

        final PayOrderActivity pay = start(PayOrderActivity.class, nextStarted(confirm));
        waitUntil(new Check() {
            public boolean ok() {
                return ((ViewGroup) pay.findViewById(R.id.llyt_pay_content)).getChildCount() == 2;
            }
        });
        pay.findViewById(R.id.v_pay).performClick();
        Intent charge = forResult(pay);
        assertEquals(WXPayEntryActivity.class.getName(), charge.getComponent().getClassName());
        // The charge amount is in cents: 119.7 becomes 11970.
        assertTrue(charge.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains("\"amount\":11970"));
        // The payment screen is started from the captured charge intent and its result is fed
        // back; here that result reports a cancelled payment, so the order stays unpaid.
        deliver(pay, charge, start(WXPayEntryActivity.class, charge));
        assertEquals("用户取消支付", toast());
        assertEquals(0, order.get("status").getAsInt());
        pay.onBackPressed();
        assertEquals(OrderActivity.class.getName(), nextStarted(pay).getComponent().getClassName());

        // Dropping product 102's rule leaves it with no specification options, and the buy button
        // must then start no activity.
        synchronized (servers.state) {
            for (JsonObject p : servers.state.list("products")) if (p.get("pid").getAsString().equals("102")) p.remove("rule");
        }
        final GoodsDetailActivity bare = start(GoodsDetailActivity.class, new Intent().putExtra("pid", "102"));
        waitUntil(shown(bare, R.id.vg_titles));
        assertEquals("蓝牙耳机", text(bare, R.id.tv_name));
        bare.findViewById(R.id.v_choose).performClick();
        bare.findViewById(R.id.bt_buy).performClick();
        assertEquals(null, shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void listsOrdersAndConfirmsReceipt() {
        // order() inserts at index 0, so the shipped order (status 2) is row 0 and the unpaid one
        // is row 1.
        order(0);
        JsonObject shipped = order(2);
        final OrderActivity list = start(OrderActivity.class, new Intent());
        waitUntil(rows(list, R.id.rv_order, 2));
        assertEquals("去支付", ((TextView) row(list, R.id.rv_order, 1).findViewById(R.id.v_action)).getText().toString());
        // Confirms receipt on the shipped order; the wait checks that both rows remain and that
        // row 0's status label has changed, and the server must hold status 3.
        row(list, R.id.rv_order, 0).findViewById(R.id.v_action).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                return rows(list, R.id.rv_order, 2).ok() && "待评论".equals(((TextView) row(list, R.id.rv_order, 0).findViewById(R.id.tv_status)).getText().toString());
            }
        });
        assertEquals(3, shipped.get("status").getAsInt());

        String base = Oola.BASE_URL;
        // With the server unreachable, the ACTION_UPDATE broadcast makes the list reload and come
        // back empty; the address is then put back for the other tests.
        Oola.BASE_URL = OFFLINE;
        list.sendBroadcast(new Intent(OrderActivity.ACTION_UPDATE));
        waitUntil(rows(list, R.id.rv_order, 0));
        Oola.BASE_URL = base;
    }

    @Test
    public void orderDetailChangesAddressAndDeletes() {
        address("张三");
        address("李四");
        JsonObject o = order(0);
        OrderDetailActivity detail = start(OrderDetailActivity.class, new Intent().putExtra("orderno", o.get("orderno").getAsString()));
        waitUntil(shown(detail, R.id.llyt_content));
        // The detail shows the order's own contact until the second address is picked, which must
        // also rewrite the server-side order.
        assertEquals("张三", text(detail, R.id.tv_name));
        detail.findViewById(R.id.llyt_address_action).performClick();
        pick(detail, 1);
        assertEquals("李四", text(detail, R.id.tv_name));
        assertEquals("李四", o.get("name").getAsString());
        // Deleting needs the confirmation dialog's positive button; afterwards the screen finishes
        // and the server has no orders left.
        detail.findViewById(R.id.iv_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(finished(detail));
        assertTrue(orders().isEmpty());
        assertEquals("删除成功!", toast());
    }

    @Test
    public void reviewsReceivedOrder() {
        // Status 3 is the received state that can be reviewed; a successful review must move it to
        // 4.
        JsonObject o = order(3);
        EvaluationOrderActivity eval = start(EvaluationOrderActivity.class, new Intent().putExtra("pid", "101")
                .putExtra("orderno", o.get("orderno").getAsString()));
        // Submitting with no text must be refused with a prompt before any request is sent.
        eval.findViewById(R.id.bt_commit).performClick();
        assertEquals("请输入评论内容", toast());
        ((EditText) eval.findViewById(R.id.et_comment)).setText("物流很快");
        ((ViewGroup) eval.findViewById(R.id.vg_star)).getChildAt(3).performClick();
        clickOffline(eval, R.id.bt_commit, false);
        eval.findViewById(R.id.bt_commit).performClick();
        assertEquals(OrderActivity.class.getName(), nextStarted(eval).getComponent().getClassName());
        assertEquals(4, o.get("status").getAsInt());
        // The new comment is expected at the head of the server's comments list.
        JsonObject c = servers.state.list("comments").get(0);
        assertEquals("物流很快", c.get("content").getAsString());
        assertEquals(4, c.get("star").getAsInt());
    }

    @Test
    public void addsEditsAndDeletesAddress() {
        AddressActivity list = start(AddressActivity.class, new Intent());
        list.findViewById(R.id.v_add).performClick();
        Intent add = forResult(list);
        EditAddressActivity edit = start(EditAddressActivity.class, add);
        ((EditText) edit.findViewById(R.id.et_name)).setText("王五");
        ((EditText) edit.findViewById(R.id.et_phone)).setText("2381234567");
        ((EditText) edit.findViewById(R.id.et_address)).setText("长安街1号");
        edit.findViewById(R.id.v_save).performClick();
        assertEquals("请输入正确的手机号码", toast());
        ((EditText) edit.findViewById(R.id.et_phone)).setText("013812345678");
        edit.findViewById(R.id.tv_area).performClick();
        final Dialog area = ShadowDialog.getLatestDialog();
        // The complete button is tapped on every check until the area dialog closes, because the
        // picker may not accept until its area data has loaded.
        waitUntil(new Check() {
            public boolean ok() {
                area.findViewById(R.id.v_complete).performClick();
                return !area.isShowing();
            }
        });
        assertEquals("北京市 北京市 朝阳区", text(edit, R.id.tv_area));
        clickOffline(edit, R.id.v_save, false);
        edit.findViewById(R.id.v_save).performClick();
        waitUntil(finished(edit));
        JsonObject a = me().list("address").get(0);
        assertEquals("13812345678", a.get("phone").getAsString());
        assertEquals(1, a.get("isdefault").getAsInt());
        final Activity ctx = edit;
        // Saving the first address must also leave area.updatecode at 2 in prefs.
        waitUntil(new Check() {
            public boolean ok() {
                return Prefs.with(ctx).getString("area.updatecode", "0").equals("2");
            }
        });
        // Feeding the editor's result back must close the list with count 1.
        deliver(list, add, edit);
        assertTrue(list.isFinishing());
        assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("count", 0));

        list = start(AddressActivity.class, new Intent());
        waitUntil(rows(list, R.id.rv_address, 1));
        row(list, R.id.rv_address, 0).performClick();
        Intent change = forResult(list);
        edit = start(EditAddressActivity.class, change);
        ((EditText) edit.findViewById(R.id.et_name)).setText("赵六");
        edit.findViewById(R.id.v_save).performClick();
        waitUntil(finished(edit));
        assertEquals("赵六", a.get("name").getAsString());
        // The renamed address is saved with area 2 on the server.
        assertEquals(2, a.get("area").getAsInt());
        JsonObject o = order(0);
        // With an orderno extra, the save's own request succeeds and only the requests after it
        // fail, so later is true.
        edit = start(EditAddressActivity.class, new Intent(change).putExtra("orderno", o.get("orderno").getAsString()));
        clickOffline(edit, R.id.v_save, true);
        edit = start(EditAddressActivity.class, change);
        // Deleting is tried offline first, then for real; afterwards the user has no addresses.
        clickOffline(edit, R.id.iv_delete, false);
        edit.findViewById(R.id.iv_delete).performClick();
        waitUntil(finished(edit));
        assertTrue(me().list("address").isEmpty());
    }

    /**
     * A loopback address on port 1, used so requests fail quickly without reaching any server.
     */
    private static final String OFFLINE = "http://127.0.0.1:1/api.php";

    /**
     * Clicks the button with the API server unreachable, from the click's own request on or (later)
     * only for the requests that follow it; the error tip must come with the progress dialog gone.
     */
    private void clickOffline(Activity a, int id, boolean later) {
        String base = Oola.BASE_URL;
        // The toast count is taken before the click, so the wait below needs a new toast and not
        // an earlier one.
        final int toasts = ShadowToast.shownToastCount();
        // With later false, the click's own request already goes to the unreachable address;
        // otherwise only the requests after the click do.
        if (!later) Oola.BASE_URL = OFFLINE;
        a.findViewById(id).performClick();
        Oola.BASE_URL = OFFLINE;
        waitUntil(new Check() {
            public boolean ok() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        Oola.BASE_URL = base;
        // The error toast must come with the progress dialog already dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void pick(Activity caller, int position) {
        Intent request = forResult(caller);
        AddressActivity list = start(AddressActivity.class, request);
        // Gives the list a calling activity, as it has when started for result, before a row is
        // tapped.
        shadowOf(list).setCallingActivity(caller.getComponentName());
        // Two rows must be laid out so that row() finds a view holder at the wanted position.
        waitUntil(rows(list, R.id.rv_address, 2));
        row(list, R.id.rv_address, position).performClick();
        waitUntil(finished(list));
        deliver(caller, request, list);
    }

    private void deliver(Activity caller, Intent request, Activity callee) {
        // Hands the callee's result code and intent to the caller as if it had finished for that
        // request.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        waitUntil(new Check() {
            public boolean ok() {
                return true;
            }
        });
    }

    private Intent forResult(final Activity a) {
        waitUntil(new Check() {
            public boolean ok() {
                return shadowOf(a).peekNextStartedActivityForResult() != null;
            }
        });
        // The captured start is cleared so that a later forResult or nextStarted waits for a fresh
        // start instead of returning this one.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).clearNextStartedActivities();
        return i;
    }

    /** Robolectric keeps each start on two stacks; clearing both leaves no old start for the next wait. */
    @Override
    protected Intent nextStarted(Activity from) {
        Intent i = super.nextStarted(from);
        shadowOf(from).clearNextStartedActivities();
        return i;
    }

    private JsonObject order(int status) {
        // The order number uses a fresh id from server state, so repeated calls never collide.
        JsonObject o = obj("orderno", "T" + servers.state.id(), "pid", "101", "title", "保温杯 500ml", "price", "39.9", "ordercount", 1,
                "classify", "白色  ", "status", status, "totalprice", "39.9", "shippingcharges", "0", "productimg", "", "ctime", 1500000000,
                "paytype", "wx", "expressage", "", "name", "张三", "phone", "13800000000", "address", "北京市北京市东城区长安街1号");
        // Newest orders go to the head of the list, matching row order on screen and served(),
        // which reads index 0.
        orders().add(0, o);
        return o;
    }

    private void address(String name) {
        List<JsonObject> l = me().list("address");
        // Only the first address in an empty list is marked default (isdefault 1).
        l.add(obj("id", "" + servers.state.id(), "name", name, "phone", "13800000000", "place", "长安街1号", "province", 1, "city", 1,
                "area", 1, "isdefault", l.isEmpty() ? 1 : 0));
    }

    private List<JsonObject> orders() {
        return me().list("orders");
    }

    private Check served(final int status) {
        return new Check() {
            public boolean ok() {
                synchronized (servers.state) {
                    // A negative status waits for an empty order list; otherwise it waits for a
                    // newest order in that status.
                    return status < 0 ? orders().isEmpty() : !orders().isEmpty() && orders().get(0).get("status").getAsInt() == status;
                }
            }
        };
    }

    private Check shown(final Activity a, final int id) {
        return new Check() {
            public boolean ok() {
                return a.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private Check finished(final Activity a) {
        return new Check() {
            public boolean ok() {
                return a.isFinishing();
            }
        };
    }

    private Check rows(final Activity a, final int id, final int n) {
        return new Check() {
            public boolean ok() {
                RecyclerView rv = (RecyclerView) a.findViewById(id);
                // Both counts must match: the adapter's item count shows the data arrived, and the
                // child count shows the rows were laid out, which row() needs.
                return rv.getAdapter().getItemCount() == n && rv.getChildCount() == n;
            }
        };
    }

    private View row(Activity a, int id, int position) {
        return ((RecyclerView) a.findViewById(id)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String toast() {
        waitUntil(new Check() {
            public boolean ok() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // Toasts use a custom layout, so the message is read from its tv view rather than from the
        // toast text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }
}
