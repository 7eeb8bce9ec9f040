// Stand-in for Play services' OptionalPendingResult (com.google.android.gms:play-services-base).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    /**
     * Always true here; the library may return false.
     */
    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
