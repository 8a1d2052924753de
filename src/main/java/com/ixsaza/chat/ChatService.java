/*
 * Keeps a Socket.IO connection to the chat server open from a background service, logs the user in
 * over it, and moves chat messages both ways between the socket and local storage (greenDAO tables
 * plus DaoFactory DAOs). Start intents set mUser and call connect(), whose EVENT_CONNECT listener
 * calls login(). A successful login ack starts a 30-second timer that fails messages still pending
 * after 60 seconds; when any failed, the timer also starts a 10-second heartbeat that rebuilds a
 * dead or unanswered connection. Outgoing messages stay in sendingMsgMap from sendMessage until
 * their ack arrives or that timeout hits. Incoming privateMsg and file events, and offline
 * messages fetched over HTTP when a connection starts, are filtered against the BlackMe table,
 * saved, broadcast under the RECEIVE_MSG permission and summarised into ChatInfoBean rows.
 */
package com.ixsaza.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.greendao.model.BlackMe;
import com.ixsaza.greendao.model.BlackMeDao;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.ChatInfoBeanDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.model.Audio;
import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Photo;
import com.ixsaza.model.Preference;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.qingwanke.Manifest;
import com.ixsaza.util.AppUtil;
import com.ixsaza.util.FileUtils;
import com.ixsaza.util.ImageUtil;
import com.ixsaza.util.LogUtil;
import com.ixsaza.util.NetWorkUtil;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service: onBind returns null, so callers drive it only through intents sent by
 * startChatService, jsEmit or startService. The socket, flags, timers and database it holds live
 * as long as the service instance and are released in onDestroy.
 */
public class ChatService extends Service {
    private static final String TAG = "ChatService";
    private static final int MESSAGE_NOTIFICATION_ID = 1000;
    public static final String ACTION_JS_EMIT = "com.oola.app.js_emit";
    public static final String BROADCAST_JS_SOCKET = "com.oola.app.js_socket";
    public static final String EXTRA_JS_SOCKET = "jssocket";
    /**
     * Actions read by onStartCommand. ACTION_NEW_LOGIN is different: it is a broadcast this
     * service both sends (on a "cmd" event) and listens for in LoginNewBroadCastReceiver.
     */
    public static final String ACTION_START = "com.oola.app.oola_chat_start";
    public static final String ACTION_STOP  = "com.oola.app.oola_chat_stop";
    public static final String ACTION_RESTART  = "com.oola.app.oola_chat_restart";
    public static final String ACTION_NEW_LOGIN  = "com.oola.app.oola_new_login";
    public static final String ACTION_SEND_MESSAGE  = "com.oola.app.oola_chat_send_message";
    /**
     * Broadcast sent by postChatInfo after each ChatInfoBean update so screens can reload the
     * conversation list.
     */
    public static final String ACTION_F5 = "com.ixsaza.shike.F5";

    public static final String BROADCAST_ACTION_NEW_MESSAGE  = "com.oola.app.oola_broadcast_action_new_message";
    public static final String BROADCAST_ACTION_MESSAGE_SEND_STATUS  = "com.oola.app.oola_broadcast_action_send_status";


    /**
     * Payload sent back in the ack for each received privateMsg or file event.
     */
    public static final int MSG_OK = 1;
    /**
     * HOST and PORT are static and not final; connect() reads them only when it builds a new
     * socket, so a change takes effect only after disconnect() has set mSocket to null.
     */
    public static  String HOST = "203.0.113.1";
    public static  int PORT = 1699;

    private User mUser;
    /**
     * Set true only by a login ack with code 1. It is cleared by EVENT_DISCONNECT, a failed login,
     * ACTION_RESTART and the logout ack, and the send methods refuse to emit while it is false.
     */
    private volatile boolean isLogin;
    /**
     * Guards connect() against starting a second connection attempt: set true just before
     * mSocket.connect() and by EVENT_RECONNECTING, and set false by the other socket events and
     * before each forced reconnect.
     */
    private volatile boolean isConnectting;
    /**
     * Heartbeat state shared by checkConnTimerTask and the checkPing ack. false means a ping went
     * out and no reply has arrived yet.
     */
    private volatile boolean lastPingResp = false;

    private volatile Socket mSocket;
    private PowerManager.WakeLock wakelock;

    /**
     * Handle of the 30-second pending-message timer. Only login() schedules it, and only onDestroy
     * cancels it.
     */
    private volatile ScheduledFuture<?> timerScheduler;
    private volatile ScheduledFuture<?> checkConnScheduler;
    /**
     * One thread runs both timerTask and checkConnTimerTask, so the two never overlap. They can
     * still race with socket callbacks, which run on other threads.
     */
    private ScheduledExecutorService timeoutScheduler;

    private DaoMaster daoMaster;
    private SQLiteDatabase db;

    /**
     * Messages sent but not yet acknowledged, keyed by their database id. Acks, the blacklist
     * short-circuit and the 60-second timeout remove entries; sendTimeroutMsg drains and refills
     * the map after each login.
     */
    private ConcurrentHashMap<Long, ChatMessage> sendingMsgMap = new ConcurrentHashMap();

    private LoginNewBroadCastReceiver mLoginNewReceiver;
    private NetWorkStatusBroadCastReceiver mNetWorkStatusReceiver;
    /**
     * Makes the network receiver and the periodic timer start only on the first successful login.
     * Later logins after a reconnect skip that setup.
     */
    private boolean isRegister = false;

    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    /**
     * Creates the executor lazily and makes a fresh one if the previous one was shut down, so
     * scheduling after onDestroy does not hit a rejected executor.
     */
    private ScheduledExecutorService getTimeoutScheduler() {
        if(timeoutScheduler == null || timeoutScheduler.isShutdown()) {
            timeoutScheduler = Executors.newSingleThreadScheduledExecutor();
        }

        return timeoutScheduler;
    }

    /**
     * Runs every 30 seconds after login and expires stale pending messages.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            updateSendingMsgStatus();
        }
    };


    /**
     * Collects every pending message whose createdTime, in seconds, is at least 60 seconds old. It
     * cancels any running heartbeat, restarts the heartbeat only if something expired and the
     * network is available, and then marks each expired message failed. synchronized, together
     * with sendTimeroutMsg, so a scan and a resend do not interleave.
     */
    private synchronized void updateSendingMsgStatus() {
        List<ChatMessage> timeroutMsg = new ArrayList<>();
        for (Long key : sendingMsgMap.keySet()) {
            ChatMessage msg = sendingMsgMap.get(key);
            // Cutoff equals now minus 60 seconds, in epoch seconds. At now = 1065 the cutoff is
            // 1005, so a message with createdTime 1000 expires while one with createdTime 1010
            // waits for the next run.
            Calendar cl = Calendar.getInstance();
            cl.add(Calendar.SECOND, -60);
            long newTime = cl.getTime().getTime() / 1000;

            if (msg.getCreatedTime() <= newTime) {
                timeroutMsg.add(msg);
            }
        }
        LogUtil.log(Log.ERROR, TAG , "\u6d88\u606f\u53d1\u9001\u8d85\u65f6\u68c0\u6d4b\uff0c\u8d85\u65f6\u6d88\u606f\u6761\u6570 " + timeroutMsg.size());

        //有定时器，取消
        if(checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
            checkConnScheduler.cancel(true);
        }

        // When the network is down the heartbeat stays cancelled, because reconnect attempts would
        // fail anyway; the network receiver reconnects once connectivity returns.
        boolean isAvailable = NetWorkUtil.IsNetworkAvailable(this);
        if(!isAvailable) {
            LogUtil.log(Log.ERROR, TAG, "\u7f51\u7edc\u4e0d\u53ef\u7528, \u53d6\u6d88\u590d\u6d3b");
        }

        //有消息超时就启动心跳检测
        if(timeroutMsg.size() > 0 && isAvailable) {
            // Set true before scheduling so the first heartbeat run sends a ping instead of
            // treating the missing reply as a dead connection.
            lastPingResp = true;
            checkConnScheduler = getTimeoutScheduler().scheduleAtFixedRate(checkConnTimerTask,
                    10000, 10000, TimeUnit.MILLISECONDS);
            LogUtil.log(Log.ERROR, TAG , "\u542f\u52a8\u6d88\u606f\u5fc3\u8df3\u547d\u4ee4" );
        }

        // Each entry is removed before its status is set to -1, so a late ack for it can still
        // update status but cannot bring it back into the map.
        for (ChatMessage temp : timeroutMsg) {
            sendingMsgMap.remove(temp.getId());
            updateMessageStatus(temp, -1);
        }
    }

