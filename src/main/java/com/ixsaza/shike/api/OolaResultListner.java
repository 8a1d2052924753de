/*
 * Receives API answers. onCompleted gets the parsed JSON and its code, while onError is optional
 * and does nothing unless overridden.
 */
package com.ixsaza.shike.api;

import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * 接口结果回调,在主线程调用
 */
public abstract class OolaResultListner {
    public abstract void onCompleted(JsonObject result, int code);

    public void onError(@Nullable Exception e) {
    }
}
