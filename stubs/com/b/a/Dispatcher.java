// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the worker threads, the main-looper delivery and the list of running requests.
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on worker threads and posts their callbacks to the main looper. A cancelled
 * request delivers no further callbacks.
 */
public final class Dispatcher {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "http-stand-in");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final List<Call> CALLS = new ArrayList<>();

    private Dispatcher() {
    }

    /** One running request: its tag, its connection once open, and whether it was cancelled. */
    public static final class Call {
        private final Object tag;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Call(Object tag) {
            this.tag = tag;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setConnection(HttpURLConnection connection) {
            this.connection = connection;
            if (cancelled) {
                connection.disconnect();
            }
        }

        /** Runs the action on the main looper unless the request is cancelled by then. */
        public void post(final Runnable action) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        action.run();
                    }
                }
            });
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /** Registers a request under its tag and runs the work on a worker thread. */
    public static Call enqueue(Object tag, final CallWork callWork) {
        final Call call = new Call(tag);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        callWork.prepare(call);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!call.isCancelled()) {
                        callWork.run(call);
                    }
                } finally {
                    // Removed after the callbacks posted before it, so a cancel made until then
                    // still stops them.
                    call.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (CALLS) {
                                CALLS.remove(call);
                            }
                        }
                    });
                }
            }
        });
        return call;
    }

    /** The work of one request: prepare runs on the calling thread, run on a worker. */
    public interface CallWork {
        void prepare(Call call);

        void run(Call call);
    }

    static void cancel(Object tag) {
        synchronized (CALLS) {
            for (Call call : CALLS) {
                if (tag == null ? call.tag == null : tag.equals(call.tag)) {
                    call.cancel();
                }
            }
        }
    }

    static void cancelAll() {
        synchronized (CALLS) {
            for (Call call : CALLS) {
                call.cancel();
            }
        }
    }
}
