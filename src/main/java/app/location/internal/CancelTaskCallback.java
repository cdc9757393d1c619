/*
 * Listener whose b() calls cancel() on the stored r object and swallows any RemoteException, so
 * the callback itself never throws it.
 */
package app.location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.internal.r;
import com.google.android.gms.tasks.i;

public final class CancelTaskCallback implements i {
    public final r cancelable;

    public CancelTaskCallback(r cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public final void b() {
        int i = GmsLocationClient.MIN_VERSION;
        try {
            cancelable.cancel();
        } catch (RemoteException unused) {
        }
    }
}
