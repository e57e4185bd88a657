/*
 * Runs the smallest script, a grant and a start, and checks that the activity adds the main
 * fragment under the tag MainGarleRa. It also checks that the C loop thread is still running, that
 * the engine got its first size record, and that libCritInit was logged before libLoop.
 */
package garlera.applications.presentations;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import garlera.applications.allmakers.MainGarleRaClass;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import main.PresentationsMainClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A1: the launcher activity starts the engine, the main fragment and the C loop. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheMainFragmentAndRunsTheEngineLoop() throws Exception {
        File dir = Files.createTempDirectory("start").toFile();
        System.setProperty("app.out", dir.getPath());
        File script = new File(dir, "start.script");
        Files.writeString(script.toPath(), "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\n"
                + "host: start\nuser: wait 300\n");
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        Fragment main = ((FragmentActivity) launcher.activity()).getSupportFragmentManager().findFragmentByTag("MainGarleRa");
        assertTrue(main instanceof PresentationsMainClass && main.isAdded());
        // The thread is read after run returns, so being alive means the loop outlived the 300 ms
        // wait.
        Thread cLoop = MainGarleRaClass.smLt;
        assertTrue(cLoop.isAlive());
        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        assertTrue(transcript, transcript.contains("java> libIO 3 len=16 size="));
        assertTrue(transcript, transcript.indexOf("java> libCritInit") < transcript.indexOf("java> libLoop"));
    }
}
