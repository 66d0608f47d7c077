/*
 * Guards BitmapUtils.decodeScaled against leaving its source file open. The test writes a small
 * JPEG, decodes it twice with the argument 20, then counts the process's descriptors that point at
 * the file. openDescriptors reads the symbolic links under /proc/self/fd, a Linux path, so the
 * test needs a Linux host.
 */
package com.solvonex.translator.helper;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The picture a photo page decodes, scaled down, before it writes it back. */
@RunWith(RobolectricTestRunner.class)
public class BitmapJobsTest {

    /** The file descriptors this process holds open on the file. */
    private static int openDescriptors(File file) throws Exception {
        int open = 0;
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // Each descriptor entry links to the path it holds open; a match on the
                    // absolute path counts as one open descriptor.
                    if (Files.readSymbolicLink(descriptor).toString().equals(file.getAbsolutePath())) {
                        open++;
                    }
                } catch (Exception gone) {
                    // closed while listed
                }
            }
        }
        return open;
    }

    @Test
    public void decodingAPictureLeavesNoFileOpen() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×30 bitmap compressed at quality 90 gives decodeScaled a real JPEG file to open.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertNotNull(BitmapUtils.decodeScaled(picture.getAbsolutePath(), 20));
        // Decoding twice means a leak of one descriptor per call would show as 2, against the
        // expected 0.
        assertNotNull(BitmapUtils.decodeScaled(picture.getAbsolutePath(), 20));
        assertEquals(0, openDescriptors(picture));
    }
}
