/*
 * Pending call that, when executed against a client, removes location updates under the listener
 * key that FusedLocationApiImpl returns for this call; the api argument is not stored.
 */
package app.location.internal;

import android.os.RemoteException;

final class RemoveRequestCall extends LocationApiCall {

    RemoveRequestCall(FusedLocationApiImpl api, com.google.android.gms.common.api.k apiClient) {
        super(apiClient);
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) throws RemoteException {
        ((GmsLocationClient) client).removeLocationUpdatesByKey(FusedLocationApiImpl.getListenerKey(this));
    }
}
