// Stand-in for the QQ SDK: a failed share.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
}
