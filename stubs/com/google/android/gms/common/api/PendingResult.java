// Stand-in for Play services' PendingResult (com.google.android.gms:play-services-base). The stand-in
// sign-in answers at once, so the result is always there and the callback runs when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
