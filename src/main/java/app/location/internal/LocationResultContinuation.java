/*
 * Continuation that copies a finished task's outcome into the stored source. When task.v() is
 * true, the r() value is cast to Location and passed to e; otherwise the q() exception is passed
 * to d. Both paths return null.
 */
package app.location.internal;

import android.location.Location;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.tasks.c_2;
import com.google.android.gms.tasks.m;
import com.google.android.gms.tasks.n;

public final class LocationResultContinuation implements c_2 {
    public final n taskSource;

    public LocationResultContinuation(n taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final Object a(m task) {
        a_2 api = FusedLocationClient.API;
        if (task.v()) {
            taskSource.e((Location) task.r());
            return null;
        }
        Exception exception = task.q();
        if (exception == null) {
            exception.getClass();
        }
        taskSource.d(exception);
        return null;
    }
}
