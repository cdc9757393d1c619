/*
 * Completion listener that lets another thread wait for a location. On success it stores the
 * result in the shared reference, and in every case it counts down the latch. A waiter is
 * therefore released even when the task fails, and then finds the reference unchanged.
 */
package app.location.internal;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class LocationTaskListener implements OnCompleteListener {

    public final AtomicReference locationRef;
    public final CountDownLatch latch;


    public LocationTaskListener(AtomicReference locationRef, CountDownLatch latch) {
        this.locationRef = locationRef;
        this.latch = latch;
    }


    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            locationRef.set((Location) task.getResult());
        }
        // Outside the success branch, so an unsuccessful task still releases the waiter.
        latch.countDown();
    }

}
