// Stand-in for Google Play services' task API, reached as com.google.android.gms.b (not served by
// any registry here). Own code: thrown when the result of a failed task is read.
package com.google.android.gms.b;

public class b_2 extends RuntimeException {
    public b_2(Throwable cause) {
        super(cause);
    }
}
