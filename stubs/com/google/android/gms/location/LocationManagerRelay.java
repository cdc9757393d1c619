// Part of the play-services-location stand-in (no class of the real library): what the fused
// location provider does, done with android.location.LocationManager. Last location is the newest
// last-known fix over all providers; a request listens on the providers that fit its priority
// (high accuracy: gps and network; balanced and low power: network; no power: passive), at its
// interval, on the given Looper, and ends after its number of updates or its expiration duration.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationManagerRelay {

    /** What a request's fixes and availability are handed to. */
    interface Receiver {
        void onLocation(Location location);

        void onAvailability(boolean available);
    }

    /** Live requests by the app's listener or callback, so that removal finds them. */
    private static final Map<Object, Relay> relays = new HashMap<>();

    private LocationManagerRelay() {
    }

    static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || isNewer(location, newest))) {
                newest = location;
            }
        }
        return newest;
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != b.getElapsedRealtimeNanos()) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    /** A new request for the same listener or callback replaces the earlier one. */
    static void request(Context context, LocationRequest request, Object key, Looper looper, Receiver receiver) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Relay relay = new Relay(manager, key, request, receiver, providersFor(manager, request.priority));
        Relay old;
        synchronized (relays) {
            old = relays.put(key, relay);
        }
        if (old != null) {
            manager.removeUpdates(old);
        }
        Handler handler = new Handler(looper);
        for (String provider : relay.providers) {
            // Each provider sends its own fixes to the one Relay, so a high-accuracy request may
            // get a gps fix and a network fix in turn rather than one fused stream; the interval
            // is only LocationManager's minimum time, and no minimum distance is set.
            manager.requestLocationUpdates(provider, request.intervalMillis, 0f, relay, looper);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                relay.reportAvailability();
            }
        });
        if (request.durationMillis != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    relay.end();
                }
            }, request.durationMillis);
        }
    }

    static void remove(Object key) {
        Relay relay;
        synchronized (relays) {
            relay = relays.get(key);
        }
        if (relay != null) {
            relay.end();
        }
    }

    /** A finished PendingResult whose callback runs on the main thread. */
    static PendingResult<Status> result(final Status status) {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(status);
                    }
                });
            }
        };
    }

    private static List<String> providersFor(LocationManager manager, int priority) {
        List<String> wanted = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority == LocationRequest.PRIORITY_NO_POWER) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.retainAll(manager.getAllProviders());
        // Falling back to passive keeps the request alive on a device that lacks the wanted
        // providers; it then gets only the fixes that other requests bring in.
        if (wanted.isEmpty() && manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        }
        return wanted;
    }

    private static final class Relay implements android.location.LocationListener {
        private final LocationManager manager;
        private final Object key;
        private final Receiver receiver;
        private final List<String> providers;
        private int updatesLeft;
        private boolean ended;
        private Boolean reported;

        Relay(LocationManager manager, Object key, LocationRequest request, Receiver receiver,
              List<String> providers) {
            this.manager = manager;
            this.key = key;
            this.receiver = receiver;
            this.providers = providers;
            this.updatesLeft = request.numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            boolean last;
            synchronized (this) {
                if (ended) {
                    return;
                }
                // Fixes from every provider count against numUpdates: with numUpdates 1 and both
                // gps and network, whichever fix arrives first ends the request.
                last = --updatesLeft <= 0;
            }
            if (last) {
                end();
            }
            receiver.onLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            reportAvailability();
        }

        @Override
        public void onProviderDisabled(String provider) {
            reportAvailability();
        }

        void reportAvailability() {
            boolean available = false;
            for (String provider : providers) {
                available |= manager.isProviderEnabled(provider);
            }
            synchronized (this) {
                // Reported at the start and then only when it changes.
                if (ended || (reported != null && reported == available)) {
                    return;
                }
                reported = available;
            }
            receiver.onAvailability(available);
        }

        void end() {
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
            }
            synchronized (relays) {
                if (relays.get(key) == this) {
                    relays.remove(key);
                }
            }
            manager.removeUpdates(this);
        }
    }
}
