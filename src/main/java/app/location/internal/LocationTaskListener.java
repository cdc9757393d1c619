package app.location.internal;

import android.location.Location;

import com.google.android.gms.tasks.f_2;
import com.google.android.gms.tasks.m;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The latch counts down on every outcome, while locationRef is set only on success.
 */
public final class LocationTaskListener implements f_2 {

    public final AtomicReference locationRef;
    public final CountDownLatch latch;


    public LocationTaskListener(AtomicReference locationRef, CountDownLatch latch) {
        this.locationRef = locationRef;
        this.latch = latch;
    }


    @Override
    public final void a(m task) {
        AtomicReference ar = this.locationRef;
        CountDownLatch latch = this.latch;
        // On failure or cancellation the reference keeps its previous value, but a waiter on the
        // latch is still released.
        if (task.v()) {
            ar.set((Location) task.r());
        }
        latch.countDown();
    }

}