    /**
     * Called after each successful login. It first expires messages older than 60 seconds, then
     * resends whatever is still pending over the new session.
     */
    private synchronized void sendTimeroutMsg() {
        updateSendingMsgStatus();
        List<ChatMessage> timeroutMsg = new ArrayList<>();
        for (Long key : sendingMsgMap.keySet()) {
            timeroutMsg.add(sendingMsgMap.get(key));
        }
        // The map is cleared before resending because sendMessage puts each message back under the
        // same id.
        sendingMsgMap.clear();

        for (ChatMessage temp : timeroutMsg) {
            // The timestamp is reset to now in seconds, so the resent message gets a full 60
            // seconds before the timer expires it again.
            temp.setCreatedTime(System.currentTimeMillis() / 1000);
            sendMessage(temp);
        }
    }

    /**
     * Heartbeat check run every 10 seconds once a message has timed out. Branches are tried in
     * order: not logged in means disconnect and reconnect; socket down means reconnect; no reply
     * to the previous ping means disconnect and reconnect; otherwise a new ping goes out. Each
     * reconnect clears isConnectting first so connect() does not skip it.
     */
    private Runnable checkConnTimerTask = new Runnable() {
        @Override
        public void run() {
            if (!isLogin && mSocket != null) {
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u6ca1\u6709\u767b\u5f55\uff0c\u5f00\u59cb\u590d\u6d3b");
            }else if(mSocket != null && !mSocket.connected()){
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u8fde\u63a5\u65ad\u5f00\uff0c\u5f00\u59cb\u590d\u6d3b");
            }else if(! lastPingResp){
                isConnectting = false;
                mSocket.disconnect();
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u8fde\u63a5\u6ca1\u6709\u6536\u5230\u5fc3\u8df3\uff0c\u5f00\u59cb\u590d\u6d3b");
            }else {
                // Cleared before the emit, so if the ack has not arrived by the next run, the
                // third branch forces a reconnect.
                lastPingResp = false;
                mSocket.emit("checkPing", null, new Ack() {
                    @Override
                    public void call(Object... args) {
                        LogUtil.log(Log.ERROR, TAG , "\u6536\u5230\u5fc3\u8df3\u5305\u56de\u590d");
                        // One answered ping proves the link works, so the heartbeat cancels
                        // itself. It restarts only when updateSendingMsgStatus finds timed-out
                        // messages again.
                        lastPingResp = true;
                        if(checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                            checkConnScheduler.cancel(true);
                        }
                    }
                });
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.log(Log.DEBUG, TAG, "onCreate");
        // Registers the forced-logout receiver first, so an ACTION_NEW_LOGIN broadcast is heard
        // for the whole life of the service.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        registerLoginNewReceiver();

        if(wakelock != null) wakelock.release();
        // A partial wake lock keeps the CPU running while the screen is off so the socket and
        // timers keep working. It is held from here until onDestroy releases it.
        wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "mywakelock");

        wakelock.acquire();

        // The database must be open before any socket or HTTP callback calls getBlackMeDao or
        // getChatInfoBeanDao.
        setupDatabase();
    }

    /**
     * Dispatches on the intent action. ACTION_START and ACTION_RESTART replace mUser with the
     * "user" extra, so the later login and sends use that account. Actions that match nothing are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.log(Log.DEBUG, TAG, "onStartCommand");
        if(intent != null) {
            String action = intent.getAction();

            if(action != null) {
                if (action.equals(ACTION_START)) {
                    LogUtil.log(Log.ERROR, TAG, "onStartCommand:ACTION_START");
                    mUser = intent.getExtras().getParcelable("user");
                    startConnChatSrv();
                }
                else if (action.equals(ACTION_RESTART)) {
                    LogUtil.log(Log.ERROR, TAG, "onStartCommand:ACTION_RESTART");
                    mUser = intent.getExtras().getParcelable("user");

                    // A socket that already exists keeps its listeners, so calling connect() on it
                    // is enough: EVENT_CONNECT then calls login() because isLogin was just
                    // cleared. In every other case connect() builds the socket if needed or skips
                    // the call when the socket is already connected or connecting.
                    if (mSocket != null && !mSocket.connected() && !isConnectting) {//非登录状态，未连接
                        //登录
                        isLogin = false;
                        mSocket.connect();//登录
                    } else {
                        connect();
                    }
                } //开始发送消息
                else if (action.equals(ACTION_SEND_MESSAGE)) {
                    // The message is expected to have been saved already, because sendMessage keys
                    // sendingMsgMap by its id.
                    ChatMessage message = intent.getExtras().getParcelable("chat_message");
                    sendMessage(message);
                }
                else if (action.equals(ACTION_JS_EMIT)) {
                    try {
                        // Nothing is sent while disconnected; the JSON is dropped. Parse errors
                        // and emit failures are caught and swallowed by the catch below.
                        if(!mSocket.connected())
                            return super.onStartCommand(intent, flags, startId);
                        String jsonData = intent.getStringExtra("js_emit");
                        JSONObject json = new JSONObject(jsonData);
                        mSocket.emit("sysMsg", json);
                        Log.v("view", jsonData + " ============== " + json.toString());
                    } catch (Exception e) {}
                }
                else if (action.equals(ACTION_STOP)) {
                    // logout() stops the service once the server acknowledges, or at once when not
                    // connected.
                    logout();
                }
            }
        }else {
            LogUtil.log(Log.ERROR, TAG, "===============onStartCommand=======================");
            if(mSocket != null) {
                LogUtil.log(Log.ERROR, TAG, "===============mSocket=======================");
            }
            // A null intent means the system restarted the service with no command, so it stops
            // itself instead of running without a user.
            stopSelf();
        }

        // Returns the base Service class's default start mode for every handled action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Entry point for every reconnect path. A missing user or an id of -1 stops the service
     * instead of connecting; otherwise connect() decides whether a new attempt is needed.
     */
    private void startConnChatSrv() {
        LogUtil.log(Log.ERROR, TAG, "ACTION_START");
        if (mUser == null || mUser.getId() == -1) {
            LogUtil.log(Log.ERROR, TAG, "\u804a\u5929\u670d\u52a1\u9000\u51fa");
            stopSelf();
        } else {
            LogUtil.log(Log.ERROR, TAG, "\u8fde\u63a5\u804a\u5929\u670d\u52a1\u5668");
            connect();
        }
    }

    /**
     * Opens the greenDAO "notes-db" database once per service instance; onDestroy closes it.
     */
    private void setupDatabase() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "notes-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
    }

    /**
     * Each call opens a new DAO session on the shared database, so callers get no session-level
     * cache between calls.
     */
    private ChatInfoBeanDao getChatInfoBeanDao() {
        return daoMaster.newSession().getChatInfoBeanDao();
    }

