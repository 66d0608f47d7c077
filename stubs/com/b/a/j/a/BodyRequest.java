// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: a request with a body (form or multipart).
package com.b.a.j.a;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The params go in the body as a form, or in the URL's query after isSpliceUrl(true). With
 * files (params(key, file)) the body is multipart/form-data: the params (unless in the query)
 * and the files, each part under its key.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BodyRequest<T, R extends BodyRequest> extends d<T, R> {
    private final Map<String, List<File>> files = new LinkedHashMap<>();
    private boolean spliceUrl;

    protected BodyRequest(String url) {
        super(url);
    }

    /** true puts the params in the URL's query instead of the body. */
    public R isSpliceUrl(boolean spliceUrl) {
        this.spliceUrl = spliceUrl;
        return (R) this;
    }

    /** Adds a file part under key. */
    public R params(String key, File file) {
        List<File> list = files.get(key);
        if (list == null) {
            list = new ArrayList<>();
            files.put(key, list);
        }
        list.add(file);
        return (R) this;
    }

    @Override
    protected String requestUrl() {
        return spliceUrl ? appendQuery(url, params) : url;
    }

    @Override
    protected void writeBody(HttpURLConnection connection) throws IOException {
        if (!files.isEmpty()) {
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                if (!spliceUrl) {
                    for (Map.Entry<String, List<String>> param : params.entrySet()) {
                        for (String value : param.getValue()) {
                            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                    + param.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
                            out.write((value == null ? "" : value).getBytes("UTF-8"));
                            out.write("\r\n".getBytes("UTF-8"));
                        }
                    }
                }
                for (Map.Entry<String, List<File>> part : files.entrySet()) {
                    for (File file : part.getValue()) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                + part.getKey() + "\"; filename=\"" + file.getName()
                                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        copy(file, out);
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                }
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } else if (!spliceUrl && !params.isEmpty()) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(encode(params).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
