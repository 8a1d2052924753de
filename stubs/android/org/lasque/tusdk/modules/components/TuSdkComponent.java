// Stand-in for TuSDK: a component finishes through the delegate with the image it was given, or none.
package org.lasque.tusdk.modules.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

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
        return null;
    }
}
