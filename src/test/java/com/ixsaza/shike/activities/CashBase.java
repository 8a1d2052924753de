/*
 * Provides the setup and view helpers shared by the cash tests. fresh resets the logged-in user's
 * state on the stub server, the static helpers read text from views, toasts and dialogs, and the
 * wait helpers wrap AppTest's waitUntil around those reads. rows must run before row, because rows
 * lays the list out and row can only find holders in a laid-out list.
 */
package com.ixsaza.shike.activities;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.qingwanke.R;
import com.ixsaza.util.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.server.CashApi;
import stubs.server.State;

/** Shared steps of the cash-out and income screen tests. */
public abstract class CashBase extends AppTest {
    /**
     * fresh also saves this under BIND_PHONE; CashTest expects it shown masked as 138****0001.
     */
    static final String PHONE = "13800000001";

    /** Logs in and clears the user's cash-out and record state; the phone is bound. */
    State.User fresh() {
        login();
        State.User u = me();
        // Drops the CashApi.AC, CashApi.PN and CashApi.PWD entries and empties the user's record
        // lists so earlier tests leave nothing behind.
        u.extra.keySet().removeAll(Arrays.asList(CashApi.AC, CashApi.PN, CashApi.PWD));
        for (String l : new String[]{"wd", "income", "invite", "lot", "lotOk", "score"}) u.list(l).clear();
        // Walks the shared task list backwards so removing an entry does not shift the entries
        // still to be checked.
        for (int i = servers.state.list("tasks").size() - 1; i >= 0; i--) {
            if (State.str(servers.state.list("tasks").get(i), "mid").equals("" + u.mid)) servers.state.list("tasks").remove(i);
        }
        u.p.addProperty("phone", PHONE);
        u.p.addProperty("pt_m", 0);
        u.p.addProperty("wx", 0);
        Prefs.with(RuntimeEnvironment.getApplication()).save("BIND_PHONE", PHONE);
        return u;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(v(a), id);
    }

    static View v(Activity a) {
        return a.getWindow().getDecorView();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String tip() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom view; returning an empty string when there is no
        // toast lets callers compare with equals.
        return t == null ? "" : text(t.getView(), R.id.tv);
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a MaterialDialog that is still showing counts, so a dismissed dialog reads as
        // empty.
        return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : "";
    }

    /**
     * Clicks, then waits until the latest toast reads tip.
     */
    void clickTip(Activity a, int id, final String tip) {
        a.findViewById(id).performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return tip.equals(tip());
            }
        });
    }

    void waitText(final Activity a, final int id, final String s) {
        waitUntil(new Check() {
            public boolean ok() {
                return s.equals(text(a, id));
            }
        });
    }

    void waitDialog(final String s) {
        waitUntil(new Check() {
            public boolean ok() {
                return s.equals(dialog());
            }
        });
    }

    void waitFinished(final Activity a) {
        waitUntil(new Check() {
            public boolean ok() {
                return a.isFinishing();
            }
        });
    }

    /** Waits until the list holds n rows, then lays it out. */
    RecyclerView rows(View root, int id, final int n) {
        final RecyclerView rv = (RecyclerView) root.findViewById(id);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter() != null && rv.getAdapter().getItemCount() == n;
            }
        });
        // A fixed 480 by 8000 px layout gives every row room, so each one gets a bound view holder
        // for row to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 8000);
        return rv;
    }

    static View row(RecyclerView rv, int i) {
        // Works only after rows has laid the list out; before that the holder lookup can return
        // null.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The swipe in either direction calls the screen's loadData: the next page. */
    static void swipe(Object screen) {
        ReflectionHelpers.callInstanceMethod(screen, "loadData");
    }

    static JsonObject record(int i) {
        // Record i has id i + 1, a time 86400 s earlier per step, amount i + 2 and sta cycling 1,
        // 2, 3; record(1) is id 2, "3.00", sta 2, which CashTest shows as paid out.
        JsonObject r = new JsonObject();
        r.addProperty("id", i + 1);
        r.addProperty("time", 1700000000L - i * 86400);
        r.addProperty("type", 1);
        r.addProperty("m", (i + 2) + ".00");
        r.addProperty("sta", i % 3 + 1);
        r.addProperty("ai", "a@b.com");
        return r;
    }
}
