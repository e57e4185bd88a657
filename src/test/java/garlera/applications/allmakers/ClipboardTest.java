/*
 * Runs one AppLauncher script and checks the engine's clipboard files, the transcript of libIO
 * calls and the system clipboard. The part up to "end" is what the engine sends: cmd lines are
 * commands, and a waitfor line holds the script until that libIO reply arrives. After "end", host
 * and user lines act on the device, for example a sibling app's clip or plain text copied by
 * another app. The clip files sit in the cbdata folder under external storage and are named after
 * the package.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B1: the clipboard shared with sibling apps (18-20, 44-46, libIO 9). */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Test
    public void clipFilesSystemClipboardAndChangesReachTheEngine() throws Exception {
        AppLauncher launcher = new AppLauncher();
        // Commands 19 write the clip in two chunks, "CHUNK-ONE" and "-TWO", and 20 finishes it;
        // the later 45 commands ask for clips, each with its own pair of ids that its waitfor
        // expects back.
        String t = launcher.runScript("stage 8\n"
                + "cmd 18\ncmd 19 i:1 i:0 s8:\"CHUNK-ONE\"\ncmd 19 i:2 i:0 s8:\"-TWO\"\ncmd 20 i:8 i:13 i:2 i:0\n"
                + "waitfor 9\ncmd 44 i:16384 i:15 i:16\ncmd 45 i:8 i:17 i:18\nwaitfor 41 i:17 i:18\n"
                + "cmd 46 s16:\"Grüße\"\ncmd 45 i:1 i:19 i:20\nwaitfor 12 i:19 i:20\n"
                + "waitfor 9\ncmd 45 i:1 i:23 i:24\nwaitfor 12 i:23 i:24\nend\n"
                + "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\nuser: wait 2000\n"
                + "host: clip smdata garlera.applications.office.sheets\nuser: wait 2000\n"
                + "host: clip \"from another app\"\n");
        String pkg = launcher.activity().getPackageName();
        File cb = new File(Environment.getExternalStorageDirectory(), "GarleRa/Settings/cbdata");
        // The first 12 bytes of the chunk file are a header; the chunk's text follows.
        assertEquals("CHUNK-ONE", new String(Files.readAllBytes(new File(cb, pkg + ".smclip.1").toPath()), "UTF-8").substring(12));
        assertEquals(20, new File(cb, pkg + ".smclip.0").length());
        assertTrue(!new File(cb, pkg + ".smclip.e").exists()); // 20 clears the ".e" marker
        // the sibling's clip: reported, available, read in chunks (size, [lo][hi][offset] + bytes, end)
        int sibling = t.indexOf("host> clip smdata");
        // The search starts at the host's clip line, so the libIO 9 notice must come after the
        // sibling's clip, not earlier.
        assertTrue(t, sibling > 0 && t.indexOf("java> libIO 9 len=0", sibling) > 0);
        assertTrue(t, t.contains("libIO 33 len=12 id=15 arg=16 result=1"));
        // The reported size is 13: "CHUNK-ONE" is 9 bytes and "-TWO" 4.
        assertTrue(t, t.contains("libIO 25 len=12 dwords=[17 18 13]"));
        assertTrue(t, t.contains("libIO 26 len=21 hex=110000001200000000000000" + "4348554e4b2d4f4e45"));
        // The second chunk is read at offset 9, right after the first.
        assertTrue(t, t.contains("libIO 26 len=16 dwords=[17 18 9 1331123245]")); // "-TWO" after the first 9 bytes
        assertTrue(t, t.contains("libIO 41 len=8 dwords=[17 18]"));
        // 46: the text is on the system clipboard, and read back as text
        assertTrue(t, t.contains("libIO 12 len=20 dwords=[19 20 7471175 14614780 101]"));
        // another app's text: reported (libIO 9) and read back
        int other = t.indexOf("host> clip \"from another app\"");
        assertTrue(t, other > 0 && t.indexOf("java> libIO 9 len=0", other) > 0);
        // 42 bytes: 8 for the two ids, 32 for the 16 UTF-16LE characters of "from another app" and
        // 2 for a terminator.
        assertTrue(t, t.contains("libIO 12 len=42 hex=1700000018000000660072006f006d"));
        ClipboardManager cm = launcher.activity().getSystemService(ClipboardManager.class);
        // Reading the other app's text leaves it on the system clipboard.
        assertEquals("from another app", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
