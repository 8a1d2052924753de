// Stand-in for the Qupai SDK: the recorder page; with no recorder it returns cancelled at once.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.os.Bundle;

public class RecordActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
