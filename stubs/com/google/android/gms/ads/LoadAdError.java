// A stand-in for Google Mobile Ads' LoadAdError: the error of a failed ad load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + getCode() + ", message=" + getMessage() + "}";
    }
}
