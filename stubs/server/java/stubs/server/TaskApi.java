// Stand-in for the app's API server, task part: chunked upload sections and their assembly for the page's create call, trial-app reports.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

import static stubs.server.ApiServer.obj;

public class TaskApi {
    public static final int BAD_SECTION = 8009, TASK_INVALID = 1460, TASK_DONE = 1461;

    public static void register(final ApiServer s) {
        final State st = s.state;
        try {
            JsonObject web = new JsonParser().parse(new InputStreamReader(new FileInputStream(State.DIR + "web.json"), "UTF-8")).getAsJsonObject();
            for (JsonElement e : web.getAsJsonArray("apps")) st.list("apps").add(e.getAsJsonObject().deepCopy());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        s.on("Task", "uploadSection", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                if (c.files.size() != 1) throw new ApiServer.Fail(BAD_SECTION, "切片数据错误");
                Map.Entry<String, ApiServer.Part> f = c.files.entrySet().iterator().next();
                if (f.getValue().bytes.length == 0) throw new ApiServer.Fail(BAD_SECTION, "切片为空");
                if (c.data.has("tid") && find(st.list("tasks"), "id", c.s("tid")) == null) throw new ApiServer.Fail(BAD_SECTION, "任务不存在");
                int id = st.id();
                st.list("sections").add(obj("id", id, "mid", u.mid, "name", f.getValue().fileName, "tid", c.s("tid"), "sid", c.s("sid"),
                        "i", c.s("sectionid"), "file", st.saveFile(f.getValue().bytes, "dat")));
                return obj("sectionid", id);
            }
        });
        s.on("Task", "appReport", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                State.User u = c.me();
                JsonObject app = find(st.list("apps"), "fid", c.s("fid"));
                if (app == null || State.str(app, "sta").equals("0")) throw new ApiServer.Fail(TASK_INVALID, "任务已失效");
                JsonObject r = find(u.list("trial"), "fid", c.s("fid"));
                if (r == null) u.list("trial").add(r = obj("fid", c.s("fid"), "sta", 0));
                if (r.get("sta").getAsInt() == 2 && c.i("tp") != 3) throw new ApiServer.Fail(TASK_DONE, "该任务已完成");
                long now = System.currentTimeMillis() + st.skew * 1000;
                if (c.i("tp") == 3) {
                    r.addProperty("open", st.now());
                } else if (c.i("tp") == 1) {
                    r.addProperty("sta", 1);
                    r.addProperty("start", now);
                } else if (c.i("tp") == 2) {
                    if (r.get("sta").getAsInt() != 1) throw new ApiServer.Fail(101, "尚未开始试玩");
                    if (now - r.get("start").getAsLong() + 1000 < app.get("ptime").getAsLong() * 1000) throw new ApiServer.Fail(101, "试玩时间不足");
                    double m = app.get("m").getAsDouble();
                    r.addProperty("sta", 2);
                    u.add("pt_m", m);
                    u.add("pt_m_all", m);
                    u.list("income").add(obj("id", st.id(), "k", "task", "t", st.now(), "txt", State.str(app, "t"), "m", m));
                    return obj("m", m);
                } else {
                    throw new ApiServer.Fail(101, "参数错误");
                }
                return new JsonObject();
            }
        });
    }

    /** Before a page-chosen create call: the sections named in data.sectionids become one file part. */
    static void sections(State st, ApiServer.Call c) throws ApiServer.Fail {
        if (c.s("sectionids").trim().isEmpty() || c.user == null) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String name = null;
        for (String id : c.s("sectionids").split(",")) {
            JsonObject p = find(st.list("sections"), "id", id.trim());
            if (p == null || p.get("mid").getAsInt() != c.user.mid) throw new ApiServer.Fail(BAD_SECTION, "切片不存在");
            byte[] bytes = st.files.get(State.str(p, "file"));
            b.write(bytes, 0, bytes.length);
            if (name == null) name = State.str(p, "name").replaceFirst("_\\d+\\.dat$", "");
        }
        ApiServer.Part part = new ApiServer.Part();
        part.fileName = name + "." + c.s("sectionfix");
        part.bytes = b.toByteArray();
        c.files.put(part.fileName, part);
    }

    static JsonObject find(Iterable<JsonObject> l, String k, String v) {
        for (JsonObject o : l) if (State.str(o, k).equals(v)) return o;
        return null;
    }
}
