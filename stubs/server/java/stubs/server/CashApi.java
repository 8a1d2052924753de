// Stand-in for the app's API server: balance, Alipay account, cash password, withdrawals; income, invite, lottery, points and published-task records.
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
import java.util.List;
import java.util.Map;

import static stubs.server.ApiServer.obj;

public class CashApi {
    public static final String AC = "zfbac", PN = "zfbpn", PWD = "cashPwd";

    public static void register(final ApiServer s) {
        final State st = s.state;
        seed(st);
        s.on("Mb", "wdInfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                return obj("wx", (int) u.num("wx"), "wxnick", u.str("wxnick"), "zfbac", get(u, AC), "zfbpn", get(u, PN),
                        "pwd", get(u, PWD).isEmpty() ? 0 : 1);
            }
        });
        s.on("Mb", "wdZfb", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                if (c.s("ac").trim().isEmpty()) throw new ApiServer.Fail(101, "请输入支付宝账号");
                if (c.s("pn").trim().isEmpty()) throw new ApiServer.Fail(101, "请输入收款人姓名");
                u.extra.put(AC, c.s("ac").trim());
                u.extra.put(PN, c.s("pn").trim());
                return null;
            }
        });
        s.on("Mb", "wdPwdAdd", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                if (u.str("phone").isEmpty()) throw new ApiServer.Fail(101, "绑定手机号才可以添加提现密码");
                if (!get(u, PWD).isEmpty()) throw new ApiServer.Fail(101, "已设置提现密码");
                u.extra.put(PWD, six(c.s("new")));
                return null;
            }
        });
        s.on("Mb", "wdPwdUp", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = checkOld(c);
                u.extra.put(PWD, six(c.s("new")));
                return null;
            }
        });
        s.on("Mb", "wdPwdDel", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                checkOld(c).extra.remove(PWD);
                return null;
            }
        });
        s.on("Mb", "wdPwdPcode", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject k = ProfileApi.codes(st).get(c.s("fid"));
                if (k == null || k.get("tp").getAsInt() != 3 || k.get("mid").getAsInt() != u.mid || !State.str(k, "code").equals(c.s("code"))) {
                    throw new ApiServer.Fail(101, "验证码错误");
                }
                ProfileApi.codes(st).remove(c.s("fid"));
                u.extra.remove(PWD);
                return null;
            }
        });
        s.on("Mb", "wdShow", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonArray list = new JsonArray();
                for (int tp = 1; tp <= 2; tp++) {
                    JsonObject p = payee(u, tp);
                    if (p != null) list.add(p);
                }
                return obj("p", u.str("phone"), "list", list, "pwd", get(u, PWD).isEmpty() ? 0 : 1, "pt_m", money(u.num("pt_m")));
            }
        });
        s.on("Mb", "wdSubmit", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject p = payee(u, c.i("tp"));
                if (u.str("phone").isEmpty()) throw new ApiServer.Fail(101, "绑定手机号才可以进行提现");
                if (p == null) throw new ApiServer.Fail(101, "至少绑定一个提现帐号才能提现");
                if (!get(u, PWD).isEmpty() && c.s("p").isEmpty()) throw new ApiServer.Fail(101, "请输入提现密码");
                if (!get(u, PWD).isEmpty() && !get(u, PWD).equals(c.s("p"))) throw new ApiServer.Fail(101, "提现密码错误");
                double m = Math.round(c.d("m") * 100) / 100.0;
                if (m < u.num("wdlim")) throw new ApiServer.Fail(101, "提现金额不能少于" + money(u.num("wdlim")) + "元");
                if (m > u.num("pt_m")) throw new ApiServer.Fail(101, "余额不足");
                u.add("pt_m", -m);
                u.list("wd").add(0, obj("id", st.id(), "time", st.now(), "type", c.i("tp"), "m", money(m), "sta", 1,
                        "ai", p.get("ai").getAsString()));
                return obj("tip", "提现申请已提交," + p.get("tip").getAsString());
            }
        });
        s.on("Mb", "wdLog", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return c.page(c.me().list("wd"));
            }
        });
        s.on("Pt", "mAll", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(st.now() * 1000);
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                long today = day.getTimeInMillis() / 1000;
                double last = 0, con = 0;
                JsonObject b = obj("pt_m", money(u.num("pt_m")), "pt_m_all", money(u.num("pt_m_all")));
                for (String k : new String[]{"task", "invite", "lot", "other", "shop"}) b.addProperty(k, money(0));
                for (JsonObject i : u.list("income")) {
                    double m = i.get("m").getAsDouble();
                    String k = i.get("k").getAsString();
                    b.addProperty(k, money(Double.parseDouble(b.get(k).getAsString()) + m));
                    if (i.get("t").getAsLong() >= today - 86400 && i.get("t").getAsLong() < today) last += m;
                }
                for (JsonObject w : u.list("wd")) if (w.get("sta").getAsInt() != 3) con += w.get("m").getAsDouble();
                b.addProperty("last", money(last));
                b.addProperty("pt_m_con", money(con));
                return b;
            }
        });
        s.on("Pt", "mLot", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return c.page(income(c.me(), "lot"));
            }
        });
        s.on("Pt", "mOther", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return c.page(income(c.me(), "other"));
            }
        });
        s.on("Pt", "mOtherDt", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject i = find(income(c.me(), "other"), c.s("id"));
                return obj("tit", i.get("txt"), "time", i.get("t"), "con", i.get("con"));
            }
        });
        s.on("Pt", "mInvite", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject i : c.me().list("invite")) {
                    if (i.get("done").getAsInt() == (c.i("tp") == 1 ? 1 : 0)) {
                        l.add(obj("t", i.get("t"), "nick", i.get("nick"), "m", i.get("m"), "id", i.get("id")));
                    }
                }
                return obj("list", c.page(l));
            }
        });
        s.on("Pt", "mInviteDt", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return find(c.me().list("invite"), c.s("id")).get("steps");
            }
        });
        s.on("Pt", "lot", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return obj("n", c.me().str("pt_lot"), "list", c.page(c.me().list("lot")));
            }
        });
        s.on("Pt", "lotOk", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return obj("list", c.page(c.me().list("lotOk")));
            }
        });
        s.on("Pt", "score", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return obj("num", c.me().str("pt_score"), "tit", "我的积分", "list", c.page(c.me().list("score")));
            }
        });
        s.on("Task", "meFreePub", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject t : st.list("tasks")) {
                    if (State.str(t, "mid").equals("" + u.mid)) {
                        l.add(0, obj("tit", t.get("tit"), "n", "剩余" + State.str(t, "n") + "份", "sta", t.has("sta") ? t.get("sta") : 0,
                                "icon", State.str(t, "icon"), "url", s.pageUrl(u, "c=Task&a=htFreeCom&wid=" + State.str(t, "id"))));
                    }
                }
                return c.page(l);
            }
        });
    }

    static String get(State.User u, String k) {
        Object v = u.extra.get(k);
        return v == null ? "" : v.toString();
    }

    static String money(double m) {
        return String.format("%.2f", m);
    }

    static String six(String pwd) throws ApiServer.Fail {
        if (!pwd.matches("\\d{6}")) throw new ApiServer.Fail(101, "请输入6位数的数字密码");
        return pwd;
    }

    static State.User checkOld(ApiServer.Call c) throws ApiServer.Fail {
        State.User u = c.me();
        if (get(u, PWD).isEmpty()) throw new ApiServer.Fail(101, "未设置提现密码");
        if (!get(u, PWD).equals(c.s("old"))) throw new ApiServer.Fail(101, "原提现密码错误");
        return u;
    }

    static JsonObject payee(State.User u, int tp) {
        if (tp == 1 && !get(u, AC).isEmpty()) return obj("tp", 1, "ai", get(u, AC), "tip", "预计1-3个工作日到账");
        if (tp == 2 && u.num("wx") == 3) return obj("tp", 2, "ai", u.str("wxnick"), "tip", "以微信红包发放,24小时内到账");
        return null;
    }

    static List<JsonObject> income(State.User u, String k) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonObject i : u.list("income")) if (i.get("k").getAsString().equals(k)) l.add(i);
        return l;
    }

    static JsonObject find(List<JsonObject> l, String id) throws ApiServer.Fail {
        for (JsonObject o : l) if (State.str(o, "id").equals(id)) return o;
        throw new ApiServer.Fail(404, "记录不存在");
    }

    static void seed(State st) {
        File f = new File(State.DIR + "cash.json");
        if (!f.exists()) return;
        try {
            JsonObject o = new JsonParser().parse(new InputStreamReader(new FileInputStream(f), "UTF-8")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                State.User u = st.user(Integer.parseInt(e.getKey()));
                for (Map.Entry<String, JsonElement> l : e.getValue().getAsJsonObject().entrySet()) {
                    if (l.getValue().isJsonPrimitive()) {
                        u.extra.put(l.getKey(), l.getValue().getAsString());
                        continue;
                    }
                    for (JsonElement r : l.getValue().getAsJsonArray()) u.list(l.getKey()).add(ago(st, r.getAsJsonObject()));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JsonObject ago(State st, JsonObject x) {
        for (String t : new String[]{"t", "time", "date"}) if (x.has(t)) x.addProperty(t, st.now() + x.get(t).getAsLong());
        if (x.has("steps")) for (JsonElement e : x.getAsJsonArray("steps")) ago(st, e.getAsJsonObject());
        return x;
    }
}
