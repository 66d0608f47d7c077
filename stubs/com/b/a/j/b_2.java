// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: a POST request.
package com.b.a.j;

/** POST: the params go in a form or multipart body, or in the query after isSpliceUrl(true). */
public class b_2<T> extends com.b.a.j.a.BodyRequest<T, b_2<T>> {

    public b_2(String url) {
        super(url);
    }

    @Override
    protected String method() {
        return "POST";
    }
}
