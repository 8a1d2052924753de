/*
 * Drives the chat feature end to end under Robolectric after AppTest's login. deliver() hands the
 * app's queued ChatService starts to a single ServiceController, as the system would, and until()
 * keeps delivering while it runs the main looper and waits for a condition. Peer opens a second
 * socket.io connection to the in-process chat server, so it can send and acknowledge messages as
 * another user. Assertions read the chat adapter, the app's database through DaoFactory and
 * greenDAO, and the server's state. hold() takes back the service start the login queued, so a
 * test can set up offline or pending messages first. close() disconnects every peer and destroys
 * the service.
 */
package com.ixsaza.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixsaza.AppTest;
import com.ixsaza.adapter.ChatMessagesListAdapter;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.greendao.model.DaoSession;
import com.ixsaza.model.Audio;
import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Preference;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.util.FileUtils;
import com.ixsaza.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import stubs.server.MessageApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
    /**
     * Created at the first delivered ChatService start and reused for later ones; stays null in
     * tests that never deliver one.
     */
    private ServiceController<ChatService> service;
    /**
     * Start id passed to each startCommand, counting 1, 2 and so on per delivered intent.
     */
    private int starts;
    /**
     * Opened once per test on the app's "notes-db" database; dao() hands out a fresh session on
     * each call, so queries read current rows rather than entities cached by an older session.
     */
    private DaoMaster dao;
    /**
     * Every Peer's socket, collected so close() can disconnect them all.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    /** A second user on the chat server: logs in, keeps and acks what it receives. */
    private class Peer {
        /**
         * User id the peer logs in as; secondLoginForcesLogout gives it the app user's own id.
         */
        final int mid;
        /**
         * got and acks are appended from socket threads and read on the test thread, hence the
         * copy-on-write lists.
         */
        final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();
        final List<Object> acks = new CopyOnWriteArrayList<Object>();
        final Socket socket;

        Peer(int mid) throws Exception {
            this.mid = mid;
            IO.Options o = new IO.Options();
            // forceNew gives each peer its own connection instead of sharing a manager with other
            // sockets to the same server.
            o.forceNew = true;
            socket = IO.socket("http://127.0.0.1:" + servers.chat.port(), o);
            sockets.add(socket);
            // Keeps each privateMsg or file payload and acknowledges it with 1 through the
            // callback that socket.io passes as the last argument.
            Emitter.Listener keep = new Emitter.Listener() {
                public void call(Object... args) {
                    got.add((JSONObject) args[0]);
                    ((Ack) args[args.length - 1]).call(1);
                }
            };
            socket.on("privateMsg", keep).on("file", keep);
            socket.connect();
            // emit waits for the login ack, so the peer is registered on the server when the
            // constructor returns.
            emit("login", new JSONObject().put("userid", mid).put("username", "peer").put("devicetype", 0));
        }

        /**
         * Sends one event and returns the first argument of its ack: 1 while the app's user is
         * online, -1 while it is not and the server keeps the message offline. n, the ack count
         * before sending, is the index the answer lands at, since emits are made one at a time.
         */
        Object emit(String event, JSONObject data) {
            final int n = acks.size();
            socket.emit(event, data, new Ack() {
                public void call(Object... args) {
                    acks.add(args[0]);
                }
            });
            until(new Check() {
                public boolean ok() {
                    return acks.size() > n;
                }
            });
            return acks.get(n);
        }

        /**
         * Payload from this peer to the app's user; msg(null) leaves "message" out, because
         * org.json's put removes a key given null.
         */
        JSONObject msg(String text) throws Exception {
            return new JSONObject().put("fromid", mid).put("from", "peer").put("toid", Oola.mid).put("to", "me").put("message", text);
        }

        /**
         * Base64 flag 0 is DEFAULT, which wraps lines; size is the byte count, and duration 3,
         * width 4 and height 3 are fixed, so a voice row shows 3 seconds.
         */
        JSONObject file(String type, byte[] b, String ext) throws Exception {
            return msg(null).put("type", type).put("buffer", android.util.Base64.encodeToString(b, 0)).put("ext", ext)
                    .put("size", b.length).put("duration", 3).put("width", 4).put("height", 3);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the intents the app sent to ChatService to one running service, as the system does. */
    private void deliver() {
        Intent i;
        // Drains every queued service start, so repeated calls never deliver the same intent
        // twice; starts for other services are skipped.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(ChatService.class.getName())) continue;
            // The first ChatService intent lists the service as running in the ActivityManager
            // shadow and creates it; every intent, the first included, then gets its own
            // startCommand.
            if (service == null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = i.getComponent();
                running(Arrays.asList(info));
                service = Robolectric.buildService(ChatService.class, i).create();
            }
            service.withIntent(i).startCommand(0, ++starts);
        }
    }

    private static void running(List<ActivityManager.RunningServiceInfo> services) {
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Takes back the start of the chat service that the login asked for, to be started later. */
    private static Intent hold() {
        Intent i = shadowOf(app()).getNextStartedService();
        // Any other service starts ahead of it are dropped; login must have queued a ChatService
        // start, otherwise i becomes null and getComponent throws.
        return i.getComponent().getClassName().equals(ChatService.class.getName()) ? i : hold();
    }

    /**
     * Like waitUntil, but delivers queued service starts on every check, so a service the app
     * starts while the test waits also runs.
     */
    private void until(final Check check) {
        waitUntil(new Check() {
            public boolean ok() throws Exception {
                deliver();
                return check.ok();
            }
        });
    }

    private void online() {
        until(new Check() {
            public boolean ok() {
                // The chat server lists the app's user as online once ChatService's socket has
                // logged in.
                return servers.chat.online.containsKey(Oola.mid);
            }
        });
    }

    /**
     * Minimal User for intents and stored messages, with a fixed nickname and an empty avatar.
     */
    private static User user(int mid) {
        User u = new User();
        u.setId(mid);
        u.setNickname("peer");
        u.setAvatar("");
        return u;
    }

    private ActivityController<ChatActivity> open(int mid) {
        // setup() takes the activity through create, start, resume and visible, with the chat
        // partner passed as the "user" extra.
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("user", user(mid))).setup();
    }

    private static ChatMessagesListAdapter messages(ChatActivity chat) {
        // The pull-to-refresh list adds header views, so its adapter is a HeaderViewListAdapter
        // that wraps the chat adapter.
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_messages_ptrlv)).getRefreshableView();
        return (ChatMessagesListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ChatActivity chat, int position, int id) {
        // Builds a fresh row without a convert view, so it shows how the adapter binds that
        // position now; binding can itself start work, which the voice download test relies on.
        return messages(chat).getView(position, null, null).findViewById(id);
    }

    private static List<ChatMessage> stored(int mid) {
        // First page, offset 0, of the conversation with mid; index 0 is the newest message, which
        // is why the tests find their latest send at get(0).
        return DaoFactory.getChatMessageDao(app()).getMessagesForUser(0, mid, Oola.mid);
    }

    private DaoSession dao() {
        if (dao == null) dao = new DaoMaster(new DaoMaster.DevOpenHelper(app(), "notes-db", null).getWritableDatabase());
        return dao.newSession();
    }

    /**
     * Writes a message straight into the app's database and sets the returned row id on it so it
     * can be handed to ChatService; the tests use status 0 for pending, 1 for delivered and -1 for
     * a failed send.
     */
    private static ChatMessage message(int from, int to, String text, long time, int status) {
        ChatMessage m = new ChatMessage();
        m.setFromUser(user(from));
        m.setToUser(user(to));
        m.setText(text);
        m.setCreatedTime(time);
        m.setStatus(status);
        m.setId(DaoFactory.getChatMessageDao(app()).insertMessage(m, Oola.mid));
        return m;
    }

    private DialogFragment dialog(final ChatActivity chat, final String tag) {
        // The dialog is added by a fragment transaction that commits later, so its tag shows up
        // only after the looper has run.
        until(new Check() {
            public boolean ok() {
                return chat.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Before
    public void logIn() {
        // AppTest's @Before sits in the superclass, so the servers are already up when this runs.
        login();
    }

    @After
    public void close() {
        // Peers are disconnected so they are not still online on the servers, which the next test
        // of this class shares.
        for (Socket s : sockets) s.disconnect();
        if (service != null) {
            // The service is taken off the running list before it is destroyed, as the system
            // would show it.
            running(new ArrayList<ActivityManager.RunningServiceInfo>());
            service.destroy();
        }
    }

    @Test
    public void textGoesBothWaysIntoDatabaseAndConversationList() throws Exception {
        // Waits for the app's own socket, so the peer's message reaches it directly rather than
        // the offline list.
        online();
        final Peer peer = new Peer(10001);
        assertEquals(1, peer.emit("privateMsg", peer.msg("在吗")));
        until(new Check() {
            public boolean ok() {
                ChatInfoBean c = ChatInfoBean.queryByUid(dao().getChatInfoBeanDao(), peer.mid);
                // The conversation row must carry the nickname the app holds for 10001, not the
                // "peer" name carried in the payload.
                return c != null && "小美".equals(c.getNickname());
            }
        });
        assertEquals("在吗", ChatInfoBean.queryByUid(dao().getChatInfoBeanDao(), peer.mid).getLast_message());
        final ChatActivity chat = open(peer.mid).get();
        until(new Check() {
            public boolean ok() {
                // The user header and the one received message must both be shown, so the send
                // starts from a loaded screen.
                return chat.findViewById(R.id.user_info).getVisibility() == View.VISIBLE && messages(chat).getCount() == 1;
            }
        });
        assertEquals("小美", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("未知", ((TextView) chat.findViewById(R.id.distance)).getText().toString());
        ((TextView) chat.findViewById(R.id.chat_text_et)).setText("你好😀");
        chat.findViewById(R.id.chat_send_tv).performClick();
        until(new Check() {
            public boolean ok() {
                // The sent text sits after the received one at adapter position 1; the peer having
                // it and the row reaching status 1 are awaited together.
                return peer.got.size() == 1 && messages(chat).getItem(1).getStatus() == 1;
            }
        });
        assertEquals(1, stored(peer.mid).get(0).getStatus());
        assertEquals("你好😀", peer.got.get(0).getString("message"));
        // A delivered row hides its sending spinner.
        assertEquals(View.GONE, row(chat, 1, R.id.list_item_chat_text_me_sending_pb).getVisibility());
        // In the database the order is reversed: index 1 holds the older, received text.
        assertEquals("在吗", stored(peer.mid).get(1).getText());
    }

    @Test
    public void voiceAndPhotoArriveAsFilesAndPhotoIsSentFromAlbum() throws Exception {
        online();
        final Peer peer = new Peer(10001);
        final ChatActivity chat = open(peer.mid).get();
        // Starts with the AMR file header; the whole array must come back byte for byte from the
        // saved file.
        byte[] amr = "#!AMR\n voice".getBytes("UTF-8");
        peer.emit("file", peer.file("audio", amr, ".amr"));
        peer.emit("file", peer.file("image", new byte[]{1, 2, 3}, ".png"));
        until(new Check() {
            public boolean ok() {
                return messages(chat).getCount() == 2;
            }
        });
        // Newest first, so the earlier voice is index 1 and the photo index 0; here type 1 is a
        // voice message and type 2 a photo.
        ChatMessage voice = stored(peer.mid).get(1);
        assertEquals(1, voice.getType());
        assertEquals(3, voice.getAudio().getDuration());
        assertArrayEquals(amr, FileUtils.readFile(new File(voice.getAudio().getPath())));
        // Adapter row 0 is the oldest, the voice, and shows its duration with a seconds mark.
        assertEquals("3\"", ((TextView) row(chat, 0, R.id.list_item_chat_audio_other_duration_tv)).getText().toString());
        assertEquals(2, stored(peer.mid).get(0).getType());

        // An 8 by 6 JPEG in the cache directory serves as the picked album photo.
        File pick = new File(app().getCacheDir(), "pick.jpg");
        FileOutputStream out = new FileOutputStream(pick);
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ((GridView) chat.findViewById(R.id.chat_add_gv)).performItemClick(null, 0, 0);
        // Clicking the first item of the add panel must open the album for a result; the pick
        // comes back as a file Uri.
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(chat).receiveResult(album, ChatActivity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
        // Drains the other activity starts queued on this chat, so nextStarted below returns the
        // one the photo click makes.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            continue;
        }
        until(new Check() {
            public boolean ok() {
                // Awaits the peer's copy and the photo row, now the newest stored, reaching status
                // 1.
                return peer.got.size() == 1 && stored(peer.mid).get(0).getStatus() == 1;
            }
        });
        assertEquals("image", peer.got.get(0).getString("type"));
        assertTrue(peer.got.get(0).getString("buffer").length() > 0);

        // Adapter position 2 is the sent photo; the viewer pages through both photos of the
        // conversation and opens on the second, the one clicked.
        row(chat, 2, R.id.list_item_chat_photo_me_iv).performClick();
        PhotoViewActivity view = start(PhotoViewActivity.class, nextStarted(chat));
        ViewPager pager = (ViewPager) view.findViewById(R.id.photo_view_vp);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void offlineMessagesArriveAtNextStart() throws Exception {
        // The login's service start is held back, so the app's user is offline while the peer
        // sends.
        Intent start = hold();
        Peer peer = new Peer(10001);
        byte[] png = {9, 8, 7};
        // -1: the server keeps both messages in the user's offline list instead of delivering
        // them.
        assertEquals(-1, peer.emit("privateMsg", peer.msg("离线消息")));
        assertEquals(-1, peer.emit("file", peer.file("image", png, ".png")));
        assertEquals(2, me().list("offline").size());
        // Starting the held service now logs in and pulls in the two offline messages.
        app().startService(start);
        until(new Check() {
            public boolean ok() {
                ChatInfoBean c = ChatInfoBean.queryByUid(dao().getChatInfoBeanDao(), 10001);
                // Both rows must be stored and the conversation must count two unread.
                return stored(10001).size() == 2 && c != null && c.getUnread() == 2;
            }
        });
        // Fetching empties the server's offline list.
        assertEquals(0, me().list("offline").size());
        for (ChatMessage m : stored(10001)) {
            // The photo's thumbnail file holds the bytes sent; the other row must be the text.
            if (m.getType() == 2) assertArrayEquals(png, FileUtils.readFile(new File(m.getPhoto().getThumbPath())));
            else assertEquals("离线消息", m.getText());
        }
    }

    @Test
    public void blockedSenderIsDroppedAndNotSentTo() throws Exception {
        // The server state is shared with its threads, so its block list is changed under its
        // lock; the finally block undoes it for later tests of this class.
        synchronized (servers.state) {
            MessageApi.black(me()).add(10002);
        }
        try {
            online();
            until(new Check() {
                // The app learns the block list after login and keeps it in its BlackMe table.
                public boolean ok() {
                    return BlackMe.isHave(dao().getBlackMeDao(), 10002);
                }
            });
            Peer peer = new Peer(10002);
            // The server still acknowledges with 1, yet the app stores nothing of it: the only
            // stored row is the user's own "hi".
            assertEquals(1, peer.emit("privateMsg", peer.msg("骚扰")));
            final ChatActivity chat = open(10002).get();
            ((TextView) chat.findViewById(R.id.chat_text_et)).setText("hi");
            chat.findViewById(R.id.chat_send_tv).performClick();
            until(new Check() {
                public boolean ok() {
                    return stored(10002).size() == 1 && stored(10002).get(0).getStatus() == 1;
                }
            });
            assertEquals("hi", stored(10002).get(0).getText());
            // The app's send ends with status 1 while the blocked peer receives nothing.
            assertEquals(0, peer.got.size());
        } finally {
            synchronized (servers.state) {
                MessageApi.black(me()).remove(10002);
            }
        }
    }

    @Test
    public void secondLoginForcesLogout() throws Exception {
        online();
        // A second connection logs in with the app's own id.
        new Peer(Oola.mid);
        until(new Check() {
            public boolean ok() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The service must stop itself, the stored user id reset to -1 and the forced-logout toast
        // be shown.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(-1, Preference.getUserId(app()));
        assertEquals("你的账号在另一个设备上登录，你被迫退出登录!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingMessageIsRetriedAtLoginUnlessTimedOutThenResentByHand() throws Exception {
        // Created times are in seconds here.
        long now = System.currentTimeMillis() / 1000;
        // Holds the login's service start so the send intents below are queued ahead of it.
        Intent start = hold();
        Peer peer = new Peer(10001);
        // Two pending sends with status 0: one 120 s old, one new.
        for (ChatMessage m : Arrays.asList(message(Oola.mid, 10001, "旧", now - 120, 0), message(Oola.mid, 10001, "新", now, 0))) {
            // Each send is queued as an ACTION_SEND_MESSAGE start carrying the message; until()
            // delivers them together with the held start.
            app().startService(new Intent(app(), ChatService.class).setAction(ChatService.ACTION_SEND_MESSAGE).putExtra("chat_message", m));
        }
        app().startService(start);
        online();
        // Only the new message reaches the peer; the old one, at stored index 1, is marked -1
        // instead of being retried.
        sentAndAcked(peer, 1, 0);
        assertEquals("新", peer.got.get(0).getString("message"));
        assertEquals(-1, stored(10001).get(1).getStatus());

        ChatActivity chat = open(10001).get();
        // Adapter position 0, the oldest row, is the failed message and shows its resend icon.
        assertEquals(View.VISIBLE, row(chat, 0, R.id.list_item_chat_text_me_resend_iv).getVisibility());
        // Tapping resend asks for confirmation in a ResendDialog, and its positive button sends
        // the message again.
        row(chat, 0, R.id.list_item_chat_text_me_resend_iv).performClick();
        ((AlertDialog) dialog(chat, "ResendDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Now the peer has two messages and the old row, still at stored index 1, is delivered.
        sentAndAcked(peer, 2, 1);
        assertEquals("旧", peer.got.get(1).getString("message"));
    }

    /**
     * Waits for exactly got payloads at the peer and status 1 on stored row index row.
     */
    private void sentAndAcked(final Peer peer, final int got, final int row) {
        until(new Check() {
            public boolean ok() {
                        return peer.got.size() == got && stored(peer.mid).get(row).getStatus() == 1;
            }
        });
    }

    @Test
    public void historyPagesCopyDeleteAndDraft() throws Exception {
        // 25 received, delivered rows with created times 1000 to 1024.
        for (int i = 0; i < 25; i++) message(10001, Oola.mid, "第" + i + "条", 1000 + i, 1);
        ActivityController<ChatActivity> c = open(10001);
        final ChatActivity chat = c.get();
        until(new Check() {
            public boolean ok() {
                // The first page holds the 20 newest, so adapter position 19 is the last one.
                return messages(chat).getCount() == 20 && chat.findViewById(R.id.user_info).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("第24条", messages(chat).getItem(19).getText());
        // The refresh loads the 5 older rows ahead of them.
        pull((PullToRefreshListView) chat.findViewById(R.id.chat_messages_ptrlv));
        until(new Check() {
            public boolean ok() {
                return messages(chat).getCount() == 25;
            }
        });
        assertEquals("第0条", messages(chat).getItem(0).getText());

        // Row 24 is the newest; menu item 0 copies its text and item 1 deletes it.
        row(chat, 24, R.id.list_item_chat_text_other_tv).performLongClick();
        ((AlertDialog) dialog(chat, "TextMessageMenuDialog").getDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("第24条", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        row(chat, 24, R.id.list_item_chat_text_other_tv).performLongClick();
        ((AlertDialog) dialog(chat, "TextMessageMenuDialog").getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(24, messages(chat).getCount());
        // With 24 rows left, the page at offset 20 holds the last 4, so the deletion reached the
        // database.
        assertEquals(4, DaoFactory.getChatMessageDao(app()).getMessagesForUser(20, 10001, Oola.mid).size());

        ((TextView) chat.findViewById(R.id.chat_text_et)).setText("草稿");
        // Idling after pause runs what pause posted, before stop and destroy.
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        c.stop().destroy();
        ChatInfoBean draft = ChatInfoBean.queryByUid(dao().getChatInfoBeanDao(), 10001);
        // The conversation row is left with type 3, and reopening the chat puts the draft back in
        // the text box.
        assertEquals(3, (int) draft.getType());
        assertEquals("草稿", ((TextView) open(10001).get().findViewById(R.id.chat_text_et)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView ptr) throws Exception {
        // The pull gesture is not simulated; the library's private refresh listener is read by
        // reflection and called as a pull would call it.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(ptr)).onRefresh(ptr);
    }

    @Test
    public void backgroundChosenInSettingsShowsInChat() {
        ChatBgSettingActivity settings = start(ChatBgSettingActivity.class, new Intent(app(), ChatBgSettingActivity.class));
        GridView grid = (GridView) settings.findViewById(R.id.gv_photos);
        ChatActivity chat = open(10001).get();
        ImageView bg = (ImageView) chat.findViewById(R.id.chat_bg);
        // With nothing chosen yet, the settings grid marks item 1 and the chat shows photos[1].
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.check).getVisibility());
        assertEquals(ChatBgSettingActivity.photos[1], shadowOf(bg.getDrawable()).getCreatedFromResId());
        // Choosing item 3 saves it under CHAT_BG_POSITION, and a chat opened afterwards reads it.
        grid.performItemClick(null, 3, 3);
        assertEquals(3, Prefs.with(app()).getInt("CHAT_BG_POSITION", 0));
        bg = (ImageView) open(10001).get().findViewById(R.id.chat_bg);
        assertEquals(ChatBgSettingActivity.photos[3], shadowOf(bg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serviceStoppedBeforeItConnectsLeavesNoSocketLoggedIn() throws Exception {
        // The held start is delivered, which creates and starts the service, and the service is
        // then destroyed at once.
        app().startService(hold());
        deliver();
        running(new ArrayList<ActivityManager.RunningServiceInfo>());
        service.destroy();
        // Cleared so close() does not destroy the service a second time.
        service = null;
        // Real time lets any background connect finish; the user must still not be online on the
        // chat server.
        Thread.sleep(2000);
        assertFalse(servers.chat.online.containsKey(Oola.mid));
    }

    /**
     * Sets the app's only listed process to foreground or background importance.
     */
    private static void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 0, null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
    }

    /** The user whose chat the notification for messages from mid opens, or -1 if none is shown. */
    private static int opens(int mid) {
        // Notifications are looked up by id, the sender's mid; the content intent's "user" extra
        // names the chat it opens.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(mid);
        return n == null ? -1 : ((User) shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("user")).getId();
    }

    @Test
    public void notificationsOfTwoSendersEachOpenTheirOwnChat() throws Exception {
        online();
        Peer[] peers = {new Peer(10001), new Peer(10002)};
        // With the app in the background, each sender gets a notification of its own.
        inFront(false);
        for (Peer p : peers) p.emit("privateMsg", p.msg("在后台"));
        until(new Check() {
            public boolean ok() {
                return opens(10001) != -1 && opens(10002) != -1;
            }
        });
        assertEquals(10001, opens(10001));
        assertEquals(10002, opens(10002));

        // In front but with another chat, 10003, open, messages from others still notify; old
        // notifications are cleared first so the check sees new ones.
        inFront(true);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        open(10003);
        for (Peer p : peers) p.emit("privateMsg", p.msg("在聊别人"));
        until(new Check() {
            public boolean ok() {
                return opens(10001) != -1 && opens(10002) != -1;
            }
        });
        assertEquals(10001, opens(10001));
        assertEquals(10002, opens(10002));
    }

    @Test
    public void voiceCancelledBySlidingUpIsNotSentByALaterTap() throws Exception {
        // Granted so recording is not held up by a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ChatActivity chat = open(10001).get();
        // Switches to voice input; the speak button must be laid out because its position is
        // needed.
        chat.findViewById(R.id.chat_audio_iv).performClick();
        final View speak = chat.findViewById(R.id.chat_speak_tv);
        until(new Check() {
            public boolean ok() {
                return speak.getHeight() > 0;
            }
        });
        int[] at = new int[2];
        speak.getLocationInWindow(at);
        float x = at[0] + speak.getWidth() / 2f;
        // Press at the button's centre, slide to the top of the window and lift: a recording
        // cancelled by sliding up.
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] + speak.getHeight() / 2f, 0));
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
        // More than a second of real time passes before the next touch.
        Thread.sleep(1100);
        // A tap above the button, which must not send the cancelled recording.
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] - speak.getHeight(), 0));
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, at[1] - speak.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the adapter nor the database gains a message.
        assertEquals(0, messages(chat).getCount());
        assertEquals(0, stored(10001).size());
    }

    /**
     * Stores a received voice message whose audio has only the URL of a file the server state
     * saved, under its lock, and no local path; returns the row id.
     */
    private long voice(byte[] amr, long time) {
        ChatMessage m = new ChatMessage();
        m.setFromUser(user(10001));
        m.setToUser(user(Oola.mid));
        Audio a = new Audio();
        synchronized (servers.state) {
            a.setUrl("/" + servers.state.saveFile(amr, ".amr"));
        }
        a.setDuration(3);
        m.setAudio(a);
        m.setType(1);
        m.setCreatedTime(time);
        m.setStatus(1);
        return DaoFactory.getChatMessageDao(app()).insertMessage(m, Oola.mid);
    }

    private static ChatMessage storedById(long id) {
        // Searches the first page; all 20 rows of the test fit on it, so null means the row is
        // gone.
        for (ChatMessage m : stored(10001)) {
            if (m.getId() == id) return m;
        }
        return null;
    }

    @Test
    public void remoteVoicesScrolledToAreDownloadedOntoTheirOwnMessagesWhileARowAboveIsDeleted() throws Exception {
        byte[] one = "#!AMR\n one".getBytes("UTF-8");
        byte[] two = "#!AMR\n two".getBytes("UTF-8");
        for (int i = 0; i < 20; i++) {
            // 18 text rows at times 1000 to 1019, with 1008 and 1009 left for the two voices, so
            // those sit at positions 8 and 9.
            if (i != 8 && i != 9) message(10001, Oola.mid, "第" + i + "条", 1000 + i, 1);
        }
        final long v1 = voice(one, 1008);
        final long v2 = voice(two, 1009);
        final ChatActivity chat = open(10001).get();
        until(new Check() {
            public boolean ok() {
                return messages(chat).getCount() == 20;
            }
        });
        row(chat, 0, R.id.list_item_chat_text_other_tv).performLongClick();
        AlertDialog menu = (AlertDialog) dialog(chat, "TextMessageMenuDialog").getDialog();
        // the middle of the page has not been on screen: the two voices are bound as it scrolls
        // by, and the first row is deleted before their downloads come back
        assertNull(messages(chat).getItem(8).getAudio().getPath());
        messages(chat).getView(8, null, null);
        messages(chat).getView(9, null, null);
        // Deleting row 0 shifts every later position down by one while the downloads are still
        // outstanding.
        menu.getListView().performItemClick(null, 1, 1);
        until(new Check() {
            public boolean ok() {
                // Each voice's own database row, found by id, must get a local path.
                return storedById(v1).getAudio().getPath() != null && storedById(v2).getAudio().getPath() != null;
            }
        });
        // Each file holds its own voice's bytes, not the other's.
        assertArrayEquals(one, FileUtils.readFile(new File(storedById(v1).getAudio().getPath())));
        assertArrayEquals(two, FileUtils.readFile(new File(storedById(v2).getAudio().getPath())));
    }
}
