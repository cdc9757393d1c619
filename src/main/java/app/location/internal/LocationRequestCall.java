/*
 * Call object that, when b is invoked with a client and a source, forwards the stored listener and
 * token to requestLocationUpdates on that client, together with the source.
 */
package app.location.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.v;
import com.google.android.gms.location.h_2;
import com.google.android.gms.tasks.a_2;
import com.google.android.gms.tasks.n;

public final class LocationRequestCall implements v {

    public final h_2 listener;
    public final a_2 token;

    public LocationRequestCall(h_2 listener, a_2 token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public final void b(Object clientObject, Object taskSource) throws RemoteException {
        // Both arguments arrive as Object and are cast, so passing any other types throws
        // ClassCastException.
        GmsLocationClient client = (GmsLocationClient) clientObject;
        n source = (n) taskSource;
        com.google.android.gms.common.api.a_2 api = FusedLocationClient.API;
        client.requestLocationUpdates(listener, token, source);
    }
}
