/*
 * Keeps a static list of upload tasks, saved as a JSON array in SharedPreferences, and uploads
 * them one after another. Each file is cut into fixed-size sections that are sent with Ion, and a
 * final request then creates the task from the confirmed section ids. The work runs as a chain of
 * callbacks: taskExec picks the first waiting or uploading task, doUploadTask calls itself again
 * after each section, and createTask calls taskExec when it finishes. Start commands can add a
 * task, hide the overlay, or schedule a top-activity check. A draggable floating overlay shows the
 * averaged progress and opens the task list on tap; it is shown only while one of the app's
 * activities is on top and the list is not empty.
 */
package com.ixsaza.shike.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.ixsaza.qingwanke.R;
import com.ixsaza.shike.activities.UploadTaskActivity;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.event.UploadEvent;
import com.ixsaza.shike.models.UploadBean;
import com.ixsaza.shike.utils.HomeWatcher;
import com.ixsaza.shike.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import me.itangqi.waveloadingview.WaveLoadingView;

/**
 * 上传任务服务
 */
public class UploadService extends Service {

    public static final String THIS_FILE = "UploadService";

    private static final String SP_NAME = "com.qingwanke.upload.task";
    private static final String JSON_NAME = "tasks";
    /**
     * Shared by the static readData and saveData and by the service instance. onCreate replaces it
     * with a new empty list, so it stays null until the service has been created.
     */
    private static List<UploadBean> mList;

    /**
     * Returns the live list itself, so callers see, and can change, the service's own tasks; the
     * result is null before the service is first created.
     */
    public static List<UploadBean> getAllTaskList() {
        return mList;
    }

    /**
     * Sends only an action with no extras; for ACTION_NEW this adds no task, but the run check,
     * save, refresh event and top-activity check still happen.
     */
    public static void action(Context context, String action) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    private boolean mHasDoubleClicked = false;
    private long lastPressTime;

    private View mFloatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    private WaveLoadingView mWaveLoadingView;

