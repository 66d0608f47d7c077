// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: points a request at this machine when the setting translator.server.url is given.
package com.b.a;

/**
 * With the system property {@code translator.server.url} set (for example
 * {@code http://127.0.0.1:8123}), {@code https://HOST/PATH?QUERY} becomes
 * {@code ${translator.server.url}/HOST/PATH?QUERY}: the original host stays as the first path
 * segment. Without it, or for a URL that already starts with it, the URL is returned unchanged.
 */
public final class ServerUrl {
    public static final String PROPERTY = "translator.server.url";

    private ServerUrl() {
    }

    public static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null || url.startsWith(base)) {
            // a URL already sent here (TtsUrlBuilder applies the same rewrite) stays as it is
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int hostStart = schemeEnd + 3;
        int hostEnd = hostStart;
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        String host = url.substring(hostStart, hostEnd);
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + host + url.substring(hostEnd);
    }
}
