// Stand-in for the app's API server, shop part: products, comments, regions, addresses, orders, payment charges.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static stubs.server.ApiServer.obj;

public class ShopApi {
    public static final int FAIL = 101;

    public static void register(final ApiServer s) {
        final State st = s.state;
        final JsonObject shop;
        try {
            shop = new JsonParser().parse(new InputStreamReader(new FileInputStream(State.DIR + "shop.json"), "UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (JsonElement e : shop.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("productimg", StartApi.abs(s, State.str(p, "productimg")));
            for (JsonElement i : p.getAsJsonArray("images")) url(s, i.getAsJsonObject(), "path");
            for (JsonElement i : p.getAsJsonArray("imagedes")) url(s, i.getAsJsonObject(), "imgurl");
            st.list("products").add(p);
        }
        for (JsonElement e : shop.getAsJsonArray("comments")) st.list("comments").add(0, e.getAsJsonObject());
        for (JsonElement e : shop.getAsJsonArray("payments")) url(s, e.getAsJsonObject(), "icon");
        final JsonObject area = shop.getAsJsonObject("area");

        s.on("Shop", "getProductById", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject p = product(st, c.s("pid")).deepCopy();
                JsonArray list = new JsonArray();
                int[] n = new int[4];
                for (JsonObject m : st.list("comments")) {
                    if (!State.str(m, "pid").equals(c.s("pid"))) continue;
                    if (list.size() < 3) list.add(comment(st, m));
                    n[0]++;
                    n[type(m)]++;
                }
                p.add("comment", obj("list", list, "count", obj("total", n[0], "good", n[1], "middle", n[2], "bad", n[3])));
                return p;
            }
        });
        s.on("Shop", "getCommentList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) {
                List<JsonObject> all = new ArrayList<JsonObject>();
                for (JsonObject m : st.list("comments")) {
                    if (State.str(m, "pid").equals(c.s("pid")) && (c.i("type") == 0 || c.i("type") == type(m))) {
                        all.add(comment(st, m));
                    }
                }
                return c.page(all);
            }
        });
        s.on("Shop", "getArea", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) {
                return c.s("updatecode").equals(State.str(area, "updatecode")) ? obj("updatecode", area.get("updatecode")) : area;
            }
        });
        s.on("Shop", "getUserAddressList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonArray a = new JsonArray();
                for (JsonObject ad : c.me().list("address")) {
                    a.add(obj("id", ad.get("id"), "name", ad.get("name"), "phone", ad.get("phone"), "isdefault", ad.get("isdefault"),
                            "address", obj("province", name(area, "province", ad), "city", name(area, "city", ad),
                                    "area", name(area, "area", ad), "place", ad.get("place"))));
                }
                return a;
            }
        });
        s.on("Shop", "getdefaltAddress", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                for (JsonObject ad : c.me().list("address")) {
                    if (ad.get("isdefault").getAsInt() == 1) {
                        return obj("id", ad.get("id"), "name", ad.get("name"), "phone", ad.get("phone"), "province", name(area, "province", ad),
                                "city", name(area, "city", ad), "area", name(area, "area", ad), "place", ad.get("place"));
                    }
                }
                return null;
            }
        });
        ApiServer.Handler save = new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                List<JsonObject> l = c.me().list("address");
                JsonObject ad = c.data.has("id") ? address(c.me(), c.s("id")) : obj("id", "" + st.id(), "isdefault", l.isEmpty() ? 1 : 0);
                JsonObject r = ad.deepCopy();
                for (String k : new String[]{"province", "city", "area"}) {
                    if (c.i(k) != 0) r.addProperty(k, c.i(k));
                }
                JsonObject pr = region(area, "province", r), city = region(area, "city", r), dist = region(area, "area", r);
                if (c.s("name").trim().isEmpty() || c.s("place").trim().isEmpty()) throw new ApiServer.Fail(FAIL, "请输入完整的资料信息");
                if (!c.s("phone").matches("1\\d{10}")) throw new ApiServer.Fail(FAIL, "请输入正确的手机号码");
                if (pr == null || city == null || dist == null || !State.str(dist, "citycode").equals(State.str(city, "code"))
                        || !State.str(city, "provincecode").equals(State.str(pr, "code"))) {
                    throw new ApiServer.Fail(FAIL, "请选择所在地区");
                }
                for (String k : new String[]{"name", "phone", "place"}) ad.addProperty(k, c.s(k));
                for (String k : new String[]{"province", "city", "area"}) ad.add(k, r.get(k));
                if (!l.contains(ad)) l.add(ad);
                return obj("id", ad.get("id"));
            }
        };
        s.on("Shop", "addAddress", save);
        s.on("Shop", "editAddress", save);
        s.on("Shop", "delAddress", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                List<JsonObject> l = c.me().list("address");
                l.remove(address(c.me(), c.s("id")));
                if (!l.isEmpty() && def(l) == null) l.get(0).addProperty("isdefault", 1);
                return null;
            }
        });
        s.on("Shop", "setdefaltAddress", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject ad = address(c.me(), c.s("id"));
                for (JsonObject o : c.me().list("address")) o.addProperty("isdefault", o == ad ? 1 : 0);
                return null;
            }
        });
        s.on("Shop", "getPaymentList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) {
                return shop.get("payments");
            }
        });
        s.on("Shop", "createOrder", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject p = product(st, c.s("pid"));
                JsonObject ad = address(u, c.s("adid"));
                if (c.i("ordercount") < 1) throw new ApiServer.Fail(FAIL, "购买数量有误");
                String classify = "";
                for (JsonElement e : p.getAsJsonArray("choose")) {
                    JsonObject ch = e.getAsJsonObject();
                    String v = c.s(State.str(ch, "key_en"));
                    if (!ch.getAsJsonArray("key_val").contains(new JsonPrimitive(v))) {
                        throw new ApiServer.Fail(FAIL, "请选择" + State.str(ch, "key_cn"));
                    }
                    classify += v + "  ";
                }
                BigDecimal total = new BigDecimal(State.str(p, "price")).multiply(new BigDecimal(c.i("ordercount")))
                        .add(p.get("shippingcharges").getAsBigDecimal());
                String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(st.now() * 1000)) + st.id();
                JsonObject o = obj("orderno", no, "pid", p.get("pid"), "title", p.get("title"), "price", p.get("price"),
                        "ordercount", c.i("ordercount"), "classify", classify, "status", 0, "totalprice", total.stripTrailingZeros().toPlainString(),
                        "shippingcharges", p.get("shippingcharges").getAsString(), "productimg", p.get("productimg"), "ctime", st.now(),
                        "paytype", "", "expressage", "", "code", c.s("code"));
                ship(area, o, ad);
                u.list("orders").add(0, o);
                return obj("orderno", no);
            }
        });
        s.on("Shop", "getPayCharge", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject o = order(c.me(), c.s("orderno"));
                int status = o.get("status").getAsInt();
                String err = status != 0 && status != 5 ? "订单状态不能支付" : find(shop.getAsJsonArray("payments"), "name", c.s("channel")) == null
                        ? "不支持的支付方式" : new BigDecimal(c.s("totalpirce")).setScale(2, RoundingMode.HALF_UP).compareTo(new BigDecimal(State.str(o, "totalprice"))) != 0 ? "订单金额有误" : null;
                if (err != null) return obj("error", obj("message", err));
                o.addProperty("channel", c.s("channel"));
                return obj("id", "ch_" + st.token(), "object", "charge", "livemode", false, "channel", c.s("channel"), "order_no", o.get("orderno"),
                        "amount", new BigDecimal(State.str(o, "totalprice")).movePointRight(2).intValue(), "currency", "cny");
            }
        });
        s.on("Shop", "myOrderList", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return c.page(c.me().list("orders"));
            }
        });
        s.on("Shop", "getOrderById", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                return order(c.me(), c.s("orderno"));
            }
        });
        s.on("Shop", "updateOrderAddress", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject o = order(c.me(), c.s("orderno"));
                if (o.get("status").getAsInt() != 0) throw new ApiServer.Fail(FAIL, "订单已付款,不能修改地址");
                ship(area, o, address(c.me(), c.s("id")));
                return null;
            }
        });
        s.on("Shop", "confirmReceipt", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject o = order(c.me(), c.s("orderno"));
                if (o.get("status").getAsInt() != 2) throw new ApiServer.Fail(FAIL, "订单未发货");
                o.addProperty("status", 3);
                return null;
            }
        });
        s.on("Shop", "delOrder", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject o = order(c.me(), c.s("orderno"));
                int status = o.get("status").getAsInt();
                if (status != 0 && status < 5) throw new ApiServer.Fail(FAIL, "订单不能删除");
                c.me().list("orders").remove(o);
                return null;
            }
        });
        s.on("Shop", "addComment", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                JsonObject o = order(c.me(), c.s("orderno"));
                if (o.get("status").getAsInt() != 3 || !State.str(o, "pid").equals(c.s("pid"))) throw new ApiServer.Fail(FAIL, "订单不能评论");
                if (c.s("content").trim().isEmpty() || c.i("star") < 1 || c.i("star") > 5) throw new ApiServer.Fail(FAIL, "请输入评论内容");
                st.list("comments").add(0, obj("pid", c.s("pid"), "mid", c.me().mid, "content", c.s("content"), "star", c.i("star"),
                        "orderno", c.s("orderno"), "ctime", st.now()));
                o.addProperty("status", 4);
                return null;
            }
        });
    }

    static JsonObject order(State.User u, String orderno) throws ApiServer.Fail {
        JsonObject o = find(u.list("orders"), "orderno", orderno);
        if (o == null) throw new ApiServer.Fail(FAIL, "订单不存在");
        return o;
    }

    static JsonObject product(State st, String pid) throws ApiServer.Fail {
        JsonObject p = find(st.list("products"), "pid", pid);
        if (p == null) throw new ApiServer.Fail(FAIL, "商品不存在");
        return p;
    }

    static JsonObject address(State.User u, String id) throws ApiServer.Fail {
        JsonObject a = find(u.list("address"), "id", id);
        if (a == null) throw new ApiServer.Fail(FAIL, "收货地址不存在");
        return a;
    }

    static JsonObject def(List<JsonObject> l) {
        for (JsonObject o : l) if (o.get("isdefault").getAsInt() == 1) return o;
        return null;
    }

    static JsonObject find(Iterable<?> l, String k, String v) {
        for (Object o : l) if (State.str((JsonObject) o, k).equals(v)) return (JsonObject) o;
        return null;
    }

    static JsonObject region(JsonObject area, String level, JsonObject ad) {
        return find(area.getAsJsonArray(level), "id", State.str(ad, level));
    }

    static String name(JsonObject area, String level, JsonObject ad) {
        JsonObject r = region(area, level, ad);
        return r == null ? "" : State.str(r, "name");
    }

    static void ship(JsonObject area, JsonObject o, JsonObject ad) {
        o.addProperty("adid", State.str(ad, "id"));
        o.add("name", ad.get("name"));
        o.add("phone", ad.get("phone"));
        o.addProperty("address", name(area, "province", ad) + name(area, "city", ad) + name(area, "area", ad) + State.str(ad, "place"));
    }

    static int type(JsonObject m) {
        int star = m.get("star").getAsInt();
        return star >= 4 ? 1 : star >= 2 ? 2 : 3;
    }

    static JsonObject comment(State st, JsonObject m) {
        State.User u = st.user(m.get("mid").getAsInt());
        return obj("username", u == null ? "" : u.str("nick"), "userface", u == null ? "" : u.str("icon"),
                "content", m.get("content"), "star", m.get("star"), "ctime", m.get("ctime"));
    }

    static void url(ApiServer s, JsonObject o, String k) {
        o.addProperty(k, StartApi.abs(s, State.str(o, k)));
    }
}
