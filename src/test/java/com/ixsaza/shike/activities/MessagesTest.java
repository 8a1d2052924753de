/*
 * Drives the message screens against the stub servers and the app's local chat database. It covers
 * the messages tab with server and local rows, pinning and deleting, paged system messages and
 * their read marks, and vote messages. It also covers the fans list reached through the profile
 * page's JS bridge, local and server user search, the blacklist and the user-page broadcast. The
 * helper shown flattens a view tree into pipe-separated visible text, which most assertions match
 * by prefix or regex. db opens the database the app reads, so rows inserted there appear on screen
 * and the app's deletions can be counted.
 */
package com.ixsaza.shike.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.AppTest;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.ChatInfoBeanDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.DaoSession;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.util.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ApiServer;
import stubs.server.MessageApi;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    /**
     * Walks the tree depth-first, appending each visible TextView's text plus "|"; a hidden view
     * drops its whole subtree, so a row with a visible badge "3" and name "小美" yields "3|小美|...".
     */
    static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Opens a new session on "notes-db" at each call, so reads see what the app has written since.
     */
    static DaoSession db() {
        return new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "notes-db", null).getWritableDatabase()).newSession();
    }

    /**
     * Counts the entries in the named list whose "unread" field reads "1".
     */
    static int unread(State.User u, String list) {
        int n = 0;
        for (JsonObject m : u.list(list)) if (State.str(m, "unread").equals("1")) n++;
        return n;
    }

    Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * The started screen's payload is JSON holding the page "url"; the "\\A" delimiter makes the
     * Scanner return the whole response body as one token.
     */
    String pageOf(Intent web) throws Exception {
        String url = JsonStr.from(web.getStringExtra(WebViewFragment.EXTRA_DATA)).get("url").getAsString();
        InputStream in = new URL(url).openStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void messagesTabShowsServerAndLocalRowsPinsAndDeletes() {
        Intent login = login();
        final State.User me = me();
        // One server system message gives the system row a newest title to preview.
        MessageApi.send(servers.state, me, MessageApi.MES, ApiServer.obj("t", "提现到账", "con", "5元已到账", "j", 1));
        ChatInfoBeanDao dao = db().getChatInfoBeanDao();
        // Clearing the table first keeps earlier tests' rows out of the counts below.
        dao.deleteAll();
        // Two local chats, 小美 newer and 阿杰 a second older, whose unread counts 3 and 2 make up the
        // 5 added to the badge total below.
        dao.insert(new ChatInfoBean(null, 10001, "", "小美", "你好", 3, 0, 0, System.currentTimeMillis()));
        dao.insert(new ChatInfoBean(null, 10002, "", "阿杰", "在吗", 2, 0, 0, System.currentTimeMillis() - 1000));
        assertEquals(2, ChatInfoBean.queryAllUnread(dao, 10001));

        final MainActivity main = start(MainActivity.class, login);
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.tab_bar);
        // Child 2 of the tab bar is the messages tab.
        bar.getChildAt(2).performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return main.findViewById(R.id.recyclerView) != null;
            }
        });
        final ListView list = (ListView) main.findViewById(R.id.recyclerView);
        waitUntil(new Check() {
            public boolean ok() {
                // Seven rows are expected, with the system row at position 1 and the two chats at
                // 5 and 6.
                return list.getAdapter().getCount() == 7;
            }
        });
        // The tab badge is expected to sum the unread server messages of both kinds and the 5
        // unread local chat messages.
        int total = unread(me, "mes") + unread(me, "voteMes") + 5;
        assertEquals("" + total, ((TextView) bar.getChildAt(2).findViewById(R.id.badge)).getText().toString());
        JsonObject newest = me.list("mes").get(0);
        // Finds the newest system message by time, since the system row previews that message's
        // title.
        for (JsonObject m : me.list("mes")) if (m.get("time").getAsLong() > newest.get("time").getAsLong()) newest = m;
        assertTrue(shown(list.getAdapter().getView(1, null, list)).matches("\\d+\\|系统消息\\|.*\\|" + newest.get("t").getAsString() + "\\|"));
        assertTrue(shown(list.getAdapter().getView(5, null, list)).matches("3\\|小美\\|.*\\|你好\\|"));

        // Row 4's first child group is expected to be empty.
        assertEquals(0, ((ViewGroup) ((ViewGroup) list.getAdapter().getView(4, null, list)).getChildAt(0)).getChildCount());
        // Row 6 is 阿杰; the first button in its first child pins the chat, which is stored as isTop
        // in the database.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(6, null, list);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(db().getChatInfoBeanDao().queryBuilder().where(ChatInfoBeanDao.Properties.Mid.eq(10002)).unique().isTop());
        waitUntil(new Check() {
            public boolean ok() {
                // Pinning is expected to add a row, moving 阿杰 ahead to position 5 and 小美 down to
                // 7, with the badge total unchanged.
                return list.getAdapter().getCount() == 8;
            }
        });
        assertTrue(shown(list.getAdapter().getView(5, null, list)).startsWith("2|阿杰|"));
        assertTrue(shown(list.getAdapter().getView(7, null, list)).startsWith("3|小美|"));
        assertEquals("" + total, ((TextView) bar.getChildAt(2).findViewById(R.id.badge)).getText().toString());
        // The second button in 小美's row deletes the chat, removing it from the database and
        // dropping the list to six rows.
        row = (ViewGroup) list.getAdapter().getView(7, null, list);
        ((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return list.getAdapter().getCount() == 6;
            }
        });
        assertEquals(1, dao.count());
        assertTrue(shown(list.getAdapter().getView(5, null, list)).startsWith("2|阿杰|"));

        // Item 1, the system row, opens the system message list with the messages string as its
        // back text.
        list.performItemClick(null, 1, 1);
        Intent msgs = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), msgs.getComponent().getClassName());
        assertEquals(R.string.message, msgs.getIntExtra(BaseActivity.EXTRA_BACK_TEXT_ID, 0));
    }

    @Test
    public void systemMessagesPageBothWaysMarkReadAndOpenDetail() {
        login();
        State.User me = me();
        JsonObject[] sent = new JsonObject[11];
        for (int i = 0; i < 11; i++) {
            // Times after the server's now plus 10000, rising with i, make these the newest
            // messages, so 通知10 sorts first.
            sent[i] = MessageApi.send(servers.state, me, MessageApi.MES, ApiServer.obj("t", "通知" + i, "con", "内容" + i, "j", 1, "time", servers.state.now() + 10000 + i));
        }
        final MsgActivity a = start(MsgActivity.class, intent(MsgActivity.class));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_msg);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter().getItemCount() == 10;
            }
        });
        // Loading the first page of ten marks those as read on the server, but sent[0], the
        // oldest, stays unread until the next page is fetched.
        assertTrue(shown(rv).startsWith("通知10|"));
        assertEquals("0", State.str(sent[1], "unread"));
        assertEquals("1", State.str(sent[0], "unread"));
        // loadData fetches the next page, which holds the eleventh message and marks it read.
        a.loadData();
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter().getItemCount() > 10;
            }
        });
        assertEquals("0", State.str(sent[0], "unread"));
        // Tapping the top row opens its detail, which shows that message's title and content.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        MsgDetailActivity d = start(MsgDetailActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(shown(d.getWindow().getDecorView()).contains("通知10|"));
        assertTrue(shown(d.getWindow().getDecorView()).contains("内容10|"));
    }

    @Test
    public void voteMessagesListAndOpenTheVotePage() throws Exception {
        login();
        State.User me = me();
        final VoteActivity a = start(VoteActivity.class, intent(VoteActivity.class));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_msg);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter().getItemCount() > 0;
            }
        });
        // No vote message is seeded, so the single row comes from the stub server's own data;
        // showing the list marks every vote message read.
        assertTrue(shown(rv).matches("你最喜欢哪类任务\\?\\|.*\\|投票选出下周主推的任务类型\\|"));
        assertEquals(0, unread(me, "voteMes"));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The opened page is fetched from its url and must contain the expected text.
        assertTrue(pageOf(shadowOf(a).getNextStartedActivity()).contains("拍摄视频"));
    }

    @Test
    public void fansFollowThenUnfollowFilterAndSort() throws Exception {
        Intent login = login();
        final State.User me = me();
        // With my follows cleared and users 10001 and 10002 following me, those two are the fans
        // listed and the title reads 2.
        me.follows.clear();
        servers.state.user(10001).follows.add(me.mid);
        servers.state.user(10002).follows.add(me.mid);
        // From a fresh start: the 我 tab's page link 粉丝, through the page's bridge.
        MainActivity main = start(MainActivity.class, login);
        ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(4).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        WebViewFragment tab = null;
        // Picks the visible fragment after the pending transactions run, which is the 我 tab's web
        // page.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.isVisible()) tab = (WebViewFragment) f;
        android.webkit.WebView web = (android.webkit.WebView) tab.getWebView().getView();
        // Fetches the HTML the tab last loaded and finds the JS.open call on the 粉丝 link; its
        // argument sits in an HTML attribute, hence the &quot; replacement before it goes to the
        // bridge.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher link = Pattern.compile("JS.open\\('([^']*)'\\)\">粉丝<").matcher(page);
        assertTrue(link.find());
        // Waits for the cached UserProfile before calling the bridge directly, as the page's link
        // would.
        waitUntil(new Check() {
            public boolean ok() {
                return Prefs.with(RuntimeEnvironment.getApplication()).getString("UserProfile", null) != null;
            }
        });
        ((JS) shadowOf(web).getJavascriptInterface("JS")).open(link.group(1).replace("&quot;", "\""));
        // The bridge's open call starts the relation screen with the link's argument.
        RelationActivity a = start(RelationActivity.class, nextStarted(main));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_relation);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getChildCount() == 2;
            }
        });
        assertEquals("粉丝(2)", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        final TextView action = (TextView) rv.getChildAt(0).findViewById(R.id.tv_action);
        assertTrue(shown(rv.getChildAt(0)).startsWith("小美|"));
        assertEquals("关注", action.getText().toString());
        // Following adds 10001 to my follows, flips the label to 取消关注 and sends 10001 a message
        // about the follow; the second tap reverses both.
        action.performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return me.follows.contains(10001) && "取消关注".equals(action.getText().toString());
            }
        });
        assertTrue(servers.state.user(10001).list("mes").get(servers.state.user(10001).list("mes").size() - 1).get("t").getAsString().contains("关注了你"));
        action.performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return !me.follows.contains(10001) && "关注".equals(action.getText().toString());
            }
        });

        a.findViewById(R.id.v_sort).performClick();
        AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Sort option 2 is expected to put 阿杰 first.
        shadowOf(sheet).clickOnItem(2);
        waitUntil(new Check() {
            public boolean ok() {
                return shown(rv).startsWith("阿杰|");
            }
        });
        ((EditText) a.findViewById(R.id.et_search)).setText("美");
        // Typing 美 filters the list to the one fan whose name contains it.
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getChildCount() == 1 && shown(rv).startsWith("小美|");
            }
        });
    }

    @Test
    public void localSearchFindsPartOfANameThenSearchesTheServer() throws Exception {
        login();
        // A local chat named 小美 lets the local search match part of the name.
        db().getChatInfoBeanDao().insert(new ChatInfoBean(null, 10001, "", "小美", "你好", 0, 0, 0, 1L));
        SearchLocalUserActivity local = start(SearchLocalUserActivity.class, intent(SearchLocalUserActivity.class));
        ((EditText) local.findViewById(R.id.et_search)).setText("美");
        final RecyclerView found = (RecyclerView) local.findViewById(R.id.rv_search);
        waitUntil(new Check() {
            public boolean ok() {
                // Two rows: the matching contact, and a row offering to search the server for the
                // typed text.
                return found.getChildCount() == 2;
            }
        });
        assertTrue(shown(found).startsWith("小美|查找该联系人:美|"));
        // The second row opens the server search with the typed key.
        found.getChildAt(1).findViewById(R.id.v_root).performClick();

        final SearchUserActivity a = start(SearchUserActivity.class, shadowOf(local).getNextStartedActivity());
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_search);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getChildCount() == 1;
            }
        });
        assertTrue(shown(rv).startsWith("小美|"));
        rv.getChildAt(0).performClick();
        // Tapping a server result opens that user's page with fmid set.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(WebViewFragment.EXTRA_DATA).contains("fmid=10001"));

        // A new key starts again from page 1, so pulling up then brings its page 2.
        List<State.User> readers = new ArrayList<State.User>();
        synchronized (servers.state) {
            // Twelve users named with the key give two pages: ten first, then the other two after
            // loadData.
            for (int i = 0; i < 12; i++) {
                readers.add(servers.state.newUser());
                readers.get(i).p.addProperty("nick", "书友" + i);
            }
        }
        ((EditText) a.findViewById(R.id.et_search)).setText("书友");
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter().getItemCount() == 10;
            }
        });
        // loadData is called by reflection; the expected count of 12 shows the second page
        // arrived.
        ReflectionHelpers.callInstanceMethod(a, "loadData");
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getAdapter().getItemCount() == 12;
            }
        });
        synchronized (servers.state) {
            // Removing the added users keeps them out of later searches against the shared state.
            for (State.User u : readers) servers.state.users.remove(u.mid);
        }

        // A server slow to answer a search leaves the screen's thread free.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        String base = Oola.BASE_URL;
        // Pointing the API at that port makes the next search wait with no answer.
        Oola.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/api.php";
        ((EditText) a.findViewById(R.id.et_search)).setText("阿杰");
        Thread.sleep(500);
        long idle = System.currentTimeMillis();
        // Running the main looper's queued work must return within 5 seconds, which shows the
        // pending search does not hold it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - idle < 5000);
        Oola.BASE_URL = base;
        silent.close();

        // A search passed through the key extra that matches no one shows the empty text in the
        // csv view.
        final SearchUserActivity none = start(SearchUserActivity.class, intent(SearchUserActivity.class).putExtra("key", "查无此人"));
        waitUntil(new Check() {
            public boolean ok() {
                return shown(none.findViewById(R.id.csv)).contains("没有搜索到用户");
            }
        });
    }

    @Test
    public void blacklistRemovesOnServerAndLocally() {
        login();
        State.User me = me();
        // The server blacklist is reduced to 10002 and the same id is stored locally, so both
        // sides can be checked after removal.
        MessageApi.black(me).clear();
        MessageApi.black(me).add(10002);
        db().getBlackMeDao().insert(new BlackMe(10002L));
        BlackActivity a = start(BlackActivity.class, intent(BlackActivity.class));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_black);
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getChildCount() == 1;
            }
        });
        assertTrue(shown(rv).startsWith("阿杰|试客ID:10002|"));
        // The row action is expected to remove the entry from the server list and from the local
        // table.
        rv.getChildAt(0).findViewById(R.id.v_action).performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return rv.getChildCount() == 0;
            }
        });
        assertFalse(MessageApi.black(me).contains(10002));
        assertFalse(BlackMe.isHave(db().getBlackMeDao(), 10002));
    }

    @Test
    public void userPageBroadcastOpensTheUsersPage() throws Exception {
        login();
        // Broadcasting the user-page action with an fmid should make the app start a
        // WebViewActivity whose page shows that ID.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixsaza.qingwanke.USER_PAGE").putExtra("fmid", 10001));
        waitUntil(new Check() {
            public boolean ok() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(pageOf(web).contains("ID:10001"));
    }
}
