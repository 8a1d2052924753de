// Stand-in for the Qupai SDK: the recorder service; its recorder page returns cancelled.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

public class QupaiService {
    /**
     * Empty in this stub, so the session settings are dropped; the real service uses them to set
     * up recording.
     */
    public void initRecord(VideoSessionCreateInfo info) {
    }

    public void hasMroeMusic(Object music) {
    }

    public void addMusic(int id, String name, String assetsUri) {
    }

    public void showRecordPage(Activity activity, int requestCode, boolean showGuide, FailureCallback callback) {
        try {
            activity.startActivityForResult(new Intent(activity, RecordActivity.class), requestCode);
        } catch (ActivityNotFoundException e) {
            callback.onFailure(-1, e.getMessage());
        }
    }

    public void deleteDraft(Context context, Intent data) {
    }
}