    private BlackMeDao getBlackMeDao() {
        return daoMaster.newSession().getBlackMeDao();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tears down in this order: socket, receivers, both timers, the executor, the pending map, the
     * wake lock and the database. Closing the database last lets work already running on the
     * executor reach it while the earlier steps run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
        unRegisterNetWorkStatusReceiver();
        unRegisterLoginNewReceiver();

        if(timerScheduler != null && !timerScheduler.isCancelled()) {
            timerScheduler.cancel(true);
        }

        if(checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
            checkConnScheduler.cancel(true);
        }

        //关闭线程池
        getTimeoutScheduler().shutdown();
        sendingMsgMap.clear();

        if(wakelock != null) wakelock.release();

        LogUtil.log(Log.DEBUG, TAG, "onDestroy");
        try{
            db.close();
        }catch (Exception e) {}

    }

    /**
     * Builds the socket and attaches its listeners only when mSocket is null, then starts a
     * connection only if the socket is neither connected nor already connecting. synchronized so
     * two callers cannot both build a socket.
     */
    private synchronized void connect() {

            try {
                if (mSocket == null) {
                    LogUtil.log(Log.ERROR, TAG, "==============================\u521d\u59cb\u5316Socket");
                    isLogin = false;

                    // forceNew gives a new Manager for each socket built here; timeout is the 5000
                    // ms connection timeout.
                    IO.Options opts = new IO.Options();
                    opts.forceNew = true;
                    opts.timeout = 5000;
                    mSocket = IO.socket("http://" + HOST + ":" + PORT, opts);
                    mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            // Once the connection is up, login() runs only when this session has
                            // not logged in yet. EVENT_DISCONNECT clears isLogin, so every
                            // reconnect logs in again.
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_CONNECT");

                            if (!isLogin) {
                                login();
                            }
                        }

                    }).on(Socket.EVENT_ERROR, new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_ERROR");
                        }

                    }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {

                        @Override
                        public void call(Object... args) {
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_CONNECT_TIMEOUT");
                        }

                    }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_DISCONNECT");
                            // Clearing isLogin here makes the send methods fail fast and start a
                            // reconnect instead of emitting on a dead session.
                            isLogin=false;
                        }

                    }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            // Marks a reconnect in progress so connect() does not start a second,
                            // competing connection.
                            isConnectting = true;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECTING");
                        }

                    }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT");
                        }

                    }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_ERROR");
                        }

                    }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_FAILED");
                        }

                    }).on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = false;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECT_ATTEMPT");
                        }

                    }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            isConnectting = true;

                            LogUtil.log(Log.ERROR, TAG, "EVENT_RECONNECTING");
                        }

                    }).on("privateMsg", new Emitter.Listener() {

                        @Override
                        public void call (Object...args){

                            LogUtil.log(Log.ERROR, TAG, args[0].toString());

                            // Payload field "type" decides the route: "black" updates the local
                            // blacklist, "js" is passed on to receivers as raw JSON, and anything
                            // else is treated as a text chat message.
                            if (args[0] instanceof JSONObject) {
                                JSONObject result = (JSONObject) args[0];


                                if ("black".equals(result.optString("type"))) {
                                    String status = result.optString("ext_sta");
                                    String ext_fmid = result.optString("ext_fmid");

                                    // ext_sta "1" adds ext_fmid to BlackMe; insert errors, such as
                                    // a row that already exists, are swallowed. Any other value
                                    // removes it.
                                    if ("1".equals(status)) {
                                        try {
                                            BlackMe bm = new BlackMe(Long.parseLong(ext_fmid));
                                            getBlackMeDao().insert(bm);
                                        } catch (Exception e) {
                                        }

                                    } else {
                                        BlackMe.delete(getBlackMeDao(), Integer.parseInt(ext_fmid));
                                    }
                                } else if ("js".equals(result.optString("type"))) {

                                    // Only receivers holding the app's RECEIVE_MSG permission get
                                    // the raw JSON under EXTRA_JS_SOCKET.
                                    sendBroadcast(new Intent(BROADCAST_JS_SOCKET).putExtra(EXTRA_JS_SOCKET, result.toString()), Manifest.permission.RECEIVE_MSG);

                                } else {
                                    try {
                                        int fromid = result.getInt("fromid");

                                        // Messages from a sender in the BlackMe table are logged
                                        // and dropped; they are not saved, broadcast or counted as
                                        // unread.
                                        if(BlackMe.isHave(getBlackMeDao(), fromid)) {
                                            LogUtil.log(Log.ERROR, TAG, fromid + " -> \u5df2\u7ecf\u88ab\u52a0\u5165\u9ed1\u540d\u5355");
                                        } else {

                                            ChatMessage message = new ChatMessage();
                                            User fromUser = new User();
                                            fromUser.setId(result.getInt("fromid"));
                                            fromUser.setNickname(result.getString("from"));


                                            // The avatar is taken from the local user table; the
                                            // nickname comes from the payload's "from" field.
                                            User u = DaoFactory.getUserDao(ChatService.this).getUserByUserId(fromUser.getId());
                                            if (u != null) {
                                                fromUser.setAvatar(u.getAvatar());
                                            }
                                            message.setFromUser(fromUser);
                                            message.setToUser(mUser);
                                            message.setType(0);
                                            message.setText(result.getString("message"));
                                            message.setCreatedTime(result.getLong("time"));
                                            // Incoming messages are stored as type 0 (text) with
                                            // status 1.
                                            message.setStatus(1);

                                            // Must run before the broadcast and the notification,
                                            // because saveMessage sets the id they carry.
                                            saveMessage(message);


                                            LogUtil.log(Log.DEBUG, TAG, "\u5f53\u524d\u7528\u6237id:" + mUser.getId());
                                            LogUtil.log(Log.DEBUG, TAG, "\u53d1\u6765\u6d88\u606f\u7684\u4eba\u7684id:" + message.getFromUser().getId());

                                            // The broadcast goes out in both branches. Only when
                                            // the app is not in the foreground is a system
                                            // notification added.
                                            if (AppUtil.isTopRun(ChatService.this)) {
                                                sendBroadcastMessage(message);
                                            } else {
                                                sendBroadcastMessage(message);
                                                showNotificationMessage(message);
                                            }

                                            // Updates or creates the conversation summary row and
                                            // raises its unread count by one.
                                            saveChatInfo(ChatService.this, getChatInfoBeanDao(), fromUser, message);
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        LogUtil.log(Log.DEBUG, TAG, "error:" + e.getMessage());
                                    }
                                }
                            } else {
                                LogUtil.log(Log.DEBUG, TAG, "error:" + args[0].toString());
                            }

                            // The server gets MSG_OK in every case that reaches this point,
                            // including dropped, blacklisted or unparseable messages.
                            if (args[1] instanceof Ack) {
                                Ack ack = (Ack) args[1];
                                ack.call(MSG_OK);
                            }
                        }


                    }).on("cmd", new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            // Any "cmd" event forces a sign-out: the socket is closed, stored
                            // credentials are cleared, ACTION_NEW_LOGIN is broadcast (which this
                            // service's own receiver answers with a toast) and the service stops.
                            disconnect();
                            Preference.signOut(ChatService.this);
                            sendBroadcastLoginNew();
                            stopSelf();
                        }

                    }).on("file", new Emitter.Listener() {

                        @Override
                        public void call (Object...args){
                            // Same flow as privateMsg, but the payload carries a Base64 file that
                            // is written to internal storage before the message is built.
                            if (args[0] instanceof JSONObject) {
                                JSONObject result = (JSONObject) args[0];
                                LogUtil.log(Log.DEBUG, TAG, result.toString());
                                try {

                                    int fmid = result.getInt("fromid");
                                    if(BlackMe.isHave(getBlackMeDao(), fmid)) {
                                        LogUtil.log(Log.ERROR, TAG, fmid + " -> \u5df2\u7ecf\u88ab\u52a0\u5165\u9ed1\u540d\u5355");
                                    } else {

                                        ChatMessage message = new ChatMessage();

                                        User fromUser = new User();
                                        fromUser.setId(result.getInt("fromid"));
                                        fromUser.setNickname(result.getString("from"));


                                        User u = DaoFactory.getUserDao(ChatService.this).getUserByUserId(fromUser.getId());
                                        if (u != null) {
                                            fromUser.setAvatar(u.getAvatar());
                                        }
                                        message.setFromUser(fromUser);
                                        message.setToUser(mUser);
                                        message.setStatus(1);
                                        message.setCreatedTime(result.getLong("time"));


                                        String action = result.getString("type");
                                        String ext = result.getString("ext");
                                        String bufferStr = result.getString("buffer");
                                        // "buffer" holds the whole file as Base64 and is decoded
                                        // into memory in a single step.
                                        byte[] buffer = Base64.decode(bufferStr, Base64.DEFAULT);
                                        // "ext" becomes the file name suffix; writeFile falls back
                                        // to a bare UUID name if the suffix would place the file
                                        // outside the files directory.
                                        File file = writeFile(buffer, ext);

                                        if (action.equals("image")) {
                                            Photo photo = new Photo();
                                            photo.setThumbPath(file.getAbsolutePath());
                            // Width and height come from the payload when present. Otherwise a
                            // bounds-only decode reads them from the file header without loading
                            // the bitmap.
                            try{
                                photo.setWidth(result.getInt("width"));
                                photo.setHeight(result.getInt("height"));
                            }catch (Exception e) {
                                e.printStackTrace();

                                try{
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                photo.setWidth(options.outWidth);
                                photo.setHeight(options.outHeight);
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                                }
                                            // Type 2 marks a photo message and type 1 an audio
                                            // message; sendFileMessage and showNotificationMessage
                                            // use the same numbers.
                                            message.setType(2);
                                            message.setPhoto(photo);
                                        } else if (action.equals("audio")) {
                                            Audio audio = new Audio();
                                            audio.setDuration(result.getInt("duration"));
                                            audio.setPath(file.getAbsolutePath());

                                            message.setType(1);
                                            message.setAudio(audio);
                                        }

                                        saveMessage(message);
                                        LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + message.getId());

                                        if (AppUtil.isTopRun(ChatService.this)) {
                                            sendBroadcastMessage(message);
                                        } else {
                                            sendBroadcastMessage(message);
                                            showNotificationMessage(message);
                                        }

                                        saveChatInfo(ChatService.this, getChatInfoBeanDao(), fromUser, message);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.log(Log.DEBUG, TAG, "error:" + e.getMessage());
                                }

                                // The ack is sent only for JSON payloads, after processing,
                                // whether or not it succeeded.
                                if (args[1] instanceof Ack) {
                                    Ack ack = (Ack) args[1];
                                    ack.call(MSG_OK);
                                }
                            } else {
                                LogUtil.log(Log.DEBUG, TAG, "error:" + args[0].toString());
                            }
                        }

                    });
                }
                LogUtil.log(Log.ERROR, TAG, "\u804a\u5929\u8fde\u63a5\u72b6\u6001"+mSocket.connected());
                LogUtil.log(Log.ERROR, TAG, "\u804a\u5929\u8fde\u63a5\u4e2d\u72b6\u6001"+isConnectting);
                // Both guards are needed: connected() alone would let a second attempt start while
                // the first is still in flight.
                if (!mSocket.connected() && !isConnectting) {
                    LogUtil.log(Log.ERROR, TAG, "\u5f00\u59cb\u8fde\u63a5\u804a\u5929\u670d\u52a1\u5668\u4e2d");
                    isConnectting = true;
                    mSocket.connect();//登录

                    // Both HTTP requests start together with the socket connection and do not wait
                    // for login, so the blacklist may still be loading while offline messages are
                    // filtered against it.
                    loadBlackMe();

                    //离线消息
                    getOfflineMsgs();

                }else{
                    LogUtil.log(Log.ERROR, TAG, "\u670d\u52a1\u5668\u5728\u8fde\u63a5\u6216\u8005\u5728\u8fde\u63a5\u4e2d\uff0c\u8fc7\u6ee4\u6389");
                }

            } catch (Exception e) {
                LogUtil.log(Log.DEBUG, TAG, "socket io conn fail");
            }
    }

    /**
     * Refreshes the BlackMe table from the server at most once per day, using a timestamp kept in
     * "<package>.chat" shared preferences.
     */
    private void loadBlackMe() {
        SharedPreferences sp = getSharedPreferences(this.getPackageName()+".chat", MODE_PRIVATE);

        long blackmetime = sp.getLong("blackmetime", 0);
        long currentTime = System.currentTimeMillis();
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours. A stored value of 0 (never
        // fetched) always passes.
        if (currentTime - blackmetime >= 1000 * 60 * 60 * 24) {

            Ion.with(this).load(IxsazaAPI.YOUSHIKE_URL + "?c=Chat&a=getBlackMeList").setTimeout(10000)
                    .setMultipartParameter("ffapi", new IxsazaAPI().getFFapi(this, "Chat", "getBlackMeList", mUser.getId()+""))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null && result != null) {
                                // Code 22 comes with the server's clock: time_diff becomes server
                                // seconds minus local seconds (for example 5000 - 4990 = 10), and
                                // the request is sent again so getFFapi can build its parameter
                                // with that offset.
                                if (result.get("code").getAsInt() == 22) {
                                    IxsazaAPI.time_diff = (result.has("time")) ? (result.get("time").getAsLong() - System.currentTimeMillis() / 1000) : 0;
                                    loadBlackMe();
                                } else if (result.has("body")) {
                                    JsonArray array = result.get("body").getAsJsonArray();

                                    try {
                                        // The whole table is replaced by the server list. An error
                                        // part-way leaves only the rows inserted before it.
                                        getBlackMeDao().deleteAll();

                                        for (int i = 0; i < array.size(); i++) {
                                            getBlackMeDao().insert(new BlackMe(Long.valueOf(array.get(i).getAsInt())));
                                        }
                                    }catch (Exception e1) {}
                                    // Stores the time captured before the request, and only after
                                    // a reply with a body, so failed requests are retried on the
                                    // next connect.
                                    sp.edit().putLong("blackmetime", currentTime).commit();
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Pulls messages queued on the server while the user was offline and stores them. Unlike the
     * live socket path, nothing here broadcasts them or posts a notification.
     */
    private synchronized void getOfflineMsgs() {
        LogUtil.log(Log.DEBUG, TAG, IxsazaAPI.YOUSHIKE_URL + "?c=Msg&a=offLineMsg");
        Ion.with(this)
                .load(IxsazaAPI.YOUSHIKE_URL + "?c=Msg&a=offLineMsg").setTimeout(10000)
                .setMultipartParameter("ffapi", new IxsazaAPI().getFFapi(this, "Msg", "offLineMsg", mUser.getId()+""))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null && result != null) {
                            LogUtil.log(Log.DEBUG, TAG, result.toString());

                            // Same clock-sync retry as loadBlackMe: code 22 updates
                            // IxsazaAPI.time_diff and the request is repeated.
                            if (result.get("code").getAsInt() == 22) {
                                IxsazaAPI.time_diff = (result.has("time")) ? (result.get("time").getAsLong() - System.currentTimeMillis() / 1000) : 0;
                                getOfflineMsgs();
                            } else if (result.has("body")) {
                                JsonArray array = result.getAsJsonArray("body");

                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject obj = array.get(i).getAsJsonObject();

                                    // Each body entry groups one sender's messages: "uid",
                                    // optional "nickname" and "userface", and a "msg" array.
                                    // Entries missing "msg" or "uid" are skipped.
                                    if (obj.has("msg") && obj.has("uid")) {
                                        User fromUser = new User();

                                        fromUser.setId(obj.get("uid").getAsInt());
                                        fromUser.setNickname(obj.has("nickname") ? obj.get("nickname").getAsString() : null);
                                        fromUser.setAvatar(obj.has("userface") ? obj.get("userface").getAsString() : null);

                                        JsonArray msgs = obj.getAsJsonArray("msg");

                                        for(int j=0;j<msgs.size();j++) {
                                            JsonObject msg = msgs.get(j).getAsJsonObject();
                                            ChatMessage message = new ChatMessage();

                                            message.setFromUser(fromUser);
                                            int fmid = message.getFromUser().getId();
                                            // The blacklist check uses the entry's uid, so one
                                            // blocked sender's whole batch is dropped message by
                                            // message.
                                            if(BlackMe.isHave(getBlackMeDao(), fmid)) {
                                                LogUtil.log(Log.ERROR, TAG, fmid + " -> \u5df2\u7ecf\u88ab\u52a0\u5165\u9ed1\u540d\u5355");
                                            } else {

                                                message.setToUser(mUser);

                                                if (msg.has("time")) {
                                                    message.setCreatedTime(msg.get("time").getAsLong());
                                                }

                                                // A message with no "type" is treated as text.
                                                String type = msg.has("type") ? msg.get("type").getAsString() : "text";

                                                // "js" messages get no handling on this path; they
                                                // are not saved.
                                                if ("js".equals(type)) {
                                                    // JS系统消息不处理
                                                } else if ("black".equals(type)) {

                                                    String status = msg.get("ext_sta").getAsString();
                                                    String ext_fmid = msg.get("ext_fmid").getAsString();

                                                    if ("1".equals(status)) {
                                                        try {
                                                            getBlackMeDao().insert(new BlackMe(Long.valueOf(ext_fmid)));
                                                        } catch (Exception e3) {
                                                        }

                                                    } else {
                                                        BlackMe.delete(getBlackMeDao(), Integer.valueOf(ext_fmid));
                                                    }
                                                } else if ("text".equals(type)) {

                                                    message.setText(msg.get("message").getAsString());
                                                    message.setType(0);
                                                    message.setStatus(1);


                                                    // The text is saved and summarised right away. File
                                                    // messages below are saved only after their download
                                                    // finishes, so saved order can differ from the
                                                    // server's order.
                                                    saveMessage(message);

                                                    LogUtil.log(Log.DEBUG, TAG, "\u5f53\u524d\u7528\u6237id:" + mUser.getId());
                                                    LogUtil.log(Log.DEBUG, TAG, "\u53d1\u6765\u6d88\u606f\u7684\u4eba\u7684id:" + message.getFromUser().getId());

                                                    saveChatInfo(ChatService.this, getChatInfoBeanDao(), fromUser, message);

                                                } else {
                                                    String ext = msg.get("ext").getAsString();
                                                    Log.v("view", ext + " : " + IxsazaAPI.OFFLINE_FILE_URL_PREFIX + msg.get("url").getAsString());

                                                    // The file is fetched from OFFLINE_FILE_URL_PREFIX
                                                    // plus "url". On failure result is null and the
                                                    // message is silently dropped.
                                                    Ion.with(ChatService.this).load(IxsazaAPI.OFFLINE_FILE_URL_PREFIX + msg.get("url").getAsString()).asByteArray().setCallback(new FutureCallback<byte[]>() {
                                                        @Override
                                                        public void onCompleted(Exception e, byte[] result) {
                                                            if (result != null) {
                                                                // Reuses writeFile's directory check. The Photo or
                                                                // Audio object and the message's type are set only
                                                                // after the download succeeds.
                                                                File file = writeFile(result, ext);

                                                                if ("image".equals(type)) {
                                                                    Photo photo = new Photo();
                                                                    photo.setThumbPath(file.getAbsolutePath());

                                                                    Log.v("view", "message  : " + file.getAbsolutePath());

                                                                    try {
                                                                        photo.setWidth(msg.get("width").getAsInt());
                                                                        photo.setHeight(msg.get("height").getAsInt());
                                                                    } catch (Exception e1) {
                                                                        e1.printStackTrace();

                                                                        try {
                                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                                            options.inJustDecodeBounds = true;
                                                                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                                                            photo.setWidth(options.outWidth);
                                                                            photo.setHeight(options.outHeight);
                                                                        } catch (Exception e2) {
                                                                            e2.printStackTrace();
                                                                        }
                                                                    }

                                                                    message.setType(2);
                                                                    message.setPhoto(photo);
                                                                } else if ("audio".equals(type)) {
                                                                    Audio audio = new Audio();
                                                                    audio.setDuration(msg.get("duration").getAsInt());
                                                                    audio.setPath(file.getAbsolutePath());

                                                                    message.setType(1);
                                                                    message.setAudio(audio);
                                                                }

                                                                message.setStatus(1);

                                                                saveMessage(message);

                                                                LogUtil.log(Log.DEBUG, TAG, "\u5f53\u524d\u7528\u6237id:" + mUser.getId());
                                                                LogUtil.log(Log.DEBUG, TAG, "\u53d1\u6765\u6d88\u606f\u7684\u4eba\u7684id:" + message.getFromUser().getId());

                                                                saveChatInfo(ChatService.this, getChatInfoBeanDao(), fromUser, message);

                                                            }
                                                        }
                                                    });
                                                }

                                            }
                                        }
                                    }

                                }


                            }

                        }
                    }
                });
    }


    /**
     * Convenience overload that keeps unread counting on, so the summary row's unread count goes
     * up by one.
     */
    public static void saveChatInfo(final Context context, final ChatInfoBeanDao dao, final User user, final ChatMessage message) {
        saveChatInfo(context, dao, user, message, false);
    }

    /**
     * Makes sure the sender's profile is in the local user table before the summary row is
     * written. An unknown sender is fetched from the server first, so postChatInfo may run later,
     * on the HTTP callback thread.
     */
    public static void saveChatInfo(final Context context, final ChatInfoBeanDao dao, final User user, final ChatMessage message, final boolean clearUnread) {
        User u = DaoFactory.getUserDao(context).getUserByUserId(user.getId());

        // Senders already known locally skip the network and go straight to postChatInfo.
        if(u == null) {
            Ion.with(context)
                    .load(IxsazaAPI.YOUSHIKE_URL + "?c=Mb&a=meChatInfo").setTimeout(10000)
                    .setMultipartParameter("ffapi", new IxsazaAPI().getFFapi(context, "Mb", "meChatInfo", user.getId()+""))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // A network error still writes the summary, using whatever nickname
                            // and avatar the User object already carries.
                            if (e != null) {
                                postChatInfo(context, dao, user, message, clearUnread);
                            } else {
                                Log.v("view", result.toString());
                                int code = result.has("code") ? result.get("code").getAsInt() : -1;
                                // Code 1 fills in avatar and nickname from body.icon and body.nick
                                // and caches the user locally, so later messages from this sender
                                // skip the request.
                                if (code == 1) {
                                    user.setAvatar(result.get("body").getAsJsonObject().get("icon").getAsString());
                                    user.setNickname(result.get("body").getAsJsonObject().get("nick").getAsString());
                                    DaoFactory.getUserDao(context).insertUser(user);
                                    postChatInfo(context, dao, user, message, clearUnread);
                                } else if (code == 42 || code == 22) {
                                    IxsazaAPI.time_diff = result.get("time").getAsLong() - System.currentTimeMillis() / 1000;
                                    saveChatInfo(context, dao, user, message, clearUnread);
                                } else {
                                    postChatInfo(context, dao, user, message, clearUnread);
                                }
                            }
                        }
                    });
        }else{
            postChatInfo(context, dao, user, message, clearUnread);
        }
    }

    /**
     * Inserts or updates the one ChatInfoBean row per sender: unread count, profile fields, last
     * message, type and timestamp, then broadcasts ACTION_F5.
     */
    public static void postChatInfo(final Context context, final ChatInfoBeanDao dao, final User user, final ChatMessage message, final boolean clearUnread) {
        ChatInfoBean bean = ChatInfoBean.queryByUid(dao, user.getId());

        // A new row starts at unread 1 and is inserted first, so the dao.update below has a row to
        // write.
        if(bean == null) {
            bean = new ChatInfoBean();
            bean.setUnread(1);
            dao.insert(bean);
        } else {
            bean.setUnread(bean.getUnread()+1);
        }

        // clearUnread wins over both branches above and sets the count to 0.
        if(clearUnread) { bean.setUnread(0);}

        bean.setIcon_url(user.getAvatar());
        bean.setMid(user.getId());
        bean.setNickname(user.getNickname());
        // While the row's type is 3, only a type-3 message or a clearUnread call replaces its last
        // message and type. For example, a row of type 3 receiving a type-0 text keeps its old
        // text and type, while its unread count and time still change.
        if(bean.getType()!=3 || message.getType()==3 || clearUnread){
            bean.setLast_message(message.getText());
            bean.setType(message.getType());
        }
        // last_time is in milliseconds, while message createdTime values elsewhere in this class
        // are in seconds.
        bean.setLast_time(System.currentTimeMillis());
        dao.update(bean);

        // The broadcast is sent with no permission, so any receiver registered for ACTION_F5 gets
        // it.
        context.sendBroadcast(new Intent(ACTION_F5));
    }

    /**
     * Writes bytes to a new UUID-named file in the app's internal files directory and returns it.
     * Write errors are swallowed, so the returned file may be missing or incomplete.
     */
    private File writeFile(byte[] bytes, String ext) {
        File dir = getFilesDir();
        String name = UUID.randomUUID().toString();
        File file = new File(dir, name + ext);
        // If the suffix moves the canonical path out of the directory (for example a suffix
        // containing "/../"), the suffix is dropped and the bare UUID is used instead.
        if (!isInsideDir(dir, file)) {
            file = new File(dir, name);
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {

        }

        return file;
    }

    /**
     * True only when the canonical path of file lies under the canonical path of dir. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "files2/x" from matching the prefix
            // "files".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels the heartbeat, closes the socket and drops the reference. The next connect() then
     * builds a new socket with a new listener set.
     */
    private void disconnect() {
        LogUtil.log(Log.ERROR, TAG, "==============================\u8fdb\u5165\u65ad\u5f00");
        if (mSocket != null) {
            //有定时器，取消
            if(checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                checkConnScheduler.cancel(true);
            }
            mSocket.disconnect();
            // Setting mSocket to null also makes the null checks in checkConnTimerTask and the
            // network receiver skip their reconnect branches.
            mSocket = null;
            LogUtil.log(Log.ERROR, TAG, "==============================\u65ad\u5f00\u5b8c\u6210");
        }else{
            LogUtil.log(Log.ERROR, TAG, "==============================\u5df2\u7ecf\u65ad\u5f00");
        }
    }

    /**
     * Sends the login event only when the socket is connected and mUser has a positive id;
     * otherwise it only logs.
     */
    private synchronized void login() {
        if (mSocket != null && mSocket.connected() && mUser != null && mUser.getId() > 0) {
            try {
                JSONObject json = new JSONObject();
                json.put("userid", mUser.getId());

                json.put("username", mUser.getNickname());
                json.put("devicetype", 0);
                LogUtil.log(Log.ERROR, TAG, json.toString());
                // The ack's first argument is a status code: 1 marks the session logged in, and
                // any other value leaves isLogin false.
                mSocket.emit("login", json, new Ack() {
                    @Override
                    public void call(Object... args) {
                        LogUtil.log(Log.ERROR, TAG, "" + args.length);
                        if (args.length >= 1) {
                            int code = (int)args[0];
                            switch (code) {
                                case 1://成功
                                    isLogin = true;

                                    // Runs only on the first successful login of this service
                                    // instance. It starts listening for network changes and
                                    // schedules timerTask after 10 seconds and then every 30
                                    // seconds.
                                    if(!isRegister) {//注册定时器
                                        isRegister = true;
                                        registerNetWorkStatusReceiver();
                                        if(timerScheduler != null && !timerScheduler.isCancelled()) {
                                            timerScheduler.cancel(true);
                                        }

                                        //有定时器，取消
                                        if(checkConnScheduler != null && !checkConnScheduler.isCancelled()) {
                                            checkConnScheduler.cancel(true);
                                        }

                                        // No ping is outstanding at this point, so a later
                                        // heartbeat must start by sending one rather than
                                        // reconnecting.
                                        lastPingResp = true;
                                        timerScheduler = getTimeoutScheduler().scheduleAtFixedRate(timerTask,
                                                10000, 30000, TimeUnit.MILLISECONDS);

                                    }

                                    // Resends messages that waited in sendingMsgMap while the
                                    // session was down, after first expiring those older than 60
                                    // seconds.
                                    sendTimeroutMsg();
                                    break;
                                default://失败
                                    isLogin = false;
                                    break;
                            }
                        }
                    }
                });
                LogUtil.log(Log.DEBUG, TAG, "login send");
            } catch (Exception e) {
                LogUtil.log(Log.DEBUG, TAG, "login json fail");
            }
        } else {
            LogUtil.log(Log.DEBUG, TAG, "login socket io not connect");
        }
    }

    private void loginOut(int _userID) {
    }

    /**
     * Asks the server to log out and waits for its ack before disconnecting and stopping. When the
     * socket is already down the service stops at once.
     */
    private void logout() {
        if (mSocket != null && mSocket.connected()) {
            mSocket.emit("logout", null, new Ack() {
                @Override
                public void call(Object... args) {
                    isLogin = false;
                    disconnect();
                    stopSelf();
                }
            });
            LogUtil.log(Log.DEBUG, TAG, "logout send");
        } else {
            stopSelf();
            LogUtil.log(Log.DEBUG, TAG, "logout socket io not connect");
        }
    }

    /**
     * Registers the message as pending before it is sent, so the ack, the blacklist check or the
     * 60-second timer can later settle it. Types other than 0, 1 and 2 are never sent and stay
     * pending until the timer marks them failed.
     */
    private void sendMessage(ChatMessage message) {

        sendingMsgMap.put(message.getId(), message);
        switch (message.getType()) {
            case 0: {
                sendTxtMessage(message);
            }
            break;
            case 1:
            case 2: {
                sendFileMessage(message);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Emits a privateMsg with sender and recipient ids and nicknames plus the text. When not
     * connected or not logged in, it fails the message at once and starts a reconnect.
     */
    private void sendTxtMessage(final ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "Send Txt Message Start");
        if (isLogin && mSocket != null && mSocket.connected()) {
            JSONObject json = new JSONObject();
            try {
                json.put("fromid", mUser.getId());
                json.put("from", mUser.getNickname());
                json.put("to", message.getToUser().getNickname());
                json.put("toid", message.getToUser().getId());
                json.put("message", message.getText());

                LogUtil.log(Log.ERROR, TAG, json.toString());

                // When the recipient's id is in BlackMe, the message is marked sent (status 1) and
                // dropped from the pending map without being emitted.
                if(BlackMe.isHave(getBlackMeDao(), message.getToUser().getId())) {
                    updateMessageStatus(message, 1);
                    sendingMsgMap.remove(message.getId());
                } else {
                    mSocket.emit("privateMsg", json, new Ack() {
                        @Override
                        public void call(Object... args) {
                            LogUtil.log(Log.ERROR, TAG, "privateMsg ack " + args.length);
                            // Ack code 1 sets status 1, code -1 only logs and leaves the stored
                            // status unchanged, and any other code sets -1. In every case the
                            // message leaves the pending map.
                            if (args.length >= 1) {
                                if ((int) args[0] == 1) {
                                    updateMessageStatus(message, 1);
                                    LogUtil.log(Log.ERROR, TAG, "\u6d88\u606f\u53d1\u9001\u6210\u529f");
                                } else if ((int) args[0] == -1) {
                                    LogUtil.log(Log.ERROR, TAG, "\u5bf9\u65b9\u4e0d\u5728\u7ebf\uff0c\u53d1\u9001\u79bb\u7ebf\u6587\u5b57");
                                } else {
                                    updateMessageStatus(message, -1);
                                    LogUtil.log(Log.ERROR, TAG, "\u670d\u52a1\u5668\u8fd4\u56de\uff0c\u6d88\u606f\u53d1\u9001\u5931\u8d25");
                                }
                                sendingMsgMap.remove(message.getId());
                            }
                        }
                    });
                }

            } catch (Exception e) {
                LogUtil.log(Log.ERROR, TAG, "\u6d88\u606f\u53d1\u9001\u5931\u8d25,\u5f02\u5e38\u4fe1\u606f" + e.getMessage());
                // A failure here leaves the message in sendingMsgMap, so a resend after the next
                // login can still pick it up.
                updateMessageStatus(message, -1);
                LogUtil.log(Log.DEBUG, TAG, "privateMsg json fail");
            }
        } else {

            // Failed at once (status -1), but still pending, so sendTimeroutMsg resends it after
            // the next login if it is under 60 seconds old.
            updateMessageStatus(message, -1);
            LogUtil.log(Log.ERROR, TAG, "\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0c\u72b6\u6001 isLogin = " + isLogin + " socketConn = " + (mSocket == null ? false : mSocket.connected()));


            // Same recovery as the first two heartbeat branches: a socket that is up but not
            // logged in is closed and reopened, and a dropped socket is reconnected.
            if(!isLogin && mSocket != null) {
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u5ba2\u6237\u7aef\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5,\u5f00\u59cb\u590d\u6d3b" );
            } else if(mSocket != null && !mSocket.connected()){
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u5ba2\u6237\u7aef\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5,\u5f00\u59cb\u590d\u6d3b" );
            }
        }
    }

    /**
     * Sends an image (type 2) or audio (type 1) as one "file" event with the whole file
     * Base64-encoded inside the JSON. Its ack and failure rules match sendTxtMessage.
     */
    private void sendFileMessage(final ChatMessage message) {
        if (isLogin && mSocket != null && mSocket.connected()) {
            JSONObject json = new JSONObject();
            try {
                json.put("fromid", mUser.getId());
                json.put("from", mUser.getNickname());
                json.put("to", message.getToUser().getNickname());
                json.put("toid", message.getToUser().getId());

                String path = null;
                String type = "image";
                switch (message.getType()) {
                    case 2: {
                        type = "image";

                        // Without a thumbnail path, the original image is compressed into a
                        // timestamp-named .jpg in internal storage and that copy is sent.
                        if (message.getPhoto().getThumbPath() == null) {
                            String temp = getFilesDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                            File f = ImageUtil.getCompressImage(message.getPhoto().getOriginalPath(), temp, this);
                            // An empty or missing compressed file is deleted and path stays null,
                            // which fails the message below with status -1.
                            if (f.exists() && f.length() > 0) {
                                path = f.getAbsolutePath();
                            } else {
                                try {
                                    f.delete();
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            path = message.getPhoto().getThumbPath();
                        }
                    }
                    break;
                    case 1: {
                        type = "audio";
                        json.put("duration", message.getAudio().getDuration());
                        path = message.getAudio().getPath();
                    }

                    break;

                    default:
                        break;
                }
                if (path != null) {
                    File sendFile = new File(path);
                    // The sent path is stored as the photo's thumbnail, so a resend after
                    // reconnect reuses it instead of compressing again.
                    if (message.getType() == 2) {
                        message.getPhoto().setThumbPath(path);

                        // Width and height come from a bounds-only decode of the file being sent.
                        // The finally block writes them into the JSON even if the decode throws,
                        // using whatever values the Photo already held.
                        try{
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            message.getPhoto().setWidth(options.outWidth);
                            message.getPhoto().setHeight(options.outHeight);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }finally {

                            json.put("width", message.getPhoto().getWidth());
                            json.put("height", message.getPhoto().getHeight());
                        }
                    }

                    // The whole file is read into memory and encoded. "size" is the byte length on
                    // disk, not the length of the Base64 text.
                    byte[] buffer = FileUtils.readFile(sendFile);
                    String bufferStr = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);

                    json.put("type", type);
                    json.put("buffer", bufferStr);
                    json.put("ext", FileUtils.getExtension(path));
                    json.put("size", sendFile.length());

                    // Same blacklist short-circuit as text: marked sent and dropped from the
                    // pending map without emitting.
                    if(BlackMe.isHave(getBlackMeDao(), message.getToUser().getId())) {
                        updateMessageStatus(message, 1);
                        sendingMsgMap.remove(message.getId());
                    } else {
                        mSocket.emit("file", json, new Ack() {
                            @Override
                            public void call(Object... args) {
                                LogUtil.log(Log.DEBUG, TAG, "file ack " + args.length);
                                if (args.length >= 1) {
                                    if ((int) args[0] == 1) {
                                        updateMessageStatus(message, 1);
                                    } else if ((int) args[0] == -1) {
                                        LogUtil.log(Log.DEBUG, TAG, "\u5bf9\u65b9\u4e0d\u5728\u7ebf\uff0c\u65e0\u6cd5\u53d1\u9001\u56fe\u7247\u6216\u8bed\u97f3");
                                    } else {
                                        updateMessageStatus(message, -1);
                                    }
                                    sendingMsgMap.remove(message.getId());
                                }
                            }
                        });
                    }
                } else {
                    // No usable file: the message fails with status -1 but stays pending until the
                    // timer or a resend.
                    updateMessageStatus(message, -1);
                    LogUtil.log(Log.DEBUG, TAG, "message file not exist");
                }

            } catch (Exception e) {
                updateMessageStatus(message, -1);
                LogUtil.log(Log.DEBUG, TAG, "privateMsg json fail");
            }
        } else {

            // Not connected or not logged in: same immediate failure and reconnect as
            // sendTxtMessage.
            updateMessageStatus(message, -1);
            LogUtil.log(Log.ERROR, TAG, "\u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0c\u72b6\u6001 isLogin = " + isLogin + " socketConn = " + (mSocket == null ? false : mSocket.connected()));

            if(!isLogin && mSocket != null) {
                mSocket.disconnect();
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u5ba2\u6237\u7aef\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5,\u5f00\u59cb\u590d\u6d3b" );
            } else if(mSocket != null && !mSocket.connected()){
                isConnectting = false;
                startConnChatSrv();
                LogUtil.log(Log.ERROR, TAG, "\u5ba2\u6237\u7aef\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5,\u5f00\u59cb\u590d\u6d3b" );
            }
        }
    }

    /**
     * The chat-message DAO insert comes first because it assigns the id; that id is then set on
     * the message before the second DAO stores it, so both tables share it.
     */
    private long saveMessage(ChatMessage chatMessage) {
        long id = DaoFactory.getChatMessageDao(this).insertMessage(chatMessage, mUser.getId());
        chatMessage.setId(id);
        DaoFactory.getMessageDao(this).insertChatMessage(chatMessage, mUser.getId());
        return id;
    }

    /**
     * Writes the status to both DAOs, then tells listeners. Callers pass 1 for sent and -1 for
     * failed.
     */
    private void updateMessageStatus(ChatMessage chatMessage, int status) {
        DaoFactory.getChatMessageDao(this).updateMessageStatus(chatMessage, status);
        DaoFactory.getMessageDao(this).updateChatMessageStatus(chatMessage, status);
        sendBroadcastMessageStatus(chatMessage, status);
    }

    /**
     * Sent only to receivers holding RECEIVE_MSG; the ChatMessage travels as a parcelable extra
     * "chat_message".
     */
    private void sendBroadcastMessage(ChatMessage chatMessage) {
        Intent intent = new Intent(BROADCAST_ACTION_NEW_MESSAGE);
        intent.putExtra("chat_message", chatMessage);
        sendBroadcast(intent, Manifest.permission.RECEIVE_MSG);
    }

    /**
     * Carries the message and its new status so an open chat screen can update the bubble.
     */
    private void sendBroadcastMessageStatus(ChatMessage chatMessage, int status) {
        Intent intent = new Intent(BROADCAST_ACTION_MESSAGE_SEND_STATUS);
        intent.putExtra("chat_message", chatMessage);
        intent.putExtra("status", status);
        sendBroadcast(intent, Manifest.permission.RECEIVE_MSG);
    }

    /**
     * Picked up by this service's own LoginNewBroadCastReceiver and by any other receiver holding
     * RECEIVE_MSG.
     */
    private void sendBroadcastLoginNew() {
        Intent intent = new Intent(ACTION_NEW_LOGIN);
        sendBroadcast(intent, Manifest.permission.RECEIVE_MSG);
    }

    /**
     * Returns lowercase hex with two digits per byte, or null for a null or empty array.
     */
    public static String bytesToHexString(byte[] src) {
        String s = null;


        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
        } else {
            for (int i = 0; i < src.length; i++) {
                // Masking with 0xFF turns a negative byte into its unsigned value, for example -1
                // becomes 255, which is "ff".
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Single-digit values get a leading 0, so the byte 10 gives "0a" rather than "a".
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            s = stringBuilder.toString();
        }
        return s;
    }


    private void showNotificationUpload() {
    }

    /**
     * Posts one notification per sender: the sender id is both the PendingIntent request code and
     * the notification id, so a newer message replaces the older one from the same person.
     */
    private void showNotificationMessage(ChatMessage message) {
        LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chatIntent.setAction("com.ixsaza.chat.NEW_MESSAGE");
        chatIntent.putExtra("user", message.getFromUser());
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per sender and refreshes its extras each
        // time.
        PendingIntent chatPendIntent = PendingIntent.getActivity(this, message.getFromUser().getId(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String messageText = "";

        switch (message.getType()) {
            case 0: {
                messageText = message.getText();
            }
            break;
            case 1: {
                messageText = getString(R.string.message_audio);
            }
            break;
            case 2: {
                messageText = getString(R.string.message_photo);
            }
            default:
                break;
        }

        String notifyMessage = "";
        // With more than one unread message from this sender, the count is shown in brackets
        // before the nickname.
        int unreadCount = DaoFactory.getMessageDao(this).getUnreadCountForUser(mUser.getId(), message.getFromUser().getId());
        if (unreadCount > 1) {
            notifyMessage = "[" + unreadCount + "\u6761]" + message.getFromUser().getNickname() + ":" + messageText;
        } else {
            notifyMessage = message.getFromUser().getNickname() + ":" + messageText;
        }

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(message.getFromUser().getNickname())
                .setContentText(notifyMessage)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(chatPendIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        Notification notification = mNotificationBuilder.build();
        // Notification id = sender id, matching the PendingIntent request code above.
        mNotificationManager.notify(message.getFromUser().getId(), notification);
    }

    /**
     * Posts a socket event as a notification under one fixed id, so each event replaces the
     * previous one.
     */
    private void showNotificationEvent(String event) {
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setTicker(event)
                .setContentTitle("ChatService Socket Event")
                .setContentText(event)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        Notification notification = mNotificationBuilder.build();
        mNotificationManager.notify(100011, notification);
    }

    /**
     * Reacts to connectivity changes once login has registered it. A connected network triggers a
     * reconnect (connect() skips it if already connected or connecting); having no network closes
     * the socket but keeps the object and its listeners.
     */
    private class NetWorkStatusBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {//有网络连接
                LogUtil.log(Log.ERROR, TAG, "\u6709\u7f51\u7edc\u8fde\u63a5");
                // An active network that is not yet connected is only logged; a later broadcast
                // reports it once it connects.
                if (networkInfo.isConnected()) {
                    startConnChatSrv();
                } else {
                    LogUtil.log(Log.ERROR, TAG, "===\u6709\u7f51\u7edc\u8fde\u63a5====");
                }
            } else {//没有网络连接
                LogUtil.log(Log.ERROR, TAG, "\u65e0\u7f51\u7edc\u8fde\u63a5");
                // Only disconnects; mSocket stays set, so startConnChatSrv can reconnect it later
                // without a new listener set.
                if (mSocket != null) {
                    LogUtil.log(Log.ERROR, TAG, "\u5ba2\u6237\u7aef\u4e3b\u52a8\u65ad\u5f00\u8fde\u63a5");
                    mSocket.disconnect();
                }
            }
        }
    }


    /**
     * Listens for airplane-mode and connectivity changes; login() calls this at most once per
     * service instance.
     */
    private void registerNetWorkStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mNetWorkStatusReceiver = new NetWorkStatusBroadCastReceiver();
        registerReceiver(mNetWorkStatusReceiver, filter);
    }

    /**
     * Skipped when login never succeeded, because the receiver was then never registered.
     */
    private void unRegisterNetWorkStatusReceiver() {
        if (mNetWorkStatusReceiver != null) {
            unregisterReceiver(mNetWorkStatusReceiver);
        }
    }

    /**
     * Stops the service and shows a long toast when another login replaces this session.
     */
    private class LoginNewBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ChatService.ACTION_NEW_LOGIN)) {
                ChatService.this.stopSelf();
                Toast.makeText(ChatService.this, "\u4f60\u7684\u8d26\u53f7\u5728\u53e6\u4e00\u4e2a\u8bbe\u5907\u4e0a\u767b\u5f55\uff0c\u4f60\u88ab\u8feb\u9000\u51fa\u767b\u5f55!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the given user to preferences and starts the service with that user and the action
     * act. Only ACTION_START and ACTION_RESTART read the "user" extra.
     */
    public static void startChatService(Context context, int id, String face, String name, String act) {
        User user = new User();

            user.setId(id);
            user.setNickname(name);
            user.setAvatar(face);
            Preference.saveUser(context, 0, user);
            Preference.savePassword(context, "123456");

            Intent intent = new Intent(context, ChatService.class);
            intent.setAction(act);
            intent.putExtra("user", user);
            context.startService(intent);

    }

    /**
     * Wraps the JSON text in an ACTION_JS_EMIT intent; the service emits it as "sysMsg" only if
     * the socket is connected at that moment.
     */
    public static void jsEmit(Context context, String jsonData) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(ACTION_JS_EMIT);
        intent.putExtra("js_emit", jsonData);
        context.startService(intent);
    }

    /**
     * Registered with the RECEIVE_MSG permission, so only senders holding it can trigger the
     * forced logout.
     */
    private void registerLoginNewReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatService.ACTION_NEW_LOGIN);
        mLoginNewReceiver = new LoginNewBroadCastReceiver();
        registerReceiver(mLoginNewReceiver, filter, Manifest.permission.RECEIVE_MSG, null);
    }

    /**
     * Called from onDestroy; the null check covers a service destroyed before onCreate registered
     * the receiver.
     */
    private void unRegisterLoginNewReceiver() {
        if (mLoginNewReceiver != null) {
            unregisterReceiver(mLoginNewReceiver);
        }
    }
}
