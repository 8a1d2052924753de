// Stand-in for the app's chat server (socket.io): login, privateMsg and file relay, offline queue, a second login of a user logs the first out (cmd).
package stubs.server;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {
    public static final int SENT = 1, OFFLINE = -1, FAILED = 0;

    public final State state;
    public final SocketIOServer io;
    public final Map<Integer, SocketIOClient> online = new ConcurrentHashMap<Integer, SocketIOClient>();
    private final int port;

    public ChatServer(State state, int port) throws Exception {
        this.state = state;
        if (port == 0) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
        }
        this.port = port;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.setAckMode(AckMode.MANUAL);
        // Long polling only: now and then a message sent while a client upgrades to websocket is lost.
        cfg.setTransports(Transport.POLLING);
        io = new SocketIOServer(cfg);
        io.addEventListener("login", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map m, AckRequest ack) {
                int uid = num(m.get("userid"));
                boolean ok;
                synchronized (ChatServer.this.state) {
                    State.User u = ChatServer.this.state.user(uid);
                    ok = u != null;
                    if (ok) u.last = ChatServer.this.state.now();
                }
                if (ok) {
                    client.set("uid", uid);
                    SocketIOClient old = online.put(uid, client);
                    if (old != null && old != client) old.sendEvent("cmd", "login");
                }
                ack.sendAckData(ok ? SENT : FAILED);
            }
        });
        relay("privateMsg");
        relay("file");
        io.addEventListener("sysMsg", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map m, AckRequest ack) {
                Map<String, Object> out = new LinkedHashMap<String, Object>(m);
                out.put("type", "js");
                out.put("fromid", client.get("uid"));
                SocketIOClient to = online.get(num(m.get("toid")));
                if (to != null) to.sendEvent("privateMsg", new AckCallback<Integer>(Integer.class, 10) {
                    @Override
                    public void onSuccess(Integer r) {
                    }
                }, out);
            }
        });
        io.addEventListener("checkPing", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                ack.sendAckData(SENT);
            }
        });
        io.addEventListener("logout", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                drop(client);
                ack.sendAckData(SENT);
            }
        });
        io.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                drop(client);
            }
        });
    }

    public void start() {
        io.start();
    }

    public void stop() {
        io.stop();
    }

    public int port() {
        return port;
    }

    public boolean push(int mid, String event, Object data) {
        SocketIOClient c = online.get(mid);
        if (c != null) c.sendEvent(event, new AckCallback<Object>(Object.class, 10) {
            @Override
            public void onSuccess(Object r) {
            }
        }, data);
        return c != null;
    }

    private void drop(SocketIOClient client) {
        Integer uid = client.get("uid");
        if (uid != null) online.remove(uid, client);
    }

    private void relay(final String event) {
        io.addEventListener(event, Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map m, final AckRequest ack) {
                final Integer from = client.get("uid");
                final int to = num(m.get("toid"));
                final Map<String, Object> out = new LinkedHashMap<String, Object>(m);
                synchronized (state) {
                    if (from == null || from != num(m.get("fromid")) || state.user(to) == null) {
                        ack.sendAckData(FAILED);
                        return;
                    }
                    out.remove("toid");
                    out.remove("to");
                    out.put("time", state.now());
                }
                SocketIOClient peer = online.get(to);
                if (peer == null) {
                    queue(from, to, event, out);
                    ack.sendAckData(OFFLINE);
                    return;
                }
                peer.sendEvent(event, new AckCallback<Integer>(Integer.class, 10) {
                    @Override
                    public void onSuccess(Integer r) {
                        ack.sendAckData(SENT);
                    }

                    @Override
                    public void onTimeout() {
                        queue(from, to, event, out);
                        ack.sendAckData(OFFLINE);
                    }
                }, out);
            }
        });
    }

    private void queue(int from, int to, String event, Map<String, Object> m) {
        synchronized (state) {
            JsonObject msg = ApiServer.obj("type", event.equals("file") ? m.get("type") : "text", "time", m.get("time"));
            if (event.equals("file")) {
                byte[] b = Base64.getMimeDecoder().decode(String.valueOf(m.get("buffer")));
                msg.addProperty("url", "/" + state.saveFile(b, String.valueOf(m.get("ext"))));
                for (String k : new String[]{"ext", "width", "height", "duration"}) {
                    if (m.containsKey(k)) msg.add(k, ApiServer.GSON.toJsonTree(m.get(k)));
                }
            } else {
                msg.addProperty("message", String.valueOf(m.get("message")));
            }
            State.User u = state.user(from);
            state.user(to).list("offline").add(ApiServer.obj("uid", from, "nickname", u.str("nick"), "userface", u.str("icon"), "msg", msg));
        }
    }

    static int num(Object o) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
