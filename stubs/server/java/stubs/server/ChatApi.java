// Stand-in for the app's API server: the chat offline queue (its files are served under /files/).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatApi {
    public static void register(ApiServer s) {
        s.on("Msg", "offLineMsg", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call c) throws ApiServer.Fail {
                List<JsonObject> queue = c.me().list("offline");
                Map<String, JsonObject> byUid = new LinkedHashMap<String, JsonObject>();
                for (JsonObject q : queue) {
                    String uid = State.str(q, "uid");
                    if (!byUid.containsKey(uid)) {
                        byUid.put(uid, ApiServer.obj("uid", q.get("uid"), "nickname", q.get("nickname"), "userface", q.get("userface"), "msg", new JsonArray()));
                    }
                    byUid.get(uid).getAsJsonArray("msg").add(q.get("msg"));
                }
                queue.clear();
                JsonArray body = new JsonArray();
                for (JsonObject o : byUid.values()) body.add(o);
                return body;
            }
        });
    }
}
