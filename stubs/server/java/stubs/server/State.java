// Stand-in for the app's API server data: in-memory state seeded from stubs/server/data/seed.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
    public static final String DIR = "stubs/server/data/";

    public final JsonObject seed;
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<String, List<JsonObject>> lists = new HashMap<String, List<JsonObject>>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final Map<String, Object> extra = new HashMap<String, Object>();
    public User lastLogin;
    public long skew;
    private int nextMid = 10001;
    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();

    public static class User {
        public int mid;
        public String skey, cusdid;
        public JsonObject dev = new JsonObject();
        public JsonObject p = new JsonObject();
        public final Set<Integer> follows = new LinkedHashSet<Integer>();
        public final Map<String, List<JsonObject>> lists = new HashMap<String, List<JsonObject>>();
        public final Map<String, Object> extra = new HashMap<String, Object>();
        public long last;

        public List<JsonObject> list(String name) {
            return State.list(lists, name);
        }

        public String str(String k) {
            return State.str(p, k);
        }

        public double num(String k) {
            return p.has(k) ? p.get(k).getAsDouble() : 0;
        }

        public double add(String k, double d) {
            double v = Math.round((num(k) + d) * 100) / 100.0;
            p.addProperty(k, v);
            return v;
        }
    }

    public State() {
        this(DIR + "seed.json");
    }

    public State(String seedFile) {
        try {
            seed = new JsonParser().parse(new InputStreamReader(new FileInputStream(seedFile), "UTF-8")).getAsJsonObject();
            File[] fs = new File(new File(seedFile).getParentFile(), "files").listFiles();
            for (int i = 0; fs != null && i < fs.length; i++) {
                files.put(fs[i].getName(), Files.readAllBytes(fs[i].toPath()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            nextMid = o.get("mid").getAsInt();
            User u = newUser();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                if (!f.getKey().equals("mid") && !f.getKey().equals("p")) u.dev.add(f.getKey(), f.getValue());
            }
            for (Map.Entry<String, JsonElement> f : o.getAsJsonObject("p").entrySet()) u.p.add(f.getKey(), f.getValue());
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            JsonArray f = e.getAsJsonArray();
            users.get(f.get(0).getAsInt()).follows.add(f.get(1).getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("tasks")) list("tasks").add(e.getAsJsonObject());
    }

    public static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + skew;
    }

    public int id() {
        return nextId++;
    }

    public String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    public User user(int mid) {
        return users.get(mid);
    }

    public User newUser() {
        User u = new User();
        u.mid = nextMid++;
        u.skey = token();
        u.cusdid = "cd" + u.mid + token();
        u.p = seed.getAsJsonObject("profile").deepCopy();
        u.p.addProperty("nick", u.str("nick") + u.mid);
        u.last = now();
        users.put(u.mid, u);
        return u;
    }

    public User byDevice(JsonObject d) {
        for (String k : new String[]{"cusdid", "mid", "imei", "mac", "devid", "ptk"}) {
            String v = str(d, k);
            if (v.isEmpty() || v.equals("0")) continue;
            for (User u : users.values()) {
                if (v.equals(k.equals("mid") ? u.mid + "" : k.equals("cusdid") ? u.cusdid : str(u.dev, k))) return u;
            }
        }
        return null;
    }

    public int fans(int mid) {
        int n = 0;
        for (User u : users.values()) if (u.follows.contains(mid)) n++;
        return n;
    }

    public List<JsonObject> list(String name) {
        return list(lists, name);
    }

    static List<JsonObject> list(Map<String, List<JsonObject>> m, String name) {
        List<JsonObject> l = m.get(name);
        if (l == null) m.put(name, l = new ArrayList<JsonObject>());
        return l;
    }

    public String saveFile(byte[] bytes, String ext) {
        String name = id() + "_" + token() + (ext.isEmpty() || ext.startsWith(".") ? ext : "." + ext);
        files.put(name, bytes);
        return name;
    }
}
