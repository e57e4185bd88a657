/*
 * Runs a written script through AppLauncher.run that raises engine popups, a system error message
 * and a progress dialog, and answers them with scripted clicks. It then reads transcript.txt from
 * the app.out folder to check the result each popup returned to the engine through libIO 33 or
 * libIO 12. The progress dialog and the finishing activity are checked directly through
 * Robolectric afterwards.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job A4: engine popups and messages, answered through RespondFromPopupDlg; the wait dialog. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    @Test
    public void popupsAnswerTheEngineAndTheEndPopupEndsTheApp() throws Exception {
        File dir = Files.createTempDirectory("popup").toFile();
        // The launcher writes transcript.txt into the folder named by app.out, and the test reads
        // it back after the run.
        System.setProperty("app.out", dir.getPath());
        System.setProperty("app.time", "150");
        File script = new File(dir, "popup.script");
        // Each cmd 50 gives a style word, then the id and argument that come back in its libIO 33
        // answer, for example id 7 and arg 3 for the first. The user lines answer the popups in
        // the order they show, so the clicks, the back press and the waits must stay in step with
        // the cmd lines.
        Files.writeString(script.toPath(), String.join("\n",
                "stage 8", "cmd 26 i:0 i:0 i:0", "waitfor 1",
                "cmd 41 s16z:\"GarleRa\" s16z:\"2\" s16z:\"Out of memory\" s16z:\"4\" s16z:\"5\" s16z:\"&OK\"",
                "cmd 50 i:0 i:7 i:3 n16:\"Welcome\" n16:\"Open?\" s16:\"Welcome\" s16:\"Open?\"",
                "waitfor 33 i:7 i:3",
                "cmd 50 i:0x24 i:8 i:0 n16:\"Save\" n16:\"Save changes?\" s16:\"Save\" s16:\"Save changes?\"",
                "waitfor 33 i:8 i:0",
                "cmd 50 i:3 i:9 i:5 n16:\"Close\" n16:\"Close it?\" s16:\"Close\" s16:\"Close it?\"",
                "waitfor 33 i:9 i:5",
                "cmd 47 n16:\"Disk\" i:5 i:6 n16:\"Cannot write\" s16:\"Disk\" s16:\"Cannot write\"",
                "waitfor 12 i:5 i:6",
                "cmd 54 b:0 b:30 b:0 b:0 n16:\"Loading\" s16:\"Loading\" i:0",
                "cmd 54 b:1 b:60 b:0 b:0", "wait 300", "cmd 54 b:2 b:0 b:0 b:0",
                "cmd 50 i:0x50030 i:1 i:0 n16:\"Denied\" n16:\"No access\" s16:\"Denied\" s16:\"No access\"",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE",
                "user: click \"OK\"", "user: click \"No\"", "user: wait 300", "user: back",
                "user: click \"OK\"", "user: wait 600", "user: click \"OK\"", "user: wait 300", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // The first style, 0, is answered by the first "OK" click; the 0x24 popup by "No"; the
        // style 3 popup by the back press.
        assertTrue(transcript, transcript.contains("java> libIO 33 len=12 id=7 arg=3 result=1")); // OK
        assertTrue(transcript, transcript.contains("java> libIO 33 len=12 id=8 arg=0 result=7")); // No
        assertTrue(transcript, transcript.contains("java> libIO 33 len=12 id=9 arg=5 result=2")); // Back: Cancel
        assertTrue(transcript, transcript.contains("java> libIO 12 len=8 dwords=[5 6]")); // system error OK
        // The last ProgressDialog shown is the one that cmd 54 b:0 opened with the title Loading.
        // b:1 moved it to 60 and b:2 closed it, which the three asserts below confirm.
        ProgressDialog wait = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                wait = (ProgressDialog) d;
        assertEquals("Loading", org.robolectric.Shadows.shadowOf(wait).getTitle().toString());
        assertEquals(60, wait.getProgress());
        assertFalse(wait.isShowing());
        // response type 0x50000 ends the app (endit)
        assertTrue(launcher.activity().isFinishing());
    }
}
