/*
 * Checks where LogUlit writes on external storage and how it joins or replaces content, reading
 * each file back as UTF-8 relative to the external storage directory.
 */
package tspl;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUlitTest {

    @Before
    public void mount() {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()), "UTF-8");
    }

    @Test
    public void appendsLinesToTheDefaultLog() throws Exception {
        LogUlit.writeFileToSDCard("first".getBytes());
        LogUlit.writeFileToSDCard("second".getBytes());
        // The one-argument form appends each call to HPRT_SDK/SDK_log.txt with a trailing newline.
        assertEquals("first\nsecond\n", read("HPRT_SDK/SDK_log.txt"));
    }

    @Test
    public void emptyFolderAndNameFallBackAndOverwriteReplaces() throws Exception {
        // An empty folder writes at the storage root and an empty name falls back to SDK_log.txt;
        // these five-argument calls add no newline.
        LogUlit.writeFileToSDCard("root".getBytes(), "", "root.txt", true, false);
        assertEquals("root", read("root.txt"));
        LogUlit.writeFileToSDCard("old content".getBytes(), "logs", "", true, true);
        // With the flags false, true the earlier content is replaced, leaving only new.
        LogUlit.writeFileToSDCard("new".getBytes(), "logs", "", false, true);
        assertEquals("new", read("logs/SDK_log.txt"));
    }
}
