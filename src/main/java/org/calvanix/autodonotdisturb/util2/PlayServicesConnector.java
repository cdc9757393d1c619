/*
 * Queues work that needs a connected Google API client with the location API and runs it once the
 * client connects. execute queues a task on an AsyncTask background thread, then connectThenRun
 * builds the client on first use if Play Services is available. It either starts a connect or, if
 * already connected, runs the queue at once. onConnected drains the queue. A connection failure, a
 * suspension or an unavailable client calls each queued task's failure callback instead.
 */
package org.calvanix.autodonotdisturb.util2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.calvanix.autodonotdisturb.logging.RollingLog;

import java.util.ArrayList;
import java.util.List;

public class PlayServicesConnector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once by getOrCreateClient and kept for the connector's life; destroy disconnects it
     * but does not clear it.
     */
    private GoogleApiClient client;

    /**
     * Volatile so a destroy on one thread is seen by execute and by queued background steps on
     * other threads.
     */
    private volatile boolean destroyed = false;

    /**
     * FIFO queue; every read and change happens while taskLock is held.
     */
    private volatile List<PendingTask> pendingTasks;

    private final Object taskLock = new Object();
    /**
     * Held around the connected check and connect call in connectThenRun; runPendingTasks calls
     * connect without it.
     */
    private final Object connectLock = new Object();

    public PlayServicesConnector() {
        pendingTasks = new ArrayList<>();
    }

    /**
     * One queued request: onSuccess receives the connected client, and onFailure always receives
     * null.
     */
    private static class PendingTask {
        private Callback<GoogleApiClient> onSuccess;
        private Callback<Void> onFailure;
    }

    private void connectThenRun(Context context) {
        // A null client means Play Services is unavailable, so the queued tasks fail at once.
        GoogleApiClient client = this.getOrCreateClient(context);
        if(client == null) {
            this.failPendingTasks();
        } else {
            synchronized (this.connectLock) {
                if (!client.isConnected()) {
                    // Tasks stay queued; onConnected, or a failure or suspension callback, handles
                    // them after this attempt.
                    client.connect();
                    return;
                }
            }
            // Already connected, so the queue runs on this background thread.
            this.runPendingTasks();
        }
    }

    // Runs queued tasks; if the client is not connected yet, connects instead and leaves them queued
    private void runPendingTasks() {
        boolean connect = false;
        try{
            synchronized (this.taskLock) {
                GoogleApiClient client = this.client;
                if(client == null ) {
                    // With no client, the queue is failed, so the loop below finds nothing to run.
                    this.failPendingTasks();
                } else if(!client.isConnected()) {
                    // The connect is deferred to the finally block so it runs after taskLock is
                    // released.
                    connect = true;
                    return;
                }
                // Each task is removed in finally whether onSuccess returned or threw. A throwing
                // onSuccess has its onFailure called with null.
                while(!this.pendingTasks.isEmpty()) {
                    PendingTask next = this.pendingTasks.get(0);
                    try {
                        next.onSuccess.accept(this.client);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        Log.e(AppReset.TAG, "Error with API task!", ex);
                        next.onFailure.accept(null);
                    } finally {
                        this.pendingTasks.remove(next);
                    }
                }
            }
        } finally {
            if(connect) {
                this.client.connect();
            }
        }
    }

    private GoogleApiClient getOrCreateClient(Context context) {
        // A failed availability check leaves client null, so the next call checks availability
        // again.
        if(this.client != null) {
            return this.client;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if(availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            this.client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        return this.client;
    }

    private void failPendingTasks() {
        synchronized (this.taskLock) {
            while(!this.pendingTasks.isEmpty()) {
                PendingTask next = this.pendingTasks.get(0);
                try {
                    // An exception from onFailure is logged, and also written to RollingLog when a
                    // client exists; the task is still removed.
                    next.onFailure.accept(null);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    GoogleApiClient client = this.client;
                    if(client != null) {
                        RollingLog.getInstance(client.getContext()).logMessage(
                                 "Failed to connect to Play Services to exec task!", false);
                    }

                    Log.e(AppReset.TAG, "Error with API fail callback!", ex);
                } finally {
                    this.pendingTasks.remove(next);
                }
            }
        }
    }

    /**
     * Both a suspension and a connection failure fail every queued task rather than keep them for
     * a later connect.
     */
    @Override
    public void onConnectionSuspended(int i) {
        this.failPendingTasks();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        this.failPendingTasks();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // When the callback arrives on the main looper thread, the queue runs on a new thread, so
        // task callbacks and any wait for taskLock stay off it. Otherwise the queue runs on the
        // calling thread.
        if(this.client != null &&
                Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            Thread runThread = new Thread() {
                @Override
                public void run() {
                    runPendingTasks();
                }
            };
            runThread.start();
        } else {
            this.runPendingTasks();
        }
    }

    public void execute(Context contextArg,
                         Callback<GoogleApiClient> onSuccess,
                         Callback<Void> onFailure) {
        // After destroy, the request is dropped and neither callback is called.
        if(this.destroyed) {
            return;
        }
        PendingTask task = new PendingTask();
        task.onSuccess = onSuccess;
        task.onFailure = onFailure;

        // The context is passed as objects[0] and the task as objects[1]; queueing and connecting
        // happen on the AsyncTask background thread.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                // A destroy() that came before this step drops the task as well.
                if (destroyed) {
                    return null;
                }
                synchronized (taskLock) {
                    pendingTasks.add((PendingTask) objects[1]);
                }
                connectThenRun((Context) objects[0]);
                return null;
            }
        }.execute(contextArg, task);
    }

    /**
     * Only creates the client if needed; does not connect or run any pending tasks
     */
    public void connect(Context context) {
        this.getOrCreateClient(context);
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public void destroy() {
        // Tasks already queued are neither run nor failed here.
        this.destroyed = true;

        GoogleApiClient client = this.client;
        if(client != null) {
            client.disconnect();
        }
    }

}
