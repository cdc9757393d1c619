/*
 * Periodic WorkManager job that runs the profile checks. doWork asks WorkManager to run it in the
 * foreground with the service's status notification, then runs ProfileChecker against the live
 * DNDService if there is one, or else the application context. getForegroundInfoAsync supplies the
 * same ForegroundInfo when WorkManager requests it.
 */
package org.calvanix.autodonotdisturb.background;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class BackgroundWorker extends Worker {
    public BackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params){
        super(context,params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The returned future is not awaited, so the checks start at once.
        setForegroundAsync(DNDService.createForegroundNotification(getApplicationContext()));
        ProfileChecker.runProfileChecksNow(DNDService.getServiceOrContext(getApplicationContext()));
        // Success is reported whatever the checks found, so WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ForegroundInfo>(){
            @Nullable
            @Override
            public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<ForegroundInfo> completer) throws Exception {
                // The completer is set inside attachCompleter itself, so the returned future is
                // already done; returning null only omits a debug label.
                completer.set(DNDService.createForegroundNotification(getApplicationContext()));
                return null;
            }
        });
    }
}
