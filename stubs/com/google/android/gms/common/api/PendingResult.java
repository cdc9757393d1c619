// Stand-in for play-services-base's PendingResult: the result of a GoogleApiClient call, handed to
// the callback given to setResultCallback.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /** The callback runs on the main thread once the result is there. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
