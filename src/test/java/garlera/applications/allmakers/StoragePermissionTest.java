/*
 * Starts the app with MANAGE_EXTERNAL_STORAGE denied, confirms the popup and allows access on the
 * settings screen. It then checks the popup's message, the activity's storage statics, the added
 * MainGarleRa fragment and the engine's first libIO call in transcript.txt.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job A3 (API 35): without all-files access the popup shows, OK opens the all-files access screen
 * (request 99), and granting it there lets the window set up and the engine start.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    @Test
    public void grantingAllFilesAccessSetsUpTheWindow() throws Exception {
        File dir = Files.createTempDirectory("perm").toFile();
        System.setProperty("app.out", dir.getPath());
        System.setProperty("app.time", "150");
        File script = new File(dir, "perm.script");
        // "user: allow" answers the access screen that OK opened; the waits let each step show
        // before the next.
        Files.writeString(script.toPath(), String.join("\n", "stage 8", "cmd 26 i:0 i:0 i:0", "waitfor 1",
                "host: deny android.permission.MANAGE_EXTERNAL_STORAGE", "host: start", "user: wait 300",
                "user: click \"OK\"", "user: wait 300", "user: allow", "user: wait 300", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        // The popup is the first dialog shown, and its message must be the
        // StringIds.allFilesAccessMessage string.
        Dialog popup = ShadowDialog.getShownDialogs().get(0);
        assertEquals(launcher.activity().getString(StringIds.allFilesAccessMessage),
                Shadows.shadowOf((AlertDialog) popup).getMessage().toString());
        // Once access is granted, storageMode is 3 and no permission bit is left missing.
        assertEquals(3, GarleRaActivity.storageMode);
        assertEquals(0, GarleRaActivity.missingPermissionMask);
        assertTrue(((FragmentActivity) launcher.activity()).getSupportFragmentManager().findFragmentByTag("MainGarleRa").isAdded());
        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // cmd 26 i:0 i:0 i:0 reaches the engine as four dwords, 16 bytes, once the window is set
        // up; the script's waitfor 1 waits for it.
        assertTrue(transcript, transcript.contains("java> libIO 1 len=16 dwords=[26 0 0 0]"));
    }
}
