// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the response handed to a callback.
package com.b.a.i;

/**
 * A finished request: the HTTP status code ({@code -1} when no response came) and the body as the
 * callback read it.
 */
public final class e<T> {
    private final int code;
    private final T body;

    public e(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /** The body. */
    public T d() {
        return body;
    }

    /** The HTTP status code. */
    public int a() {
        return code;
    }
}
