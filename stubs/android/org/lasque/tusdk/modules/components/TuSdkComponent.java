// Stand-in for TuSDK: a component finishes through the delegate with the image it was given, else the newest picture in the device's picture storage, or none.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TuSdkComponent {
    public interface TuSdkComponentDelegate {
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }

    public static class Option {
        public int outputCompress = 90;

        public void setOutputCompress(int outputCompress) {
            this.outputCompress = outputCompress;
        }

        /**
         * Empty here, as is setFilterGroup; in TuSDK these set the crop ratio and the filter list.
         */
        public void setRatioType(int ratioType) {
        }

        public void setFilterGroup(List<String> filters) {
        }
    }

    protected final Activity activity;
    private final TuSdkComponentDelegate delegate;

    public TuSdkComponent(Activity activity, TuSdkComponentDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /**
     * The argument is ignored here; in TuSDK it decides whether the component closes itself when
     * done.
     */
    public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismiss) {
        return this;
    }

    public void showComponent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TuSdkResult result = new TuSdkResult();
                Error error = null;
                try {
                    result.imageSqlInfo = output();
                } catch (IOException e) {
                    error = new Error(e);
                }
                delegate.onComponentFinished(result, error, null);
            }
        });
    }

    protected TuSdkResult.ImageSqlInfo output() throws IOException {
        TuSdkResult.ImageSqlInfo info = null;
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            File[] files = Environment.getExternalStoragePublicDirectory(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile() && (info == null || files[i].lastModified() > new File(info.path).lastModified())) {
                    info = new TuSdkResult.ImageSqlInfo();
                    info.path = files[i].getPath();
                }
            }
        }
        return info;
    }
}
