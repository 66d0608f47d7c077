// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the callback every request reports to, on the main looper.
package com.b.a.c;

import com.b.a.i.e;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callbacks of one request, all on the main looper: a(request) when it starts, c(response) on a
 * 2xx answer, b(response) on any other answer or a failure, then a() when it is over. convert
 * reads the body (on the worker thread).
 */
public abstract class Callback<T> {

    /** Start. */
    public void a(com.b.a.j.a.d<T, ? extends com.b.a.j.a.d> request) {
    }

    /** Success. */
    public abstract void c(e<T> response);

    /** Error: the response code and body, or the exception. */
    public void b(e<T> response) {
    }

    /** Finish, after success or error. */
    public void a() {
    }

    /** Reads the body; the stream is null when the answer has none. */
    public abstract T convert(InputStream body) throws IOException;
}
