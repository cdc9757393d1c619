/*
 * Turns a finished task into a Status for the stored callback. When task.v() is true, Status.A
 * goes to b. When t() is true, Status.E goes to a. Otherwise a b_2 exception supplies its own
 * status through a(), and any other exception maps to Status.C.
 */
package app.location.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.e_2.b_2;
import com.google.android.gms.tasks.f_2;
import com.google.android.gms.tasks.m;

public final class StatusCompleteListener implements f_2 {
    public final b_2 callback;

    @Override
    public final void a(m task) {
        // v() is checked before t(), so a task for which both are true reports through b.
        if (task.v()) {
            callback.b(Status.A);
        } else if (task.t()) {
            callback.a(Status.E);
        } else {
            Exception exception = task.q();
            if (exception instanceof com.google.android.gms.common.api.b_2) {
                callback.a(((com.google.android.gms.common.api.b_2) exception).a());
            } else {
                callback.a(Status.C);
            }
        }
    }

    public StatusCompleteListener(b_2 callback) {
        this.callback = callback;
    }
}
