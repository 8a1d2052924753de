// Stand-in for the app's API server: address look-up, device login, own profile, chat user info, tab pages.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.server.ApiServer.esc;
import static stubs.server.ApiServer.html;
import static stubs.server.ApiServer.obj;

public class StartApi {
    public static void register(final ApiServer s) {
        final State st = s.state;
        s.lookup = new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) {
                JsonObject start = st.seed.getAsJsonObject("start");
                return obj("url", s.url(), "time", st.now(),
                        "chat", obj("url", s.url() + "/files", "ip", s.chatHost, "port", s.chatPort),
                        "andr_start", abs(s, State.str(start, "img")), "andr_start_url", abs(s, State.str(start, "url")),
                        "andr_start_time", start.get("time"), "tabkv_sw", st.seed.get("tabkv_sw"), "tabkv", st.seed.get("tabs"));
            }
        };
        s.on("Mb", "devLogin", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) {
                State.User u = st.byDevice(c.data);
                if (u == null) u = c.user != null ? c.user : st.newUser();
                for (Map.Entry<String, com.google.gson.JsonElement> e : c.data.entrySet()) {
                    if (!e.getKey().equals("mid")) u.dev.add(e.getKey(), e.getValue());
                }
                u.last = st.now();
                st.lastLogin = u;
                c.top.add("tab", st.seed.get("tabkv_sw"));
                c.top.add("tabJson", st.seed.get("tabs"));
                JsonObject b = obj("mid", "" + u.mid, "skey", u.skey, "icon", u.str("icon"), "nick", u.str("nick"),
                        "cusdid", u.cusdid, "ff", st.seed.get("ff"));
                JsonObject up = st.seed.getAsJsonObject("update");
                String ver = State.str(c.ffapi, "ver");
                if (up != null && !ver.isEmpty() && newer(State.str(up, "ver"), ver)) {
                    b.add("update", obj("type", up.get("type"), "desc", up.get("desc"), "url", abs(s, State.str(up, "url"))));
                }
                return b;
            }
        });
        s.on("Mb", "me", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject b = u.p.deepCopy();
                b.addProperty("mid", u.mid);
                b.addProperty("qr", "" + u.mid);
                b.addProperty("wdinfo", "满" + u.str("wdlim") + "元可提现");
                b.addProperty("gnum", u.follows.size());
                b.addProperty("fnum", st.fans(u.mid));
                b.addProperty("mesunum", unread(u, "mes") + unread(u, "voteMes"));
                b.add("imglist", ApiServer.GSON.toJsonTree(u.list("img")));
                return b;
            }
        });
        s.on("Mb", "meChatInfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return obj("mid", c.me().mid, "icon", c.me().str("icon"), "nick", c.me().str("nick"));
            }
        });
        s.on("Mb", "userChatInfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me();
                JsonArray a = new JsonArray();
                for (String id : c.s("uids").split(",")) {
                    State.User u = id.trim().isEmpty() ? null : st.user(Integer.parseInt(id.trim()));
                    if (u != null) {
                        a.add(obj("mid", u.mid, "icon", u.str("icon"), "nick", u.str("nick"), "dis", distance(me, u), "time", u.last));
                    }
                }
                if (a.size() == 0) throw new ApiServer.Fail(404, "用户不存在");
                return a;
            }
        });
        s.page("Mb", "htMe", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                return html("我", "<p>" + esc(u.str("nick")) + " (ID:" + u.mid + ")</p><p>余额: " + esc(u.str("pt_m"))
                        + "元 累计收入: " + esc(u.str("pt_m_all")) + "元</p><p>关注 " + u.follows.size() + " 粉丝 " + st.fans(u.mid) + "</p>" + ProfileApi.links(u));
            }
        });
        s.page("Task", "htFreeList", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                StringBuilder b = new StringBuilder("<ul>");
                for (JsonObject t : st.list("tasks")) {
                    b.append("<li>").append(esc(State.str(t, "tit"))).append(" 奖励").append(esc(State.str(t, "m")))
                            .append("元 剩余").append(esc(State.str(t, "n"))).append("份</li>");
                }
                return html("首页", b.append("</ul>").toString());
            }
        });
        s.page("Pt", "htDoLot", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                return html("抽奖", "<p>剩余抽奖次数: " + esc(c.me().str("pt_lot")) + "</p>");
            }
        });
        s.page("Fd", "htDiscover", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me();
                StringBuilder b = new StringBuilder("<ul>");
                for (State.User u : st.users.values()) {
                    if (u == me) continue;
                    String chat = obj("mid", u.mid, "nickname", u.str("nick"), "icon", u.str("icon")).toString();
                    b.append("<li><a href=\"#\" data-u=\"").append(esc(chat)).append("\" onclick=\"JS.chat(this.dataset.u)\">")
                            .append(esc(u.str("nick"))).append("</a> ").append(esc(u.str("sign"))).append(" ")
                            .append(esc(distance(me, u))).append("</li>");
                }
                return html("发现", b.append("</ul>").toString());
            }
        });
    }

    static String abs(ApiServer s, String url) {
        return url.startsWith("/") ? s.url() + url : url;
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) return d > 0;
        }
        return false;
    }

    static int part(String[] v, int i) {
        String d = i < v.length ? v[i].replaceAll("\\D", "") : "";
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    static int unread(State.User u, String list) {
        int n = 0;
        for (JsonObject m : u.list(list)) if (State.str(m, "unread").equals("1")) n++;
        return n;
    }

    static String distance(State.User a, State.User b) {
        if (!a.p.has("lat") || !b.p.has("lat")) return "未知";
        double r = Math.PI / 180, la1 = a.num("lat") * r, la2 = b.num("lat") * r, dl = (b.num("lon") - a.num("lon")) * r;
        double km = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl)));
        return km < 1 ? Math.round(km * 1000) + "m" : String.format("%.1fkm", km);
    }
}
