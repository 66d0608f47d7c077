// Stand-in for Google Play services' task API, reached as com.google.android.gms.b (not served by
// any registry here). Own code: a task that has already completed with a result or a failure.
package com.google.android.gms.b;

import android.os.Handler;
import android.os.Looper;

public class c_2<T> {
    private final T result;
    private final Exception failure;

    public c_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Tells the listener on the main looper that the task is complete. */
    public c_2<T> a(final a_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(c_2.this);
            }
        });
        return this;
    }

    /** The result; throws b_2 if the task failed. */
    public T b() {
        if (failure != null) {
            throw new b_2(failure);
        }
        return result;
    }
}