    /**
     * 记录按下坐标
     */
    private float initialTouchX;
    private float initialTouchY;
    /**
     * The overlay position at the moment of the press; finger travel is added to it while
     * dragging.
     */
    private int initialX;
    private int initialY;

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 双击的 间隔时间
                    long pressTime = System.currentTimeMillis();
                    if (pressTime - lastPressTime <= 300) {
                        mHasDoubleClicked = true;
                    } else {
                        mHasDoubleClicked = false;
                    }
                    lastPressTime = pressTime;

                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release within 50 px of the press on both axes counts as a tap: pressing
                    // at (200,300) and releasing at (230,340) gives deltas of 30 and 40, so the
                    // list opens, while a 60 px drag on either axis does not open it.
                    if (Math.abs(initialTouchX - event.getRawX()) < 50 && Math.abs(initialTouchY - event.getRawY()) < 50) {
                        floatViewOnClick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: if the overlay was at x=600 when pressed at rawX 650, a finger at
                    // 700 gives x = 600 + 50 = 650, so the overlay follows the finger.
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                    windowManager.updateViewLayout(mFloatView, params);
                    break;
            }
            return false;
        }
    };

    private static final int MSG_CHECK_TOP_ACTIVITY = 11313;
    /**
     * Built with the no-argument constructor on the thread that creates the service, which is the
     * main thread, so willShowFloatView changes the overlay there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_TOP_ACTIVITY) {
                willShowFloatView();
            }
        }
    };

    private HomeWatcher mHomeWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        mHomeWatcher = new HomeWatcher(this);
        // 设置监听
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Home hides the overlay at once; it comes back only when a later top-activity
                // check finds an app activity on top.
                mFloatView.setVisibility(View.GONE);
            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        mHomeWatcher.startWatch();

        // The list must exist before readData appends the stored tasks to it, and readData runs
        // before taskExec so that saved tasks resume. taskExec returns at once while Oola.BASE_URL
        // is null.
        mList = new ArrayList<>();
        initFloatView();
        readData(this);
        taskExec();
    }

    private void initFloatView() {
        // Removes an earlier overlay before building a new one, so the window manager does not
        // hold two of them.
        if (mFloatView != null) {
            windowManager.removeView(mFloatView);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        mFloatView = LinearLayout.inflate(this, R.layout.view_float, null);
        // 先不显示
        mFloatView.setVisibility(View.GONE);
        mWaveLoadingView = (WaveLoadingView) mFloatView.findViewById(R.id.waveLoadingView);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Uses TYPE_PHONE below KitKat and TYPE_TOAST from KitKat on; FLAG_NOT_FOCUSABLE sends key
        // input to the window underneath.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With this gravity, x and y are offsets from the top-left corner of the screen.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = screenWidth - Utils.dip2px(this, 73);
        params.y = Utils.dip2px(this, 76);
        windowManager.addView(mFloatView, params);

        // 添加touch事件监听
        mFloatView.setOnTouchListener(mTouchListener);
    }

    /**
     * 点击了 悬浮窗口
     */
    private void floatViewOnClick() {
        Intent intent = new Intent(this, UploadTaskActivity.class);
        // The context is a Service, not an Activity, so the activity must be started in a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart this sticky service with a null intent; in that case no action
        // runs.
        if (intent != null) {
            if (UploadBean.ACTION_NEW.equals(intent.getAction())) {
                String jsonString = intent.getStringExtra("jsonString");
                if (jsonString != null) {
                    // The extra must hold a JSON object; any other text makes the parse throw out
                    // of onStartCommand.
                    JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
                    UploadBean bean = new UploadBean(json);
                    mList.add(bean);
                }
                // A new run starts only when no bean has its uploading flag set. Otherwise the new
                // task waits until the running chain reaches it, because taskExec picks the first
                // waiting task.
                if (!isTaskExecing()) {
                    taskExec();
                }
                saveData(this);
                EventBus.getDefault().post(new UploadEvent(UploadEvent.REFRESH));
                checkTopActivity();
            } else if (UploadBean.ACTION_ACTIVITY_PAUSE.equals(intent.getAction()) || UploadBean.ACTION_ACTIVITY_RESUME.equals(intent.getAction())) {
                checkTopActivity();
            } else if (UploadBean.ACTION_HIDDEN.equals(intent.getAction())) {
                if (mFloatView != null) {
                    mFloatView.setVisibility(View.GONE);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent above comes from.
        return START_STICKY;
    }

    private void checkTopActivity() {
        // Acts as a debounce: each call drops any pending check and schedules a new one 500 ms
        // later, so a burst of pause and resume intents leads to one check after the last of them.
        mHandler.removeMessages(MSG_CHECK_TOP_ACTIVITY);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_TOP_ACTIVITY, 500);
    }

    /**
     * 是否要显示浮动窗口
     */
    private void willShowFloatView() {
        ActivityManager manager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        // Only the top task is asked for; when nothing comes back, the overlay keeps its current
        // visibility.
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (taskInfo == null || taskInfo.size() == 0) {
            return;
        }
        // 打印 当前的 Activity
        try {
            // This log line also guards against a null topActivity: the exception returns early
            // and leaves the visibility unchanged.
            Log.d("topActivity", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());
        } catch (Exception e) {
            return;
        }
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        componentInfo.getPackageName();
        String activityClassName = componentInfo.getClassName();  //  获得 当前 顶层的 Activity 全名
        // Shows the overlay only for classes whose name contains the app's activities package,
        // excluding the task list and loading screens, and only while tasks exist. A class from
        // another package, or an empty list, hides it.
        if (mList.size() > 0 && activityClassName.indexOf("com.ixsaza.shike.activities") >= 0 &&
                activityClassName.indexOf("UploadTaskActivity") == -1 &&
                activityClassName.indexOf("LoadingActivity") == -1) {
            Log.v(THIS_FILE, "------- float view show -------");
            mFloatView.setVisibility(View.VISIBLE);
        } else {
            Log.v(THIS_FILE, "------- float view hidden -------");
            mFloatView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the home watcher and removes the overlay so the window manager does not keep a
        // view from a destroyed service.
        mHomeWatcher.stopWatch();
        if (mFloatView != null) {
            windowManager.removeView(mFloatView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * 根据 任务状况 更新 平均 进度
     */
    private void updateProgressFloatView(final UploadBean bean) {
        if (mFloatView != null) {
            // The update is posted to the overlay view, so it runs on the UI thread whichever
            // thread calls this method.
            mFloatView.post(new Runnable() {
                @Override
                public void run() {
                    int taskCount = 0; // 状态为 0 或 1 的任务
                    for (UploadBean up : mList) {
                        if (up.status == UploadBean.STATUS_UPLOADING || up.status == UploadBean.STATUS_WAITING) {
                            taskCount++;
                        }
                    }
                    // With no waiting or uploading tasks left, the overlay shows full progress.
                    if (taskCount == 0) {
                        mWaveLoadingView.setProgressValue(100);
                        mWaveLoadingView.setCenterTitle("100%");
                    } else {
                        int progress = 0;
                        final int MAX_PROGRESS = 100;
                        // Each active task gets an equal integer share, and waiting tasks add
                        // nothing yet. Example: with 3 active tasks the share is 33; a task that
                        // has sent 50 of 100 bytes adds 33*50/100 = 16, so the overlay reads 16%.
                        int oneTaskProgress = MAX_PROGRESS / taskCount;
                        for (UploadBean bean : mList) {
                            // Beans with a zero totalSize are skipped, which keeps the division
                            // from dividing by zero.
                            if (bean.status == UploadBean.STATUS_UPLOADING && bean.totalSize != 0) {
                                progress += oneTaskProgress * bean.uploadSize/ bean.totalSize;
                            }
                        }
                        mWaveLoadingView.setProgressValue(progress);
                        mWaveLoadingView.setCenterTitle(progress + "%");
                        // Only the progress callback passes a bean, so only that path refreshes
                        // the bean's own progress.
                        if (bean != null)
                            bean.updateProgress();
                    }
                }
            });
        }
    }

    private boolean isTaskExecing() {
        // True as soon as any bean is flagged as uploading by the chain.
        boolean isTaskExecing = false;
        for (UploadBean bean : mList) {
            if (bean.uploading) {
                isTaskExecing = true;
                break;
            }
        }
        return isTaskExecing;
    }

    /**
     * 执行上传任务
     */
    public void taskExec() {
        // With no base URL, no task starts and no refresh event is posted.
        if (Oola.BASE_URL == null) return;
        // Starts at most one bean per call: the first one that is waiting, or that was left in the
        // uploading state, for example from the stored list. Finished and failed beans are
        // skipped.
        synchronized (mList) {
            for (UploadBean bean : mList) {
                if (bean.status == UploadBean.STATUS_WAITING || bean.status == UploadBean.STATUS_UPLOADING) {
                    bean.status = UploadBean.STATUS_UPLOADING;
                    doUploadTask(bean);
                    break;
                }
            }
            // Runs even when no task was found, so after the last task the overlay reaches 100%
            // and listeners are refreshed.
            updateProgressFloatView(null);
            EventBus.getDefault().post(new UploadEvent(UploadEvent.REFRESH));
        }

    }

    private void doUploadTask(final UploadBean bean) {
        // This flag marks the chain as busy for isTaskExecing. It is cleared only on the failure
        // exit below or in the createTask callback.
        bean.uploading = true;
        updateProgressFloatView(null);
        // Three failures, or a status already failed, end the task. The chain then moves to the next
        // one, and taskExec skips this task from now on.
        if (bean.failedCount >= UploadBean.MAX_FAILED_COUNT || bean.status == UploadBean.STATUS_FAILED) {
            bean.status = UploadBean.STATUS_FAILED;
            bean.uploading = false;
            taskExec();
            return;
        }

        // The next section index equals the number of confirmed sections, so a resumed task
        // carries on after the last confirmed one. Example: with 3 ids stored and 5 blocks,
        // section 3 is sent; once 5 ids are stored, createTask runs.
        final int sectionid = bean.sectionIds.size();
        // 如果片数 等于总的切片数，表示所有切片已上传完毕
        if (sectionid >= bean.getBlockCount()) {
            Log.v(THIS_FILE, bean.file.getAbsolutePath() + " 已上传完所有切片");
            // 创建任务
            createTask(bean);
        } else {
            JsonStr data = JsonStr.on();
            // The section id, tid and sid are sent only when the stored data has a tid; otherwise
            // the data parameter stays empty.
            if (bean.mJson.get("data").getAsJsonObject().has("tid")) {
                data.add("sectionid", sectionid);
                if (bean.mJson.get("data").getAsJsonObject().has("tid")) {
                    data.add("tid", bean.mJson.get("data").getAsJsonObject().get("tid").getAsInt());
                }
                if (bean.mJson.get("data").getAsJsonObject().has("sid")) {
                    data.add("sid", bean.mJson.get("data").getAsJsonObject().get("sid").getAsString());
                }
            }
            // The section file is cut again from the source file on every attempt.
            final File uploadFile = getUploadTmpFile(bean, sectionid);
            // Marking the bean FAILED makes the recursive call take the failure exit at the top of
            // this method, which moves on to the next task.
            if (uploadFile == null || !uploadFile.exists()) {
                bean.status = UploadBean.STATUS_FAILED;
                bean.failedCount++;
                bean.msg = "文件不存在";
                doUploadTask(bean);
                return;
            }
            //      执行上传
            Builders.Any.M request = Ion.with(UploadService.this).load(Oola.BASE_URL + "?c=Task&a=uploadSection").uploadProgress(new ProgressCallback() {
                @Override
                public void onProgress(long uploaded, long total) {
                    // Example: for section 2, with a section size of 1,000,000 and 300,000 bytes
                    // of this part sent, uploadSize = 2,300,000.
                    bean.uploadSize = sectionid * bean.sectionSingleSize + uploaded;
                    updateProgressFloatView(bean);
                }
            }).setTimeout(1000 * bean.timeout).setMultipartParameter("data", data.str()).setMultipartParameter("ffapi", Oola.with(UploadService.this).getFFapi("Task", "uploadSection"));
            request.setMultipartFile(uploadFile.getName(), uploadFile);
            request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        Log.e(THIS_FILE, "doUploadTask Ion error = " + e.toString());
                    }
                    // The temporary section file is deleted whatever the outcome; a retry cuts it
                    // again.
                    uploadFile.delete();
                    try {
                        // After an Ion error the result is null, so this line throws and the catch
                        // counts the attempt as a failure.
                        int code = result.get("code").getAsInt();
                        if (code == 1) {
                            int id = result.get("body").getAsJsonObject().get("sectionid").getAsInt();
                            // 上传完毕,
                            bean.sectionIds.add(new JsonPrimitive(id));
                            saveData(UploadService.this);
                        } else {
                            // msg ? 错误原因, 记录下
                            if (code == 8009) {
                                bean.status = UploadBean.STATUS_FAILED;
                            }
                            bean.failedCount++;
                            bean.msg = result.get("msg").getAsString();
                        }
                        Log.v(THIS_FILE, "upload complete :" + result.toString());
                    } catch (Exception e1) {
                        // 出错, 也算失败次数
                        bean.failedCount++;
                        Log.e(THIS_FILE, "createTask error = " + e1.toString());
                    }
                    // Continues the chain: the next section, a retry of this one, or the failure
                    // exit.
                    doUploadTask(bean);
                }
            });
        }
    }

    /**
     * 创建 上传任务
     */
    private void createTask(final UploadBean bean) {
        // The stored request description supplies the controller, action, type, data object and
        // file list for the final request.
        JsonObject json = bean.mJson;
        String controller = json.get("c").getAsString();
        String action = json.get("a").getAsString();
        String type = json.get("type").getAsString();
        // 获取文件名
        String originalName = bean.file.getName();
        // 获取文件后缀
        String sectionFix = originalName.substring(originalName.lastIndexOf('.') + 1);
        // 把上传文件的分割ID序列化
        String sectionids = bean.sectionIds.toString();
        // 处理 data 参数
        JsonObject data = json.get("data").getAsJsonObject();
        data.addProperty("sectionfix", sectionFix);
        // Drops the brackets from the JSON array text, so [3,4,5] becomes "3,4,5". These fields
        // are added to the data object inside mJson itself, so the next save stores them too.
        data.addProperty("sectionids", sectionids.substring(1, sectionids.length() - 1));
        //   创建任务
        Builders.Any.M request = Ion.with(this).load(Oola.BASE_URL + "?c=" + controller + "&a=" + action).setMultipartParameter("data", data.toString()).setMultipartParameter("ffapi", Oola.with(UploadService.this).getFFapi(controller, action));
        //      添加 封面图参数 (单个, 多个)
        JsonArray array = json.get("file").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject item = array.get(i).getAsJsonObject();
            // Covers are attached only for type "1" or "2", one per file entry, by adding ".jpg"
            // to its fileName; a cover file that does not exist is skipped.
            if (type.equals("1") || type.equals("2")) {
                //      生成的 单个 封面图
                File cover = new File(item.get("fileName").getAsString() + ".jpg");
                if (cover.exists()) {
                    Log.v(THIS_FILE, cover.getPath());
                    request.setMultipartFile(cover.getName(), cover);
                }
            }
        }

        //      请求后回调: 更新状态, 并保存到 SharedPreferences 中
        request.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    Log.e(THIS_FILE, "createTask Ion error = " + e.toString());
                }
                Log.v(THIS_FILE, "create Upload task result = " + result);
                try {
                    // After an Ion error the result is null, so this line throws and the catch
                    // marks the task FAILED.
                    if (result.get("code").getAsInt() == 1) {
                        bean.status = UploadBean.STATUS_SUCCESS;
                        if (result.get("body").isJsonObject() && result.get("body").getAsJsonObject().has("wid")) {
                            bean.wid = result.get("body").getAsJsonObject().get("wid").getAsInt();
                        }
                    } else {
                        // msg ? 错误原因, 记录下
                        bean.msg = result.get("msg").getAsString();
                        bean.status = UploadBean.STATUS_FAILED;
                    }
                } catch (Exception e1) {
                    bean.status = UploadBean.STATUS_FAILED;
                    e1.printStackTrace();
                    Log.e(THIS_FILE, "createTask error = " + e1.toString());
                }
                // The flag is cleared after success or failure, the list is saved, and taskExec
                // moves on to the next waiting task.
                bean.uploading = false;
                saveData(UploadService.this);
                taskExec();
            }
        });

    }

    /***
     * 获取拆分后的文件
     *
     * @param sectionid 区块ID
     * @return File
     */
    private File getUploadTmpFile(UploadBean bean, int sectionid) {
        File tmpFile = null;
        FileOutputStream fos = null;
        RandomAccessFile raf = null;
        try {
            String originalName = bean.file.getName(); // 实际文件名
            // The regex removes the last extension, so "clip.mp4" with section 2 becomes
            // "clip_2.dat".
            String tmpName = originalName.replaceFirst("[.][^.]+$", "") + "_" + sectionid + ".dat";
            tmpFile = getCacheFile(tmpName);  // 在缓存目录生成对应的切片文件
            fos = new FileOutputStream(tmpFile, false);  // 对切片文件的输出流
            raf = new RandomAccessFile(bean.file, "r");   // RandomAccessFile 可以指定文件指针，进行任意位置的读写操作。"r" 表示只读
            // The read starts at sectionSingleSize × sectionid bytes: with a size of 1,000,000,
            // section 3 starts at 3,000,000.
            raf.skipBytes(bean.sectionSingleSize * sectionid);      // 指定从哪个位子开始复制
            int length = 0;
            byte[] buf = new byte[1024];   //  byte 缓存
            while (length < bean.sectionSingleSize) {        // 每个分块的文件大小, 这个块只要复制到这个大小就可以了,
                int readLength = raf.read(buf);             // 往 byte中 写数据. 有可能已经不到这个大小了
                // End of file stops the copy, so the last section holds only the bytes that
                // remain.
                if (readLength == -1) {
                    break;
                }
                length += readLength;
                fos.write(buf, 0, readLength);
            }
            raf.close();
            fos.close();
            Log.v(THIS_FILE, tmpName + " 分块大小:" + tmpFile.length());
            return tmpFile;
        } catch (Exception e) {
            e.printStackTrace();
            // On any error the method returns null, and doUploadTask treats that the same as a
            // missing file.
            tmpFile = null;
            try {
                if (raf != null) {
                    raf.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e1) {
            }
        }

        return tmpFile;
    }

    /***
     * 获取缓存文件
     *
     * @param fileName 文件名
     * @return File
     */
    private File getCacheFile(String fileName) {
        //缓存目录
        File sdCardDir = this.getCacheDir();
        //缓存目录+/cut
        File tmpDirFile = new File(sdCardDir.getAbsolutePath() + File.separator + "cut");
        // Section files are kept in a "cut" folder inside the app cache directory, which is
        // created when it is missing.
        if (!tmpDirFile.exists()) {
            //不存在则创建目录
            tmpDirFile.mkdirs();
        }
        //分割后的临时文件
        return new File(tmpDirFile.getAbsolutePath() + File.separator + fileName);
    }

    /**
     * 读取任务列表
     */
    public static void readData(Context context) {
        // Appends to mList, so the list must already exist, as onCreate ensures; calling this
        // twice would add every stored task twice.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        String arrayString = sp.getString(JSON_NAME, null);
        if (arrayString != null) {
            JsonArray array = new JsonParser().parse(arrayString).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject json = array.get(i).getAsJsonObject();
                mList.add(UploadBean.fromJsonObject(json));
            }
        }
    }

    /**
     * 保存数据
     */
    public static void saveData(Context context) {
        // Writes the whole list each time, replacing the stored array; commit writes it
        // synchronously before the refresh event is posted.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        JsonArray array = new JsonArray();
        for (UploadBean bean : mList) {
            array.add(bean.toJsonObject());
        }
        sp.edit().putString(JSON_NAME, array.toString()).commit();
        EventBus.getDefault().post(new UploadEvent(UploadEvent.REFRESH));
    }
}
