/*
 * Keeps a downloaded bundle of web pages on the device and maps remote page URLs to local file
 * URLs. The singleton must get init first, which loads the stored config JSON and creates the
 * website directory. checkUpdate sends the stored version to the server, and on success takes the
 * response body as the new config, downloads its zip into the cache, and unzips it on a worker
 * thread; only after a successful unzip is the config saved and a WebEvent posted through the
 * main-thread Handler. getLocalUrl matches a URL's c and a query values against the config's cfg
 * entries.
 */
package com.ixsaza.shike.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.WebEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtil {
    public static final String TAG = "WebUtil";

    private static final String JSON_OBJECT = "json";
    private static WebUtil instance;
    private Context mContext;
    private SharedPreferences spf;
    //path to save web page
    private String webDirPath;
    /**
     * In-memory config; holds "ver" and "cfg" and, after a server reply, also "url".
     */
    private JsonObject json;

    private WebUtil() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static WebUtil getInstance() {
        if (instance == null) {
            instance = new WebUtil();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        spf = mContext.getSharedPreferences("jsk2.web", Context.MODE_PRIVATE);

        // Defaults to "{}" so a first run parses to an empty object with no version or cfg.
        String jsonString = spf.getString(JSON_OBJECT, "{}");
        json = new JsonParser().parse(jsonString).getAsJsonObject();

        File webFile = new File(mContext.getFilesDir(), "website");
        // A failed mkdirs is only logged; the path is still recorded and later unzips target it.
        if (!webFile.exists() && !webFile.mkdirs()) {
            Log.e(TAG, "webFile create failed" + webFile.getAbsolutePath());
        }
        webDirPath = webFile.getAbsolutePath();
    }

    public void checkUpdate() {
        Log.d(TAG, "checkUpdate");
        // Version 0 is sent when nothing has been stored yet.
        int version = 0;
        if (json.has("ver")) {
            version = json.get("ver").getAsInt();
        }
        Oola.with(mContext).post(M.checkUpdate, JsonStr.on().add("verid", version).str(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int id) {
                Log.d(TAG, "result = " + result);
                if (result.get("code").getAsInt() == 1) {
                    // The config is replaced in memory before the files are downloaded, which is
                    // why getLocalUrl checks that each file exists.
                    json = result.get("body").getAsJsonObject();
                    String url = json.get("url").getAsString();
                    download(url);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
            }
        });
    }

    private void download(String url) {
        Log.d(TAG, "download url = " + url);
        // Always the same cache path, so each download overwrites the previous zip.
        final File saveFile = getCacheFile();
        Ion.with(mContext).load(url).write(saveFile).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // Unzips only when the download had no error and wrote a non-empty file.
                if (e == null && result.length() > 0) {
                    unzip(result);
                }
            }
        });
    }

    private File getCacheFile() {
        File file = mContext.getCacheDir();
        return new File(file.getAbsolutePath() + File.separator + "web.zip");
    }

    private void unzip(final File zipFile) {
        new Thread() {
            public void run() {
                try {
                    Log.d(TAG, "unzip file to path:" + webDirPath);
                    boolean result = ZipUtil.unZip(zipFile.getAbsolutePath(), webDirPath);
                    if (result) {
                        // The config is saved only after ZipUtil reports success, so the stored
                        // version advances only when the new files are in place.
                        spf.edit().putString(JSON_OBJECT, json.toString()).commit();
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Logs the absolute path of every file below rootFile, walking directories recursively.
     */
    private void listFile(File rootFile) {
        if (rootFile.isDirectory()) {
            for (File file : rootFile.listFiles()) {
                listFile(file);
            }
        } else {
            Log.i(TAG, rootFile.getAbsolutePath());
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that first calls getInstance; the worker thread sends message 1 here so WebEvent is posted
     * from that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                EventBus.getDefault().post(new WebEvent());
            }
        }
    };

    public String getLocalUrl(String remoteUrl) {
        Map<String, String> map = paramsFromQueryUrl(remoteUrl);
        String c = map.get("c");
        String a = map.get("a");
        if (c == null || a == null) {
            return null;
        }
        boolean has = json.has("cfg");
        try {
            if (has) {
                JsonObject cfg = json.get("cfg").getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = cfg.entrySet();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    String key = entry.getKey();
                    JsonObject value = entry.getValue().getAsJsonObject();
                    if (c.equals(value.get("c").getAsString()) && a.equals(value.get("a").getAsString())) {
                        String s = "file://" + webDirPath + "/" + key;
                        Log.d(TAG, remoteUrl + " ----local url---- > " + s);
                        File file = new File(webDirPath + "/" + key);
                        if (file.exists()) {
                            // Copies the whole query string, including the "?", so the local page
                            // receives the same parameters.
                            int index = remoteUrl.indexOf("?");
                            if (index > 0) {
                                s += remoteUrl.substring(index);
                            }
                            return s;
                        } else {
                            Log.e(TAG, key + "  file don't exists....");
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private Map<String, String> paramsFromQueryUrl(String requestUrl) {
        Map<String, String> params = new HashMap<>();
        // Each match starts at "?" or a run of "&"; group 2 is the key up to the first "=", group
        // 3 the value up to the next "&". A repeated key keeps its last value, and values are not
        // URL-decoded.
        String regex = "(\\?|&+)(.+?)=([^&]*)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(requestUrl);
        while (m.find()) {
            params.put(m.group(2), m.group(3));
        }
        return params;
    }
}
