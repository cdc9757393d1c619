/*
 * Exposes activity-recognition operations, each built the same way: a call object holding the
 * arguments is placed in a builder chain from a0.a(), tagged with its own constant through f, and
 * submitted through the inherited V or P, whose result is returned. Both constructors hand the
 * same static API instance to the superclass, so every client made here shares clientKey. Before
 * submission, k gives Y() to its callback, and w gives Y() to the object it builds.
 */
package app.location.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.a0;
import com.google.android.gms.tasks.m;

/**
 * The main entry point for interacting with activity recognition.
 */
public final class ActivityRecognitionClientImpl
        extends com.google.android.gms.common.api.j
        implements com.google.android.gms.location.c_2 {

    /**
     * Static, so every API lookup made through any instance uses this one key object.
     */
    static final a_2.g_2 clientKey = new a_2.g_2<>();

    /**
     * Built once from a name string, a builder and clientKey; both constructors pass this instance
     * to the superclass.
     */
    public static final a_2 API = new a_2<>("ActivityRecognition.API", new ActivityRecognitionClientBuilder(), ActivityRecognitionClientImpl.clientKey);

    public ActivityRecognitionClientImpl(Activity activity) {
        super(activity, API, a_2.d_2.h, com.google.android.gms.common.api.j.a_2.a);
    }

    public ActivityRecognitionClientImpl(Context context) {
        super(context, API, a_2.d_2.h, com.google.android.gms.common.api.j.a_2.a);
    }

    @Override
    public final m<Void> h(PendingIntent callbackIntent) {
        // The intent is captured in its own call object and submitted through V; i and u follow
        // the same pattern with different call classes and constants.
        return V(a0.a().c(new RemoveActivityUpdatesCall(callbackIntent)).f(2402).a());
    }

    @Override
    public final m<Void> i(PendingIntent callbackIntent) {
        return V(a0.a().c(new RemoveActivityTransitionUpdatesCall(callbackIntent)).f(2411).a());
    }

    @Override
    public final m<Void> k(com.google.android.gms.location.f_2 callback, PendingIntent pendingIntent) {
        // The callback receives Y() before the call object captures it, so the submitted call
        // holds the already-updated callback.
        callback.O0(Y());
        return V(a0.a().c(new RequestActivityUpdatesCall(callback,pendingIntent)).f(2405).a());
    }

    @Override
    public final m<Void> u(PendingIntent callbackIntent) {
        return V(a0.a().c(new RemoveActivityUpdatesIntentCall(callbackIntent)).f(2406).a());
    }

    @Override
    public final m<Void> v(PendingIntent callbackIntent, com.google.android.gms.location.i0 request){
        // Only this method checks its intent argument before building a call, using the message
        // given here.
        com.google.android.gms.common.internal.z.q(callbackIntent, "PendingIntent must be specified.");
        // Unlike the other methods, this one passes the client itself into its call object, adds
        // g1.b through e, and submits through P rather than V.
        return P(a0.a().c(new RequestActivityTransitionUpdatesCall(this, callbackIntent, request)).e(com.google.android.gms.location.g1.b).f(2410).a());

    }


    @Override
    public final m<Void> w(long detectionIntervalMillis, PendingIntent pendingIntent) {
        // The interval goes through a builder; the built object then receives Y() before the call
        // object wraps it.
        com.google.android.gms.location.j0 builder = new com.google.android.gms.location.j0();
        builder.a(detectionIntervalMillis);
        com.google.android.gms.location.v0 requests = builder.b();
        requests.C0(Y());
        return V(a0.a().c(new RequestActivityTransitionCall(requests, pendingIntent)).f(2401).a());
    }
}
