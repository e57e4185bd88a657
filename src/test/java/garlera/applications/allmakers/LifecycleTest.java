/*
 * Writes a document and a script into a temporary folder and runs the script. The script denies
 * the storage permission at start, so the popup holds the window back, then hands the document in
 * by intent before allowing. It then pauses, resumes, changes focus and night mode, and presses
 * Back twice. Two transcript checks follow. The document's open record must come after stage 9's
 * command 74 is taken, and the listed host events and engine replies must appear in the given
 * order.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job A5: a document handed in while the permission popup holds the window back is parked and
 * delivered at init stage 9; pause/resume, focus and night mode reach the engine; Back shows the
 * "press again" toast, a second Back asks the engine to close, and its quit (22) ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void lifecycleReachesTheEngineAndBackTwiceCloses() throws Exception {
        File dir = Files.createTempDirectory("life").toFile();
        File doc = new File(dir, "talk.pptx");
        Files.writeString(doc.toPath(), "slides");
        System.setProperty("app.out", dir.getPath());
        System.setProperty("app.time", "150");
        File script = new File(dir, "life.script");
        Files.writeString(script.toPath(), String.join("\n",
                "stage 8", "cmd 26 i:0 i:0 i:0", "waitfor 1",
                "cmd 41 s16z:\"GarleRa\" s16z:\"2\" s16z:\"3\" s16z:\"4\" s16z:\"5\" s16z:\"OK\" s16z:\"7\" s16z:\"8\""
                        + " s16z:\"9\" s16z:\"10\" s16z:\"11\" s16z:\"12\" s16z:\"13\" s16z:\"Wait\" s16z:\"Press Back again\"",
                "cmd 77 i:0 i:0 i:0", "waitfor 83", "stage 9", "cmd 74 i:9", "waitfor 39",
                "cmd 50 i:0 i:1 i:0 n16:\"Ready\" n16:\"Go\" s16:\"Ready\" s16:\"Go\"", "waitfor 33 i:1", "waitfor 6 i:11",
                "call main GarleRaActivity.restartApp", "stage 13", "cmd 22 i:0",
                "host: deny android.permission.MANAGE_EXTERNAL_STORAGE", "host: start", "user: wait 300",
                "host: intent \"" + doc.getPath() + "\"", "user: click \"OK\"", "user: allow", "user: click \"OK\"",
                "host: pause", "user: wait 200", "host: resume", "user: wait 200",
                "host: focus false", "host: focus true", "host: config +night", "user: wait 200",
                "user: back", "user: wait 300", "user: back", "user: wait 1000", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // The expected length is 2 × (1 + 2 × path length + 1); a 20-character path gives 84.
        String open = "java> libIO 39 len=" + (2 * (1 + 2 * doc.getPath().length() + 1)) + " text=\"0" + doc.getPath();
        // If the open line is missing, indexOf gives -1 and the check fails.
        assertTrue(transcript, transcript.indexOf(open) > transcript.indexOf("java> libIO 5 took cmd 74"));
        String[] inOrder = {"host> pause", "java> libIO 20 len=0", "host> resume", "java> libIO 22 len=0",
                "host> focus false", "java> libIO 36 len=0", "host> focus true", "java> libIO 37 len=0",
                "host> config +night", "3 33] hex=", "java> libIO 6 len=8 dwords=[20 1]",
                "java> libIO 6 len=4 dwords=[11]"};
        // Each search starts where the last line was found, so the lines must appear in this
        // order; a miss gives -1 and fails with the transcript shown.
        int at = 0;
        for (String line : inOrder) {
            at = transcript.indexOf(line, at);
            assertTrue(line + "\n" + transcript, at >= 0);
        }
        // The toast text is the fifteenth string command 41 sent, not the app's own.
        assertEquals("Press Back again", ShadowToast.getTextOfLatestToast());
        assertNotNull(GarleRaActivity.restartIntent); // on Q+ onDestroy starts it
        // After the second Back, the engine's quit (22) ends the activity.
        assertTrue(launcher.activity().isFinishing());
    }
}
