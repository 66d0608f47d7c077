// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the response handed to a callback.
package com.b.a.i;

/**
 * A finished request: the HTTP status code ({@code -1} when no response came), the body as the
 * callback read it, and the exception when the request failed without a response.
 */
public final class e<T> {
    private final int code;
    private final T body;
    private final Throwable exception;

    public e(int code, T body, Throwable exception) {
        this.code = code;
        this.body = body;
        this.exception = exception;
    }

    /** The body. */
    public T d() {
        return body;
    }

    /** The HTTP status code. */
    public int a() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }
}
