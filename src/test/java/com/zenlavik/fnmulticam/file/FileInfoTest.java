/*
 * Checks two things FileInfo and FileManager do with real files in a temporary folder: reading a
 * video's cam type from a small box structure, and deleting a local folder. The box helper builds
 * MP4-style boxes nested as moov holding trak holding otus, and the otus body carries the cam
 * type's ordinal. An empty file must give TYPE_NOT_DEFINE. The delete test starts the asynchronous
 * delete and polls until the folder is gone.
 */
package com.zenlavik.fnmulticam.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenlavik.fnmulticam.AppContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    /**
     * Fresh for each test and removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each box is a 4-byte big-endian size that counts the 8 header bytes, then the 4-character
     * type, then the body. A 2-byte otus body gives size 10, its trak 18 and the moov 26.
     */
    private static void box(java.io.ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        int size = 8 + body.length;
        out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
    }

    @Test
    public void videoCamTypeComesFromItsOtusBox() throws Exception {
        // AppContext is initialised before FileInfo is used.
        AppContext.init(RuntimeEnvironment.getApplication());
        java.io.ByteArrayOutputStream otus = new java.io.ByteArrayOutputStream();
        // The body is a zero byte followed by the ordinal of TYPE_DUAL_CAM.
        box(otus, "otus", new byte[]{0, (byte) FileInfo.CamType.TYPE_DUAL_CAM.ordinal()});
        java.io.ByteArrayOutputStream trak = new java.io.ByteArrayOutputStream();
        box(trak, "trak", otus.toByteArray());
        java.io.ByteArrayOutputStream moov = new java.io.ByteArrayOutputStream();
        box(moov, "moov", trak.toByteArray());
        File video = tmp.newFile("CLIP0001.MP4");
        Files.write(video.toPath(), moov.toByteArray());

        // The cam type must be found through the enclosing moov and trak boxes.
        assertEquals(FileInfo.CamType.TYPE_DUAL_CAM, new FileInfo(video).camType);
        // A new, empty file has no boxes at all.
        assertEquals(FileInfo.CamType.TYPE_NOT_DEFINE, new FileInfo(tmp.newFile("CLIP0002.MP4")).camType);
    }

    /** With NMEA sidecars on, a phone folder whose path has no dot is still deleted. */
    @Test
    public void localDeleteRemovesAFolderWithoutADot() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        // Both AppContext and FileManager are initialised with the application before getInstance
        // is used.
        FileManager.init(RuntimeEnvironment.getApplication());
        File dir = tmp.newFolder("trip");
        // The folder's absolute path must contain no dot, which is the case under test.
        assertEquals(-1, dir.getAbsolutePath().indexOf('.'));
        // The two leading arguments are passed as null.
        FileManager.getInstance().deleteFilesAsync(null, null, new FileInfo(dir));
        // Polls up to 200 times at 10 ms, about two seconds, because the delete runs
        // asynchronously.
        for (int i = 0; i < 200 && dir.exists(); i++) Thread.sleep(10);
        assertFalse(dir.exists());
    }
}
