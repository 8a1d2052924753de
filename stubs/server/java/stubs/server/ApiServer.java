// Stand-in for the app's API server: address look-up, api.php calls (multipart or urlencoded), pages, files.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public interface Handler {
        Object handle(Call call) throws Fail;
    }

    public interface PageHandler {
        String render(Call call) throws Fail;
    }

    public static class Fail extends Exception {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class Part {
        public String fileName;
        public byte[] bytes;
    }

    public static class Call {
        public State.User user;
        public JsonObject ffapi = new JsonObject(), data = new JsonObject(), top = new JsonObject();
        public final Map<String, String> query = new HashMap<String, String>(), form = new HashMap<String, String>();
        public final Map<String, Part> files = new HashMap<String, Part>();

        public State.User me() throws Fail {
            if (user == null) throw new Fail(USER_INVALID, "用户无效,请重新登录");
            return user;
        }

        public String s(String k) {
            return data.has(k) && !data.get(k).isJsonNull() ? data.get(k).getAsString() : "";
        }

        public int i(String k) {
            String v = s(k).trim();
            return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
        }

        public double d(String k) {
            String v = s(k).trim();
            return v.isEmpty() ? 0 : Double.parseDouble(v);
        }

        public <T> List<T> page(List<T> all) {
            int p = Math.max(1, data.has("page") ? i("page") : i("p"));
            int size = data.has("pagesize") ? i("pagesize") : 10;
            return all.subList(Math.min(all.size(), (p - 1) * size), Math.min(all.size(), p * size));
        }
    }

    public static final int USER_INVALID = 2, TIME_OUT_OF_SYNC = 22;
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final State state;
    public ChatServer chat;
    public String chatHost = "127.0.0.1";
    public int chatPort;
    public int tolerance = 300;
    public Handler lookup;
    private final Map<String, Handler> api = new HashMap<String, Handler>();
    private final Map<String, PageHandler> pages = new HashMap<String, PageHandler>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public ApiServer(State state, int port) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", e.toString());
                }
            }
        });
        StartApi.register(this);
        TaskApi.register(this);
        WebApi.register(this);
        ChatApi.register(this);
        ShopApi.register(this);
        CashApi.register(this);
        MessageApi.register(this);
        ProfileApi.register(this);
    }

    public void on(String c, String a, Handler h) {
        api.put(c + "/" + a, h);
    }

    public Object call(String c, String a, Call call) throws Fail {
        return api.get(c + "/" + a).handle(call);
    }

    public void page(String c, String a, PageHandler h) {
        pages.put(c + "/" + a, h);
    }

    public void setChat(String host, int port) {
        chatHost = host;
        chatPort = port;
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    public String pageUrl(State.User u, String query) {
        return url() + "/api.php?mid=" + (u == null ? 0 : u.mid) + "&skey=" + (u == null ? "" : u.skey) + "&" + query;
    }

    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><script>function pullWeb(d){location.reload();}"
                + "function doUpdateInfo(){location.reload();}</script></head><body><h3>" + esc(title) + "</h3>"
                + body + "</body></html>";
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Call call = new Call();
        parse(ex.getRequestURI().getRawQuery(), call.query);
        if (path.startsWith("/files/")) {
            byte[] b;
            synchronized (state) {
                b = state.files.get(path.substring(7));
            }
            if (b == null) reply(ex, 404, "text/plain", "not found");
            else reply(ex, 200, "application/octet-stream", b);
            return;
        }
        if (path.endsWith("/domain.php")) {
            String out;
            synchronized (state) {
                try {
                    out = GSON.toJson(lookup.handle(call));
                } catch (Fail f) {
                    out = obj("code", f.code, "msg", f.getMessage()).toString();
                }
            }
            reply(ex, 200, "application/json; charset=utf-8", out);
            return;
        }
        if (!path.endsWith("/api.php")) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        readBody(ex, call);
        String key = call.query.get("c") + "/" + call.query.get("a");
        PageHandler ph = pages.get(key);
        if (ph != null && !call.form.containsKey("ffapi") && !call.query.containsKey("ffapi")) {
            String html;
            synchronized (state) {
                call.user = session(call.query.get("mid"), call.query.get("skey"));
                try {
                    html = ph.render(call);
                } catch (Fail f) {
                    html = html("提示", "<p>" + esc(f.getMessage()) + "</p>");
                }
            }
            reply(ex, 200, "text/html; charset=utf-8", html);
            return;
        }
        JsonObject res = new JsonObject();
        synchronized (state) {
            try {
                call.ffapi = json(field(call, "ffapi"));
                call.data = json(field(call, "data"));
                if (call.ffapi.has("time") && Math.abs(call.ffapi.get("time").getAsLong() - state.now()) > tolerance) {
                    throw new Fail(TIME_OUT_OF_SYNC, "时间不同步");
                }
                if (call.ffapi.has("mid")) {
                    call.user = session(call.ffapi.get("mid").getAsString(), call.ffapi.has("skey") ? call.ffapi.get("skey").getAsString() : "");
                }
                TaskApi.sections(state, call);
                Handler h = api.get(key);
                if (h == null) throw new Fail(404, "未知接口 " + key);
                Object body = h.handle(call);
                res.addProperty("code", 1);
                res.addProperty("msg", "ok");
                res.add("body", body == null ? new JsonObject() : body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body));
                for (Map.Entry<String, JsonElement> e : call.top.entrySet()) res.add(e.getKey(), e.getValue());
            } catch (Fail f) {
                res = obj("code", f.code, "msg", f.getMessage(), "body", new JsonObject());
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = obj("code", 500, "msg", e.toString(), "body", new JsonObject());
            }
            res.addProperty("time", state.now());
        }
        reply(ex, 200, "application/json; charset=utf-8", res.toString());
    }

    private State.User session(String mid, String skey) {
        try {
            State.User u = state.user(Integer.parseInt(mid.trim()));
            if (u == null || skey != null && !skey.isEmpty() && !skey.equals(u.skey)) return null;
            u.last = state.now();
            return u;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String field(Call call, String k) {
        return call.form.containsKey(k) ? call.form.get(k) : call.query.get(k);
    }

    private static JsonObject json(String s) {
        if (s == null || s.trim().isEmpty()) return new JsonObject();
        JsonElement e = new JsonParser().parse(s);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static void parse(String raw, Map<String, String> into) throws IOException {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static void readBody(HttpExchange ex, Call call) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] b = out.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || b.length == 0) return;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !m.find()) {
            parse(new String(b, "UTF-8"), call.form);
            return;
        }
        byte[] sep = ("\r\n--" + m.group(1)).getBytes("ISO-8859-1");
        int i = indexOf(b, Arrays.copyOfRange(sep, 2, sep.length), 0);
        while (i >= 0) {
            int s = i + sep.length - 2;
            if (s + 1 >= b.length || b[s] == '-' && b[s + 1] == '-') break;
            int he = indexOf(b, "\r\n\r\n".getBytes("ISO-8859-1"), s);
            int next = he < 0 ? -1 : indexOf(b, sep, he + 4);
            if (next < 0) break;
            String head = new String(b, s, he - s, "UTF-8");
            byte[] body = Arrays.copyOfRange(b, he + 4, next);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName == null) {
                call.form.put(name, new String(body, "UTF-8"));
            } else {
                Part p = new Part();
                p.fileName = fileName;
                p.bytes = body;
                call.files.put(name, p);
            }
            i = next + 2;
        }
    }

    private static String attr(String head, String k) {
        Matcher m = Pattern.compile("[; ]" + k + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
