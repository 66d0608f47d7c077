// Stand-in for the HTTP library the app reaches as com.b.a (not served by any registry here).
// Own code: the callback that saves the body to a file.
package com.b.a.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes the body to the file fileName in the folder dir and hands that File on as the body. */
public abstract class c_2 extends Callback<File> {
    private final String dir;
    private final String fileName;

    public c_2(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public File convert(InputStream body) throws IOException {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        File file = new File(folder, fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            if (body != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            out.close();
        }
        return file;
    }
}
