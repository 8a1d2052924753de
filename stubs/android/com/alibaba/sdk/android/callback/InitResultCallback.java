// Stand-in for the Alibaba (Baichuan) SDK: the outcome of init.
package com.alibaba.sdk.android.callback;

public interface InitResultCallback extends FailureCallback {
    void onSuccess();
}
