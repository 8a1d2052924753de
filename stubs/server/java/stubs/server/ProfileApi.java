// Stand-in for the app's API server: profile edits, photos, verification codes, phone and WeChat bindings, QR card.
package stubs.server;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.ApiServer.obj;

public class ProfileApi {
    static final String[] EDITABLE = {"nick", "bd", "sex", "area", "oarea", "intere", "sign", "movie", "music", "emo"};

    public static void register(final ApiServer s) {
        final State st = s.state;
        s.on("Mb", "meUpBinfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                int n = c.s("nick").trim().length();
                if (c.data.has("nick") && (n < 2 || n > 10)) throw new ApiServer.Fail(101, "昵称长度为2-10个字");
                if (c.data.has("sex") && c.i("sex") != 1 && c.i("sex") != 2) throw new ApiServer.Fail(101, "性别错误");
                if (c.data.has("bd")) {
                    try {
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                        f.setLenient(false);
                        if (f.parse(c.s("bd")).getTime() / 1000 > st.now()) throw new ParseException("", 0);
                    } catch (ParseException e) {
                        throw new ApiServer.Fail(101, "生日错误");
                    }
                }
                for (String k : EDITABLE) {
                    if (c.data.has(k) && k.equals("sex")) u.p.addProperty(k, c.i(k));
                    else if (c.data.has(k)) u.p.addProperty(k, c.s(k).trim());
                }
                return null;
            }
        });
        s.on("Attach", "opUserImg", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                List<JsonObject> imgs = u.list("img");
                JsonObject img = null;
                for (JsonObject o : imgs) if (State.str(o, "id").equals(c.s("aid"))) img = o;
                if (c.i("tp") == 1) {
                    ApiServer.Part f = c.files.get("img");
                    if (f == null || f.bytes.length == 0) throw new ApiServer.Fail(101, "请选择图片");
                    if (imgs.size() >= 8) throw new ApiServer.Fail(101, "最多上传8张照片");
                    String ext = f.fileName.contains(".") ? f.fileName.substring(f.fileName.lastIndexOf('.')) : ".jpg";
                    img = obj("id", "" + st.id(), "url", s.fileUrl(st.saveFile(f.bytes, ext)));
                    imgs.add(img);
                    if (c.s("cover").equals("1")) u.p.add("icon", img.get("url"));
                    return img;
                }
                if (img == null) throw new ApiServer.Fail(101, "照片不存在");
                boolean cover = imgs.indexOf(img) == 0;
                imgs.remove(img);
                if (c.i("tp") == 3) imgs.add(0, img);
                else if (c.i("tp") != 2) throw new ApiServer.Fail(101, "参数错误");
                if (cover || c.i("tp") == 3) u.p.addProperty("icon", imgs.isEmpty() ? "" : State.str(imgs.get(0), "url"));
                return null;
            }
        });
        s.on("Msg", "pVoice", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me(), owner = byPhone(st, phone(c));
                int tp = c.i("tp");
                if (tp == 1 && owner != null) throw new ApiServer.Fail(101, owner == u ? "已绑定该手机号" : "该手机号已绑定其他账号");
                if (tp == 2 && owner == null) throw new ApiServer.Fail(101, "该手机号未绑定账号");
                if (tp == 3 && !phone(c).equals(u.str("phone"))) throw new ApiServer.Fail(101, "请使用绑定的手机号");
                if (tp < 1 || tp > 3) throw new ApiServer.Fail(101, "参数错误");
                String fid = st.token();
                codes(st).put(fid, obj("p", phone(c), "code", String.format("%04d", Long.parseLong(st.token(), 16) % 10000),
                        "tp", tp, "mid", u.mid, "t", st.now()));
                return obj("fid", fid);
            }
        });
        s.on("Mb", "pBind", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                useCode(st, c, 1);
                if (byPhone(st, phone(c)) != null) throw new ApiServer.Fail(101, "该手机号已绑定其他账号");
                u.p.addProperty("phone", phone(c));
                return null;
            }
        });
        s.on("Mb", "pLogin", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                useCode(st, c, 2);
                State.User t = byPhone(st, phone(c));
                if (t == null) throw new ApiServer.Fail(101, "该手机号未绑定账号");
                if (t != u) {
                    t.dev = u.dev;
                    u.dev = new JsonObject();
                    t.cusdid = u.cusdid;
                    u.cusdid = "cd" + u.mid + st.token();
                }
                c.user = t;
                return s.call("Mb", "me", c);
            }
        });
        s.on("Mb", "wxBind", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                Set<String> used = (Set<String>) st.extra.get("wxcodes");
                if (used == null) st.extra.put("wxcodes", used = new HashSet<String>());
                if (c.s("code").trim().isEmpty() || !used.add(c.s("code"))) throw new ApiServer.Fail(101, "微信授权码无效");
                int gzh = u.num("gzh") == 1 ? 1 : 0;
                u.p.addProperty("wx", gzh == 1 ? 3 : 1);
                u.p.addProperty("wxnick", u.str("nick"));
                return obj("wxnick", u.str("wxnick"), "gzh", gzh);
            }
        });
        s.on("Mb", "qrCodeInfo", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                return obj("url", s.url() + "/api.php?c=Fd&a=htInvite&fmid=" + u.mid, "bigt", "扫一扫上面的二维码,加我为好友",
                        "inv", "我的邀请码:" + u.mid, "tit", u.str("nick") + "邀请你一起来玩", "con", "做任务领奖励,快来加入吧",
                        "img", u.str("icon").isEmpty() ? s.fileUrl("start.png") : u.str("icon"));
            }
        });
    }

    static String links(State.User u) {
        StringBuilder b = new StringBuilder("<ul>");
        String[][] ls = {{"个人资料", "Profile"}, {"我的二维码", "MyQr"}, {"绑定手机", "BindPhone"}, {"绑定微信", "BindWechat"},
                {"关注", "Relation"}, {"粉丝", "Fans"}, {"我的收入", "Income"}, {"提现信息", "CashInfo"}, {"提现记录", "CashRecord"},
                {"充值", "c=Pt&a=htRecharge&action=3"}, {"积分中心", "PointCenter"}, {"抽奖收入", "LotIncome"},
                {"抽奖次数记录", "RaffleTimesRecord"}, {"我的任务", "MyTask"}, {"我发布的任务", "c=Task&a=htTaskList&type=14"},
                {"我收藏的任务", "c=Task&a=htTaskList&type=12"}, {"系统消息", "Msg"}, {"我的订单", "Order"},
                {"邀请好友", "c=Fd&a=htInvite"}, {"隐私", "Privacy"}, {"设置", "Settings"}, {"关于", "c=Com&a=htAbout"}};
        for (String[] l : ls) {
            JsonObject open = l[1].contains("=") ? obj("url", l[1], "title", l[0]) : obj("class", "com.ixsaza.shike.activities." + l[1] + "Activity");
            b.append("<li><a href=\"#\" onclick=\"JS.open('").append(ApiServer.esc(open.toString())).append("')\">").append(l[0]).append("</a></li>");
        }
        if (u.num("ban") == 1) b.append("<script>JS.open('{\"class\":\"com.ixsaza.shike.activities.WarningActivity\"}')</script>");
        return b.append("</ul>").toString();
    }

    static String phone(ApiServer.Call c) throws ApiServer.Fail {
        String p = c.s("p").trim();
        if (!p.matches("1[3-9]\\d{9}")) throw new ApiServer.Fail(101, "请输入正确的手机号码");
        return p;
    }

    static State.User byPhone(State st, String p) {
        for (State.User u : st.users.values()) if (p.equals(u.str("phone"))) return u;
        return null;
    }

    public static Map<String, JsonObject> codes(State st) {
        Map<String, JsonObject> m = (Map<String, JsonObject>) st.extra.get("codes");
        if (m == null) st.extra.put("codes", m = new HashMap<String, JsonObject>());
        return m;
    }

    static void useCode(State st, ApiServer.Call c, int tp) throws ApiServer.Fail {
        JsonObject k = codes(st).get(c.s("fid"));
        if (k == null || k.get("tp").getAsInt() != tp || k.get("mid").getAsInt() != c.me().mid || !State.str(k, "p").equals(phone(c))) {
            throw new ApiServer.Fail(101, "请先获取验证码");
        }
        if (st.now() - k.get("t").getAsLong() > 600) throw new ApiServer.Fail(101, "验证码已过期");
        if (!State.str(k, "code").equals(c.s("c").trim())) throw new ApiServer.Fail(101, "验证码错误");
        codes(st).remove(c.s("fid"));
    }
}
