/*
 * Decodes geofencer callback transactions into calls on GeofencerCallbacks. Codes 1 and 2 each
 * read a status int followed by a string array, and code 3 reads a status int followed by a
 * PendingIntent. Each of these paths calls enforceNoDataAvail before dispatching and then returns
 * true. Unknown codes return false without touching the parcel.
 */
package app.location.internal;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class GeofencerCallbackStub extends BinderStub implements GeofencerCallbacks {

    public GeofencerCallbackStub() {
        super("com.google.android.gms.location.internal.IGeofencerCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        // Read order must match the sender's write order: the int always comes first, then the
        // payload.
        switch (code) {
            case 1: {
                int statusCode = in.readInt();
                String[] requestIds = in.createStringArray();
                ParcelHelper.enforceNoDataAvail(in);
                onAddGeofencesResult(statusCode, requestIds);
                break;
            }
            case 2: {
                int statusCode = in.readInt();
                String[] requestIds = in.createStringArray();
                ParcelHelper.enforceNoDataAvail(in);
                onRemoveGeofencesByRequestIdsResult(statusCode, requestIds);
                break;
            }
            case 3: {
                int geofenceStatus = in.readInt();
                // PendingIntent.CREATOR is what lets readParcelable rebuild the intent from the
                // parcel.
                PendingIntent pendingIntent = (PendingIntent) ParcelHelper.readParcelable(in, PendingIntent.CREATOR);
                ParcelHelper.enforceNoDataAvail(in);
                onRemoveGeofencesByPendingIntentResult(geofenceStatus, pendingIntent);
                break;
            }
            // The parcel is left unread and false is reported.
            default:
                return false;
        }
        return true;
    }

}
