/*
 * Call object that, when b is invoked with a client and a source, asks that client to remove
 * location updates for the stored PendingIntent, passing the source and null.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.v;
import com.google.android.gms.tasks.n;

public final class PendingIntentRemoteCall implements v {

    public final PendingIntent pendingIntent;

    public PendingIntentRemoteCall(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void b(Object clientObject, Object taskSource) throws RemoteException {
        // Both casts throw ClassCastException if other types are passed.
        GmsLocationClient client = (GmsLocationClient) clientObject;
        n source = (n) taskSource;
        a_2 api = FusedLocationClient.API;
        client.removeLocationUpdates(pendingIntent, source, null);
    }
}
