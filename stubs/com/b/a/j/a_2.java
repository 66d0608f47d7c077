// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: a GET request.
package com.b.a.j;

/** GET: the params go in the URL's query. */
public class a_2<T> extends com.b.a.j.a.d<T, a_2<T>> {

    public a_2(String url) {
        super(url);
    }

    @Override
    protected String method() {
        return "GET";
    }
}
