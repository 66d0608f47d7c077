// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: a request over HttpURLConnection, run on a worker thread.
package com.b.a.j.a;

import com.b.a.Dispatcher;
import com.b.a.ServerUrl;
import com.b.a.c.Callback;
import com.b.a.i.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The request every method shares: tag, headers and params. T is the body type, R the request's
 * own type, which the builder calls return.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class d<T, R extends d> {
    private static final int TIMEOUT_MS = 30000;

    protected final String url;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, List<String>> params = new LinkedHashMap<>();
    private Object tag;

    protected d(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** Adds a param; it replaces earlier values of the key unless isReplace is given as false. */
    public R params(String key, String value, boolean... isReplace) {
        List<String> values = params.get(key);
        if (values == null || isReplace.length == 0 || isReplace[0]) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        values.add(value);
        return (R) this;
    }

    /** Sends the request; the callback's own type decides how the body is read. */
    public void execute(Callback<?> callback) {
        start(callback);
    }

    protected abstract String method();

    /** The URL the request goes to, before the server setting is applied. */
    protected String requestUrl() {
        return appendQuery(url, params);
    }

    /**
     * Percent-encodes what may not stand in a URL as it is (spaces, non-ASCII), as HTTP clients do.
     * An already encoded URL keeps its escapes: '%' is left as it is.
     */
    private static String escape(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f) {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    /** Writes the body, if the method has one. */
    protected void writeBody(HttpURLConnection connection) throws IOException {
    }

    private <C> void start(final Callback<C> callback) {
        Dispatcher.enqueue(tag, new Dispatcher.CallWork() {
            @Override
            public void prepare(Dispatcher.Call call) {
                call.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a((d<C, ? extends d>) d.this);
                    }
                });
            }

            @Override
            public void run(Dispatcher.Call call) {
                exchange(call, callback);
            }
        });
    }

    private <C> void exchange(Dispatcher.Call call, final Callback<C> callback) {
        HttpURLConnection connection = null;
        int code = -1;
        try {
            connection = (HttpURLConnection) new URL(escape(ServerUrl.rewrite(requestUrl()))).openConnection();
            call.setConnection(connection);
            connection.setRequestMethod(method());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            writeBody(connection);
            code = connection.getResponseCode();
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            C body;
            try {
                body = callback.convert(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            final e<C> response = new e<>(code, body);
            final boolean success = code >= 200 && code < 300;
            call.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.c(response);
                    } else {
                        callback.b(response);
                    }
                    callback.a();
                }
            });
        } catch (IOException | RuntimeException ex) {
            final e<C> response = new e<>(code, null);
            call.post(new Runnable() {
                @Override
                public void run() {
                    callback.b(response);
                    callback.a();
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Appends the params to the URL's query, after any query the URL already has. */
    protected static String appendQuery(String url, Map<String, List<String>> params) {
        String query = encode(params);
        if (query.isEmpty()) {
            return url;
        }
        if (!url.contains("?")) {
            return url + "?" + query;
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + query;
        }
        return url + "&" + query;
    }

    /** The params as application/x-www-form-urlencoded text. */
    protected static String encode(Map<String, List<String>> params) {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> param : params.entrySet()) {
                for (String value : param.getValue()) {
                    if (out.length() > 0) {
                        out.append('&');
                    }
                    out.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toString();
    }
}
