// Stand-in for the app's API server, web part: pages that call the app's JS bridge, the offline page package, free tasks with uploads and comments, invitations, recharge charges.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubs.server.ApiServer.esc;
import static stubs.server.ApiServer.html;
import static stubs.server.ApiServer.obj;

public class WebApi {
    public static void register(final ApiServer s) {
        final State st = s.state;
        final JsonObject web;
        try {
            web = new JsonParser().parse(new InputStreamReader(new FileInputStream(State.DIR + "web.json"), "UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (JsonElement e : web.getAsJsonArray("comments")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("time", st.now() + m.get("time").getAsLong());
            st.list("freeCom").add(m);
        }
        final ApiServer.PageHandler recharge = new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                StringBuilder b = new StringBuilder("<p>选择充值金额</p><p>");
                for (JsonElement m : web.getAsJsonArray("recharge")) {
                    b.append("<a href=\"#\" onclick=\"pay(").append(m.getAsInt()).append(");return false\">").append(m.getAsInt()).append("元</a> ");
                }
                return html("充值", b + "</p><p id=\"r\"></p><script>var API='" + s.url() + "/api.php';"
                        + "function pay(m){JS.getFFapi(JSON.stringify({c:'Pt',a:'recharge',m:m,channel:'wx',callback:'onSigned'}));}"
                        + "function onSigned(s){var o=JSON.parse(s),x=new XMLHttpRequest(),f=new FormData();f.append('ffapi',JSON.stringify(o.ffapi));"
                        + "delete o.ffapi;f.append('data',JSON.stringify(o));x.open('POST',API+'?c=Pt&a=recharge');x.onload=function(){"
                        + "var r=JSON.parse(x.responseText);if(r.code==1)JS.payment(JSON.stringify({json:JSON.stringify(r.body),callback:'onPay'}));"
                        + "else if(r.code==2)JS.userInvalid(x.responseText);else JS.showDialog(r.msg);};x.send(f);}"
                        + "function onPay(s){var o=JSON.parse(s);document.getElementById('r').innerHTML=o.success?'充值成功':o.error;JS.refresh('htMe');}</script>");
            }
        };
        s.page("Pt", "htRecharge", recharge);
        s.on("Act", "checkUpdate", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                int ver = web.get("ver").getAsInt();
                if (c.i("verid") >= ver) throw new ApiServer.Fail(101, "已是最新版本");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try {
                    ZipOutputStream z = new ZipOutputStream(b);
                    for (Map.Entry<String, JsonElement> e : web.getAsJsonObject("package").entrySet()) {
                        if (!State.str(e.getValue().getAsJsonObject(), "a").equals("htRecharge")) continue;
                        z.putNextEntry(new ZipEntry(e.getKey()));
                        z.write(recharge.render(c).getBytes("UTF-8"));
                    }
                    z.close();
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
                return obj("url", s.fileUrl(st.saveFile(b.toByteArray(), "zip")), "ver", ver, "cfg", web.get("package"));
            }
        });
        s.on("Pt", "recharge", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                if (c.d("m") <= 0) throw new ApiServer.Fail(101, "请选择充值金额");
                int id = st.id();
                u.list("recharge").add(obj("id", id, "m", c.d("m"), "channel", c.s("channel"), "sta", 0, "t", st.now()));
                return obj("id", "ch_" + id, "object", "charge", "order_no", "R" + id, "amount", Math.round(c.d("m") * 100),
                        "channel", c.s("channel"), "paid", false, "subject", "余额充值");
            }
        });
        s.on("Task", "freePub", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                if (c.s("tit").trim().isEmpty()) throw new ApiServer.Fail(101, "请填写任务标题");
                int id = 0;
                for (JsonObject t : st.list("tasks")) id = Math.max(id, t.get("id").getAsInt());
                JsonArray files = new JsonArray();
                for (Map.Entry<String, ApiServer.Part> f : c.files.entrySet()) {
                    String n = f.getKey();
                    files.add(obj("name", n, "url", s.fileUrl(st.saveFile(f.getValue().bytes, n.substring(n.lastIndexOf('.') + 1)))));
                }
                st.list("tasks").add(obj("id", id + 1, "mid", u.mid, "tit", c.s("tit").trim(), "con", c.s("con"), "type", c.i("type"),
                        "m", c.d("m"), "n", c.i("n"), "sta", 0, "icon", "", "files", files, "time", st.now()));
                return obj("wid", id + 1);
            }
        });
        s.on("Task", "freeCom", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject t = task(st, c.s("wid"));
                if (c.s("con").trim().isEmpty()) throw new ApiServer.Fail(101, "评论内容不能为空");
                JsonObject m = obj("id", st.id(), "wid", t.get("id"), "mid", u.mid, "con", c.s("con").trim(), "time", st.now());
                st.list("freeCom").add(m);
                return m;
            }
        });
        page(s, "Fd", "htInvite", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                State.User u = c.user;
                String note = c.query.containsKey("setinv") ? "<p>" + inviter(st, u, c.query.get("setinv")) + "</p>" : "";
                JsonObject share = obj("title", "一起来赚零花钱", "content", u.str("nick") + "邀请你加入,填写邀请码" + u.mid + "领取奖励",
                        "imgUrl", s.fileUrl("start.png"), "url", s.url() + "/api.php?c=Fd&a=htInvite&inv=" + u.mid, "callback", "onShare",
                        "ext", obj("inv", u.mid));
                return html("邀请好友", note + "<p>我的邀请码 " + u.mid + " " + link("复制", "copy", "" + u.mid) + "</p><p>已邀请 "
                        + u.list("invite").size() + " 人</p><p>" + (u.p.has("inviter") ? "邀请人 " + st.user(u.p.get("inviter").getAsInt()).str("nick")
                        : "<a href=\"#\" onclick=\"JS.scanQrcode();return false\">扫码填写邀请人</a>") + "</p><p>" + link("分享给好友", "share", share)
                        + " <a href=\"#\" onclick=\"JS.showDialog('好友接受邀请并完成首个任务,你获得2元奖励',3);return false\">邀请规则</a></p><p id=\"r\"></p>"
                        + "<script>JS.setNavigationMode(JSON.stringify(" + new Gson().toJson(share) + "));"
                        + "function onShare(r){document.getElementById('r').innerHTML=JSON.parse(r).sta==1?'分享成功':'分享失败';}"
                        + "function onScanQrcode(t){var m=/(\\d{5,})/.exec(t);if(m)location.href=location.href.replace(/&setinv=\\d*/,'')+'&setinv='+m[1];}</script>");
            }
        });
        page(s, "Task", "htPubFree", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                String icon = c.me().str("icon").isEmpty() ? s.fileUrl("start.png") : c.me().str("icon");
                return html("发布任务", "<p>标题 <input id=\"tit\"></p><p id=\"con\" onclick=\"JS.sendFreeTask()\">点击填写任务描述</p>"
                        + "<p>奖励 <input id=\"m\" value=\"1\" size=\"3\">元 × <input id=\"n\" value=\"10\" size=\"3\">份</p><p>"
                        + "<a href=\"#\" onclick=\"pick(0);return false\">选图片</a> <a href=\"#\" onclick=\"pick(1);return false\">录音</a> "
                        + "<a href=\"#\" onclick=\"pick(2);return false\">拍视频</a> <span id=\"fs\"></span></p>"
                        + "<p><a href=\"#\" onclick=\"pub();return false\">发布</a></p><script>var F=[],T=0;"
                        + "function v(i){return document.getElementById(i).value;}"
                        + "function onEndSendFreeTask(t){document.getElementById('con').innerHTML=t;}"
                        + "function pick(t){T=t;JS.selectFile(JSON.stringify({type:t,callBack:'onFiles',fileLimit:3,maxDuration:60}));}"
                        + "function onFiles(r){var o=JSON.parse(r);F=o.file;document.getElementById('fs').innerHTML=o.fileCount+'个文件';}"
                        + "function pub(){JS.showDialog('正在发布',-1);JS.uploadFile(JSON.stringify({c:'Task',a:'freePub',type:''+T,callBack:'onUp',"
                        + "sectionMaxSize:1048576,sectionSingleSize:524288,data:{tit:v('tit'),con:document.getElementById('con').innerHTML,m:v('m'),n:v('n'),type:T,uploadtitle:v('tit'),uploadicon:" + new Gson().toJson(icon) + "},file:F}));}"
                        + "function onUp(r){JS.dismissDialog();var o=JSON.parse(r);if(o.code==1){JS.refresh('htTaskList');"
                        + "JS.open(JSON.stringify({url:'c=Task&a=htFreeCom&wid='+o.body.wid,title:'任务详情'}));JS.closeWindow();}"
                        + "else if(o.code==302){JS.showDialog('文件较大,已转入后台上传',2);JS.closeWindow();}else JS.showDialog(o.msg);}</script>");
            }
        });
        page(s, "Task", "htFreeCom", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject t = task(st, c.query.get("wid"));
                StringBuilder b = new StringBuilder("<p>" + esc(State.str(t, "con")).replace("&lt;br/&gt;", "<br/>") + "</p><p>奖励"
                        + State.str(t, "m") + "元 剩余" + State.str(t, "n") + "份</p><p>");
                JsonArray imgs = new JsonArray();
                for (JsonElement e : t.has("files") ? t.getAsJsonArray("files") : new JsonArray()) {
                    String url = State.str(e.getAsJsonObject(), "url");
                    if (State.str(t, "type").equals("0") || url.endsWith(".jpg")) {
                        b.append("<img src=\"").append(esc(url)).append("\" width=\"80\" onclick=\"JS.showImg(JSON.stringify({imgs:I,'default':")
                                .append(imgs.size()).append("}))\"> ");
                        imgs.add(obj("url", url));
                    } else if (State.str(t, "type").equals("1")) {
                        b.append(link("播放录音", "startPlay", obj("type", "audio", "playurl", url))).append(" ");
                    } else {
                        b.append(link("播放视频", "playVideo", url)).append(" ");
                    }
                }
                State.User o = t.has("mid") ? st.user(t.get("mid").getAsInt()) : null;
                if (o != null) {
                    b.append("</p><p>发布者 ").append(link(o.str("nick"), "chat", obj("mid", o.mid, "nickname", o.str("nick"), "icon", o.str("icon"))))
                            .append(" <a href=\"com.example.app://web/api.php?c=Task&amp;a=htMyTask&amp;fmid=").append(o.mid).append("\">主页</a>");
                }
                b.append("</p><ul>");
                for (JsonObject m : st.list("freeCom")) {
                    State.User w = st.user(m.get("mid").getAsInt());
                    if (State.str(m, "wid").equals(State.str(t, "id")) && w != null) {
                        b.append("<li>").append(esc(w.str("nick"))).append(": ").append(esc(State.str(m, "con")).replace("&lt;br/&gt;", "<br/>")).append("</li>");
                    }
                }
                JsonObject com = obj("url", "", "c", "Task", "a", "freeCom", "wid", t.get("id"), "hint", "说点什么吧");
                return html(State.str(t, "tit"), b + "</ul><p>" + link("写评论", "sendComment", com) + "</p><script>var I=" + new Gson().toJson(imgs)
                        + (o == null ? ";" : ";JS.showMore();") + "function onPush(s){location.reload();}function onEndSendComment(c,m){if(c!='1')return;"
                        + (o == null ? "" : "JS.emit(JSON.stringify({toid:" + o.mid + ",ext_webid:'wid=" + t.get("id") + "',ext_cb:'onPush'}));") + "location.reload();}"
                        + "function onShowMore(){JS.showModal(JSON.stringify({type:1,title:'更多',actions:[{type:0,title:'取消'},"
                        + "{type:1,title:'拉黑发布者',action:{callback:'doBlack'}}]}));}"
                        + "function doBlack(){JS.blackUser(JSON.stringify({tmid:" + (o == null ? 0 : o.mid) + ",type:'add'}));"
                        + "JS.showModal(JSON.stringify({type:3,message:'已拉黑'}));}</script>");
            }
        });
        page(s, "Task", "htTaskList", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                StringBuilder b = new StringBuilder("<ul>");
                if ("14".equals(c.query.get("type"))) {
                    for (JsonObject t : st.list("tasks")) {
                        if (State.str(t, "mid").equals("" + c.user.mid)) {
                            b.append("<li>").append(link(State.str(t, "tit"), "open", obj("url", "c=Task&a=htFreeCom&wid=" + t.get("id"), "title", "任务详情")))
                                    .append(" 剩余").append(State.str(t, "n")).append("份</li>");
                        }
                    }
                    return html("我发布的任务", b + "</ul>");
                }
                StringBuilder js = new StringBuilder();
                for (JsonObject e : st.list("apps")) {
                    if (State.str(e, "sta").equals("0")) continue;
                    JsonObject a = e.deepCopy();
                    a.addProperty("icon", StartApi.abs(s, State.str(a, "icon")));
                    a.addProperty("durl", StartApi.abs(s, State.str(a, "durl")));
                    b.append("<li>").append(esc(State.str(a, "t"))).append(" 试玩").append(State.str(a, "ptime")).append("秒 奖励")
                            .append(State.str(a, "m")).append("元 ").append(link("下载试玩", "monitorTask", a)).append(" ")
                            .append(link("打开", "play", obj("pkg", a.get("pkg"), "fid", a.get("fid")))).append(" ")
                            .append(link("剩余时间", "limitTime", State.str(a, "fid"))).append("</li>");
                    js.append("JS.getTaskTime(JSON.stringify(").append(new Gson().toJson(obj("pkg", a.get("pkg"), "ptime", a.get("ptime")))).append("));");
                }
                return html("试玩任务", b + "</ul><p id=\"tt\"></p><script>function onTaskTimeUpdate(t){document.getElementById('tt').innerHTML='需试玩'+t+'秒';}"
                        + "function onEndLimitTime(t){document.getElementById('tt').innerHTML='还需试玩'+t+'秒';}" + js + "</script>");
            }
        });
        page(s, "Pt", "htMTask", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
                String today = f.format(new Date(st.now() * 1000)), day = c.query.containsKey("day") ? c.query.get("day") : today;
                StringBuilder b = new StringBuilder("<ul>");
                for (JsonObject i : c.user.list("income")) {
                    if (State.str(i, "k").equals("task") && f.format(new Date(i.get("t").getAsLong() * 1000)).equals(day)) {
                        b.append("<li>").append(esc(State.str(i, "txt"))).append(" +").append(State.str(i, "m")).append("元</li>");
                    }
                }
                return html("任务收入", b + "</ul><script>JS.showLotteryTitle(JSON.stringify({nowDay:'" + today + "',startDay:6,endDay:0}));"
                        + "function onEndSelectNav(d){location.href=location.href.replace(/&day=\\d*/,'')+'&day='+d;}</script>");
            }
        });
        s.page("Com", "htAbout", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                return html("关于我们", "<p>轻玩客 " + esc(c.query.containsKey("ver") ? c.query.get("ver") : "") + "</p><p>做任务、抽奖、邀请好友赚零花钱</p>"
                        + "<p><a href=\"mailto:kefu@example.com\">联系客服</a></p>");
            }
        });
        page(s, "Shop", "shopIvite", new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call c) {
                StringBuilder b = new StringBuilder("<p>邀请码 <input id=\"code\" size=\"8\"></p><ul>");
                for (JsonObject p : st.list("products")) {
                    b.append("<li>").append(esc(State.str(p, "title"))).append(" ¥").append(esc(State.str(p, "price")))
                            .append(" <a href=\"#\" onclick=\"buy('").append(esc(State.str(p, "pid"))).append("');return false\">购买</a></li>");
                }
                return html("邀请购物", b + "</ul><script>var P;function buy(p){P=p;var c=document.getElementById('code').value;"
                        + "if(c)JS.showProduct(JSON.stringify({pid:p,code:c}));else JS.showDialog('填写好友的邀请码购买,好友可获得奖励',5);}"
                        + "function onBuyClick(){JS.showProduct(JSON.stringify({pid:P}));}</script>");
            }
        });
    }

    static void page(ApiServer s, String c, String a, final ApiServer.PageHandler h) {
        s.page(c, a, new ApiServer.PageHandler() {
            @Override
            public String render(ApiServer.Call call) throws ApiServer.Fail {
                if (call.user == null) {
                    return html("提示", "<script>JS.userInvalid(JSON.stringify({code:" + ApiServer.USER_INVALID + ",msg:'登录已失效'}))</script>");
                }
                return h.render(call);
            }
        });
    }

    static String link(String label, String fn, Object arg) {
        return "<a href=\"#\" data-j=\"" + esc(arg.toString()) + "\" onclick=\"JS." + fn + "(this.dataset.j);return false\">" + esc(label) + "</a>";
    }

    static JsonObject task(State st, String wid) throws ApiServer.Fail {
        for (JsonObject t : st.list("tasks")) if (State.str(t, "id").equals(wid)) return t;
        throw new ApiServer.Fail(404, "任务不存在");
    }

    static String inviter(State st, State.User u, String code) {
        State.User inv = st.user(Integer.parseInt(code));
        if (inv == null || inv == u) return "邀请码无效";
        if (u.p.has("inviter")) return "已填写过邀请人";
        u.p.addProperty("inviter", inv.mid);
        JsonArray steps = new JsonArray();
        steps.add(obj("tit", "接受邀请", "t", st.now()));
        inv.list("invite").add(obj("id", u.mid, "nick", u.str("nick"), "t", st.now(), "m", 0, "done", 0, "steps", steps));
        return "已填写邀请人 " + inv.str("nick");
    }
}
