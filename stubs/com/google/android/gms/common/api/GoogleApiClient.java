// Stand-in for play-services-base's GoogleApiClient with its Builder, ConnectionCallbacks and
// OnConnectionFailedListener: connect() connects (there is no Play services process to bind) and
// calls back onConnected on the main thread, as the real client does once it is bound.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            // The API is not recorded, so build() never fails for lack of one, while the library's
            // build() rejects a builder with no API added.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this) {
            };
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private volatile int state = DISCONNECTED;

    GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public void connect() {
        synchronized (this) {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    // A disconnect() in between cancels the connection.
                    if (state != CONNECTING) {
                        return;
                    }
                    state = CONNECTED;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public Context getContext() {
        return context;
    }
}
