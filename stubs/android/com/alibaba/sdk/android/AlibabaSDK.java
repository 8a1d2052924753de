// Stand-in for the Alibaba (Baichuan) SDK: init succeeds and then serves the Qupai recorder service.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.duanqu.qupai.sdk.android.QupaiService;

public class AlibabaSDK {
    private static QupaiService qupaiService;

    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                qupaiService = new QupaiService();
                callback.onSuccess();
            }
        });
    }

    /**
     * Only QupaiService is served in this stub; the real SDK also serves its other services.
     */
    public static <T> T getService(Class<T> type) {
        return type == QupaiService.class ? type.cast(qupaiService) : null;
    }
}
