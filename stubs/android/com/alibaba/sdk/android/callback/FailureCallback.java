// Stand-in for the Alibaba (Baichuan) SDK: a failed call.
package com.alibaba.sdk.android.callback;

public interface FailureCallback {
    void onFailure(int code, String msg);
}
