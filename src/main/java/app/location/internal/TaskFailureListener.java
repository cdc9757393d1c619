/*
 * Listener that acts only when task.v() is false: it then passes the task's q() exception to d on
 * the stored source, and otherwise does nothing.
 */
package app.location.internal;

import com.google.android.gms.tasks.f_2;
import com.google.android.gms.tasks.m;
import com.google.android.gms.tasks.n;

public final class TaskFailureListener implements f_2 {
    public final n taskSource;

    public TaskFailureListener(n taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void a(m task) {
        int i = GmsLocationClient.MIN_VERSION;
        if (!task.v()) {
            Exception exception = task.q();
            if (exception == null) {
                exception.getClass();
            }
            taskSource.d(exception);
        }
    }
}
