// Stand-in for the Samsung in-app purchase library's ErrorVo: an error code (0 = none) and a text.
package com.sec.android.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
