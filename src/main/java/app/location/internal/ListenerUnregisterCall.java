/*
 * Listener whose b() asks the stored client to unregister the listener under listenerKey, passing
 * true and a fresh n that nothing here keeps. Any RemoteException is swallowed, so the callback
 * never throws it.
 */
package app.location.internal;

import android.os.RemoteException;

import com.google.android.gms.tasks.i;
import com.google.android.gms.tasks.n;

public final class ListenerUnregisterCall implements i {
    public final GmsLocationClient client;
    public final com.google.android.gms.common.api.internal.n.a_2 listenerKey;

    public ListenerUnregisterCall(GmsLocationClient client, com.google.android.gms.common.api.internal.n.a_2 listenerKey) {
        this.client = client;
        this.listenerKey = listenerKey;
    }

    @Override
    public final void b() {
        try {
            client.unregisterListener(listenerKey, true, new n<>());
        } catch (RemoteException unused) {
        }
    }
}
