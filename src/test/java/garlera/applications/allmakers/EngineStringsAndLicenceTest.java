/*
 * Writes a script into a temporary folder and runs it with AppLauncher.run. app.out names that
 * folder, and the transcript is read from there afterwards. The checks then read state the run
 * left behind: the title taken from the first string of command 41, BillingBridge.stringTable from
 * command 30, and GarleRaActivity.activeFragmentId from the type chooser. The licence reply is
 * read from the transcript.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job B6: the engine's UI strings (41) replace the app's own where the code reads them, the SKU
 * table (30) is kept, the licence request (67) is refused by the licence service with nothing
 * paid, and the save-as type request (57, 1109) is answered from the type chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStringsAndLicenceTest {
    @Test
    public void stringsSkusLicenceAndParameterBundles() throws Exception {
        File dir = Files.createTempDirectory("strings").toFile();
        System.setProperty("app.out", dir.getPath());
        System.setProperty("app.time", "150");
        File script = new File(dir, "strings.script");
        // The user lines answer in script order: "PDF file (.pdf)" is picked in the chooser that
        // 57 with 1109 opens, and "Gut" is the button that command 41's sixth string "&Gut"
        // labels.
        Files.writeString(script.toPath(), String.join("\n",
                "stage 8", "cmd 26 i:0 i:0 i:0", "waitfor 1",
                "cmd 41 s16z:\"Pr\u00e4sentationen\" s16z:\"2\" s16z:\"Kein Speicher mehr.\" s16z:\"4\" s16z:\"5\" s16z:\"&Gut\"",
                "cmd 30 i:2 n16:\"pro_upgrade\" n16:\"fonts\" s16:\"pro_upgrade\" s16:\"fonts\"",
                "cmd 67 i:1", "waitfor 40",
                "cmd 57 i:1109 i:1 i:0 i:0", "waitfor 32", "cmd 73 i:0",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE",
                "user: click \"PDF file (.pdf)\"", "user: click \"Gut\"", "user: wait 300", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        // The first string of command 41 replaces the app's title.
        assertEquals("Pr\u00e4sentationen", BillingBridge.getAppTitle());
        assertArrayEquals(new String[] {"pro_upgrade", "fonts"}, BillingBridge.stringTable);
        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // NOT_LICENSED (0x231) from the licence service, no product paid
        assertTrue(transcript, transcript.contains("java> libIO 40 len=8 dwords=[561 0]"));
        // The chooser's pick is answered on channel 32.
        assertTrue(transcript, transcript.contains("java> libIO 32 len="));
        assertEquals(5, GarleRaActivity.activeFragmentId); // the chosen type
        // the out-of-memory message (73) in the engine's words; its button "Gut" ends the app
        assertTrue(launcher.activity().isFinishing());
    }
}
