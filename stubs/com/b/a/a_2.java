// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the entry points (GET, POST) and the cancel calls.
package com.b.a;

import android.app.Application;

/**
 * a(url) starts a GET and b(url) a POST; a() is the client, whose a(tag) cancels the requests
 * with that tag and j() cancels them all. Requests go to the host in their URL, or to this
 * machine when the system property translator.server.url is set (see ServerUrl).
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public static <T> com.b.a.j.a_2<T> a(String url) {
        return new com.b.a.j.a_2<>(url);
    }

    public static <T> com.b.a.j.b_2<T> b(String url) {
        return new com.b.a.j.b_2<>(url);
    }

    /** Set-up at app start; HttpURLConnection needs none. */
    public void a(Application application) {
    }

    /** Cancels every running request with this tag; they deliver no more callbacks. */
    public void a(Object tag) {
        Dispatcher.cancel(tag);
    }

    /** Cancels every running request. */
    public void j() {
        Dispatcher.cancelAll();
    }
}
