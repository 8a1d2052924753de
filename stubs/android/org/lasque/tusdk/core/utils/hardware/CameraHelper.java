// Stand-in for TuSDK: tells the user when the device has no camera.
package org.lasque.tusdk.core.utils.hardware;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

public class CameraHelper {
    public static boolean showAlertIfNotSupportCamera(final Context context) {
        if (Camera.getNumberOfCameras() > 0) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage("您的设备不支持相机").setPositiveButton("确定", null).show();
            }
        });
        return true;
    }
}
