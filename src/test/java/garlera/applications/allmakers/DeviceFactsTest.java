/*
 * Runs one AppLauncher script in which the engine asks for memory sizes, environment and locale
 * data, CPU info, storage state, fonts and assets. Each reply is then looked for in the transcript
 * by its channel, length and decoded content. Most checks are substring matches, so they do not
 * fix the order of replies.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertTrue;

import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B2: device facts the engine asks for (16/17, 26, 88, 43, 27, 25, 78), in its layouts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    @Test
    public void engineGetsRamEnvironmentCpuStorageFontsAndAssets() throws Exception {
        String t = new AppLauncher().runScript("stage 8\n"
                + "cmd 16 i:0 i:1 i:2\ncmd 17 i:0 i:3 i:4\n"
                + "cmd 26 i:0 i:0 i:0\nwaitfor 1\n"
                + "cmd 88 i:1 i:5 i:6\ncmd 43 i:0 i:9 i:10\ncmd 27 i:0 i:11 i:12\n"
                + "cmd 25 i:0 i:13 i:14 s8:\"StandIn.ttf\"\ncmd 25 i:0 i:15 i:16 s8:\"Missing.ttf\"\n"
                + "cmd 78 i:1 n16:\"/storage/1234-5678/\" s16:\"/storage/1234-5678/\"\nwaitfor 42\nend\n"
                + "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\n");
        // the launcher's device: 4 GiB (capped to 2^31-1), 1.5 GiB free
        assertTrue(t, t.contains("libIO 33 len=12 id=1 arg=2 result=2147483647"));
        // Total memory of 4 GiB does not fit an int and is capped at 2147483647; free memory of
        // 1.5 GiB is 1.5 × 1073741824 = 1610612736, which fits.
        assertTrue(t, t.contains("libIO 33 len=12 id=3 arg=4 result=1610612736"));
        assertTrue(t, t.contains("libIO 13 len=") && t.contains("GarleRa/Settings/\""));
        assertTrue(t, t.contains("libIO 29 len=10 text=\"en_US\""));
        assertTrue(t, t.contains("libIO 52 len=12 dwords=[840 0 0]"));
        assertTrue(t, t.contains("libIO 53 len=32 text=\"MMMM d, y h:mm a\""));
        assertTrue(t, t.contains("libIO 60 len=2 text=\"$\""));
        assertTrue(t, t.contains("libIO 1 len=16 dwords=[26 0 0 0]"));
        // 88: [lo][hi] then /proc/cpuinfo in UTF-8, 0-ended
        assertTrue(t, t.matches("(?s).*libIO 12 len=\\d+ hex=0500000006000000[0-9a-f]*00\n.*"));
        assertTrue(t, t.contains("libIO 33 len=12 id=9 arg=10 result=2")); // mounted writable
        // 27: [lo][hi][count byte] "StandIn.ttf#" in UTF-16LE
        assertTrue(t, t.contains("libIO 12 len=34 hex=0b0000000c000000" + "0100"
                + "5300740061006e00640049006e002e007400740066002300"));
        // A font that exists comes back as a valid descriptor for ids 13 and 14; a missing one
        // comes back null with zeros.
        assertTrue(t, t.contains("libResourceHandle fd=valid 13 14 "));
        assertTrue(t, t.contains("libResourceHandle fd=null 15 16 0 0"));
        // The reply the script waits for after cmd 78 names the storage root.
        assertTrue(t, t.contains("libIO 42 len=4"));
    }
}
