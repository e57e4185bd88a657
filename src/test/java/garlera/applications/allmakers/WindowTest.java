/*
 * Runs the app through AppLauncher on one script. Its engine lines send window commands, and its
 * host and user lines grant all-files access, click OK on the popup and pick the big-grid menu
 * item. After the run the test reads the transcript and the activity's window, action bar and
 * views. app.time 150 caps the whole run at 150 s of wall-clock time.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job A8: title (39), dark mode answer (86), caption colour (87), pointer icons (37, 38),
 * fullscreen and immersive (55, 58), and the file manager's options menu through apc.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Test
    public void engineCommandsShapeTheWindow() throws Exception {
        File dir = Files.createTempDirectory("window").toFile();
        // Both properties must be set before run, which reads app.out for the transcript folder
        // and app.time for the deadline.
        System.setProperty("app.out", dir.getPath());
        System.setProperty("app.time", "150");
        File script = new File(dir, "window.script");
        Files.writeString(script.toPath(), String.join("\n",
                "stage 8", "cmd 26 i:0 i:0 i:0", "waitfor 1", "cmd 77 i:0 i:0 i:0", "waitfor 83", "stage 9", "cmd 74 i:9",
                "cmd 39 s16:\"talk.pptx\"", "cmd 87 i:0xff336699", "cmd 86 i:0 i:4 i:5", "waitfor 33 i:4 i:5",
                "cmd 37 i:8401", "cmd 55 b:1 b:1 b:0 b:0", "cmd 58 i:0",
                "cmd 38 i:2 i:2 i:0 i:0 i:2 i:2 hex:10203040ff000000ff00ff00ffffffff",
                "call main GarleRaActivity.openFileManagerFromC \"open\" \"Open\" \"Open\" \"\" [ \"*.pptx\" ] \"openDialog\" 0 0 0",
                "cmd 50 i:0 i:1 i:0 n16:\"Done\" n16:\"Go\" s16:\"Done\" s16:\"Go\"", "waitfor 33 i:1",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE", "user: click \"OK\"",
                "user: menu id:grid_big_item", "user: wait 300", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // The answer to 86 goes back as libIO 33 carrying the command's id 4 and argument 5. The
        // whole transcript is the failure message, so a miss shows everything that was sent.
        assertTrue(transcript, transcript.contains("java> libIO 33 len=12 id=4 arg=5 result=0")); // not night
        assertEquals("talk.pptx", MainGarleRaClass.mMainTitle);
        Window window = launcher.activity().getWindow();
        // Command 87's colour becomes the status bar colour, which takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, checked on the next line.
        assertEquals(0xff336699, window.getStatusBarColor());
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, so other visibility bits the app sets don't
        // matter.
        assertEquals(immersive, window.getDecorView().getSystemUiVisibility() & immersive);
        // Command 38 with its pixel block must leave a custom pointer icon in FrameGarleRaClass.
        assertNotNull(FrameGarleRaClass.customPointerIcon);
        // the file manager shows under its action bar title, and the menu's big grid is on screen
        assertEquals("Open", launcher.activity().getActionBar().getTitle().toString());
        assertTrue(launcher.activity().getActionBar().isShowing());
        assertEquals(View.VISIBLE, launcher.activity().findViewById(ViewIds.gridView).getVisibility());
    }
}
