// Stand-in for the app's API server: system and vote messages with read state, follows, user search, blacklists, user pages.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.ApiServer.esc;
import static stubs.server.ApiServer.html;
import static stubs.server.ApiServer.obj;

public class MessageApi {
    public static final String MES = "mes", VOTE = "voteMes";

    public static void register(final ApiServer s) {
        final State st = s.state;
        final JsonObject seed = seed();
        s.on("Msg", "userMsgInfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = inbox(st, seed, c.me());
                JsonObject b = new JsonObject();
                for (String l : new String[]{MES, VOTE}) {
                    List<JsonObject> list = sorted(u, l);
                    if (list.isEmpty()) continue;
                    JsonObject top = list.get(0);
                    b.add(l.equals(MES) ? "mes" : "vote", obj("time", top.get("time"),
                            "tit", State.str(top, l.equals(MES) ? "t" : "tit"), "unum", StartApi.unread(u, l)));
                }
                return b;
            }
        });
        for (final String l : new String[]{MES, VOTE}) {
            s.on("Msg", l, new ApiServer.Handler() {
                @Override
                public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                    JsonArray a = new JsonArray();
                    for (JsonObject m : c.page(sorted(inbox(st, seed, c.me()), l))) {
                        a.add(m.deepCopy());
                        m.addProperty("unread", "0");
                    }
                    return a;
                }
            });
        }
        s.on("Fd", "flist", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me();
                List<State.User> fans = new ArrayList<State.User>();
                for (State.User u : st.users.values()) if (u.follows.contains(me.mid)) fans.add(u);
                return rows(st, c, me, fans);
            }
        });
        s.on("Fd", "glist", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me();
                List<State.User> follows = new ArrayList<State.User>();
                for (int mid : me.follows) if (st.user(mid) != null) follows.add(0, st.user(mid));
                return rows(st, c, me, follows);
            }
        });
        s.on("Fd", "follow", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me(), u = st.user(c.i("tmid"));
                if (u == null) throw new ApiServer.Fail(101, "用户不存在");
                if (c.i("tp") == 2) {
                    me.follows.remove(u.mid);
                } else if (c.i("tp") != 1) {
                    throw new ApiServer.Fail(101, "参数错误");
                } else if (u == me) {
                    throw new ApiServer.Fail(101, "不能关注自己");
                } else if (me.follows.add(u.mid)) {
                    send(st, u, MES, obj("t", me.str("nick") + " 关注了你", "con", me.str("nick") + "(ID:" + me.mid + ") 关注了你",
                            "j", 16, "class", "com.ixsaza.shike.activities.FansActivity"));
                }
                return null;
            }
        });
        s.on("Fd", "searchUser", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me();
                String w = c.s("word").trim().toLowerCase();
                List<State.User> found = new ArrayList<State.User>();
                for (State.User u : st.users.values()) {
                    if (!w.isEmpty() && u != me && (w.equals("" + u.mid) || u.str("nick").toLowerCase().contains(w))) found.add(u);
                }
                return rows(st, c, me, found);
            }
        });
        s.on("Chat", "getBlackList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonArray a = new JsonArray();
                List<Integer> mids = new ArrayList<Integer>(black(c.me()));
                Collections.reverse(mids);
                for (int mid : c.page(mids)) {
                    State.User u = st.user(mid);
                    a.add(obj("mid", mid, "nick", u.str("nick"), "uimg", u.str("icon")));
                }
                return a;
            }
        });
        s.on("Chat", "opBlack", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me(), u = st.user(c.i("bmid"));
                if (u == null || u == me) throw new ApiServer.Fail(101, "用户不存在");
                if (c.i("tp") == 1) black(me).add(u.mid);
                else if (c.i("tp") != 2 || !black(me).remove(u.mid)) throw new ApiServer.Fail(101, "不在黑名单中");
                if (s.chat != null) s.chat.push(u.mid, "privateMsg", ApiServer.GSON.fromJson(ApiServer.obj("type", "black", "ext_sta", c.i("tp") == 1 ? "1" : "0", "ext_fmid", "" + me.mid), java.util.Map.class));
                return null;
            }
        });
        s.on("Chat", "getBlackMeList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                Set<Integer> mids = new LinkedHashSet<Integer>(black(c.me()));
                for (State.User u : st.users.values()) if (black(u).contains(c.me().mid)) mids.add(u.mid);
                return ApiServer.GSON.toJsonTree(mids);
            }
        });
        s.page("Msg", "htVote", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                return vote(s, st, c);
            }
        });
        s.page("Task", "htMyTask", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                State.User me = c.me(), u = st.user(Integer.parseInt(c.query.containsKey("fmid") ? c.query.get("fmid") : "" + me.mid));
                if (u == null) throw new ApiServer.Fail(101, "用户不存在");
                String chat = obj("mid", u.mid, "nickname", u.str("nick"), "icon", u.str("icon")).toString();
                boolean add = u != me && "1".equals(c.query.get("black")) && black(me).add(u.mid);
                return html(u.str("nick"), "<p>ID:" + u.mid + " " + esc(u.str("area")) + "</p><p>" + esc(u.str("sign")) + "</p><p>关注 "
                        + u.follows.size() + " 粉丝 " + st.fans(u.mid) + (me.follows.contains(u.mid) ? " 已关注" : "") + "</p>"
                        + (u == me ? "" : "<a href=\"#\" data-u=\"" + esc(chat) + "\" onclick=\"JS.chat(this.dataset.u)\">私聊</a> "
                        + (black(me).contains(u.mid) ? "已拉黑" : "<a href=\"" + esc(s.pageUrl(me, "c=Task&a=htMyTask&fmid=" + u.mid + "&black=1")) + "\">拉黑</a>"))
                        + (add ? "<script>JS.blackUser(JSON.stringify({tmid:" + u.mid + ",type:'add'}))</script>" : ""));
            }
        });
    }

    static String vote(ApiServer s, State st, ApiServer.Call c) throws ApiServer.Fail {
        State.User me = c.me();
        JsonObject v = null;
        for (JsonObject m : me.list(VOTE)) if (State.str(m, "id").equals(c.query.get("id"))) v = m;
        if (v == null) throw new ApiServer.Fail(101, "投票不存在");
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> votes = (Map<Integer, Integer>) st.extra.get("vote" + State.str(v, "id"));
        if (votes == null) st.extra.put("vote" + State.str(v, "id"), votes = new HashMap<Integer, Integer>());
        JsonArray opts = v.has("opts") ? v.getAsJsonArray("opts") : new JsonArray();
        String opt = c.query.get("opt");
        if (opt != null && !votes.containsKey(me.mid) && Integer.parseInt(opt) < opts.size()) votes.put(me.mid, Integer.parseInt(opt));
        StringBuilder b = new StringBuilder("<p>" + esc(State.str(v, "con")) + "</p><ul>");
        for (int i = 0; i < opts.size(); i++) {
            int n = Collections.frequency(votes.values(), i);
            String label = esc(opts.get(i).getAsString()) + " (" + n + "票)" + (Integer.valueOf(i).equals(votes.get(me.mid)) ? " 已投" : "");
            b.append("<li>").append(votes.containsKey(me.mid) ? label : "<a href=\"" + esc(s.pageUrl(me, "c=Msg&a=htVote&id="
                    + State.str(v, "id") + "&opt=" + i)) + "\">" + label + "</a>").append("</li>");
        }
        return html(State.str(v, "tit"), b.append("</ul>").toString());
    }

    public static Set<Integer> black(State.User u) {
        @SuppressWarnings("unchecked")
        Set<Integer> b = (Set<Integer>) u.extra.get("black");
        if (b == null) u.extra.put("black", b = new LinkedHashSet<Integer>());
        return b;
    }

    public static JsonObject send(State st, State.User u, String list, JsonObject m) {
        if (!m.has("time")) m.addProperty("time", st.now());
        if (!m.has("id")) m.addProperty("id", "" + st.id());
        m.addProperty("unread", "1");
        u.list(list).add(m);
        return m;
    }

    static List<JsonObject> sorted(State.User u, String l) {
        List<JsonObject> all = new ArrayList<JsonObject>(u.list(l));
        Collections.sort(all, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
            }
        });
        return all;
    }

    static State.User inbox(State st, JsonObject seed, State.User u) {
        if (u.extra.put("inbox", true) == null) {
            for (String l : new String[]{MES, VOTE}) {
                for (JsonElement e : seed.has(l) ? seed.getAsJsonArray(l) : new JsonArray()) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    m.addProperty("time", st.now() + m.get("time").getAsLong());
                    send(st, u, l, m);
                }
            }
        }
        return u;
    }

    static JsonArray rows(State st, ApiServer.Call c, State.User me, List<State.User> users) {
        JsonArray a = new JsonArray();
        for (State.User u : c.page(users)) {
            long ago = st.now() - u.last;
            a.add(obj("mid", u.mid, "nick", u.str("nick"), "uimg", u.str("icon"), "g", me.follows.contains(u.mid) ? 1 : 0,
                    "age", "" + age(u.str("bd")), "sex", (int) u.num("sex"), "sign", u.str("sign"), "dis", StartApi.distance(me, u),
                    "login", ago < 60 ? "刚刚" : ago < 3600 ? ago / 60 + "分钟前" : ago < 86400 ? ago / 3600 + "小时前" : ago / 86400 + "天前",
                    "fnum", "" + st.fans(u.mid)));
        }
        return a;
    }

    static int age(String bd) {
        if (!bd.matches("\\d{4}-\\d{2}-\\d{2}.*")) return 0;
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR) - Integer.parseInt(bd.substring(0, 4));
        return bd.substring(5, 10).compareTo(String.format("%02d-%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))) > 0 ? y - 1 : y;
    }

    static JsonObject seed() {
        File f = new File(State.DIR + "messages.json");
        try {
            return f.exists() ? new JsonParser().parse(new InputStreamReader(new FileInputStream(f), "UTF-8")).getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
