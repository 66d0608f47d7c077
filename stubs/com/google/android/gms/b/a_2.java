// Stand-in for Google Play services' task API, reached as com.google.android.gms.b (not served by
// any registry here). Own code: the listener told when a task completes.
package com.google.android.gms.b;

public interface a_2<T> {
    void a(c_2<T> task);
}
