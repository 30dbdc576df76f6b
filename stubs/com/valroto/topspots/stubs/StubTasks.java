// Helper of the stand-ins for outside services (no real service behind it): makes the
// com.google.android.gms.tasks.Task answers they give, completed on the main thread the way the
// real clients complete theirs, and posts their other callbacks there.
package com.valroto.topspots.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class StubTasks {

    private StubTasks() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /** A task that succeeds with value once the main thread gets to it. */
    public static <T> Task<T> answer(final T value) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(value);
            }
        });
        return source.getTask();
    }

    /** A task that fails with exception once the main thread gets to it. */
    public static <T> Task<T> fail(final Exception exception) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                source.setException(exception);
            }
        });
        return source.getTask();
    }
}
