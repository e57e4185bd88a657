/*
 * Starts the app with a VIEW intent for a temporary document and checks that the environment
 * string sent to the engine names that file.
 */
package garlera.applications.presentations;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A2: a document handed in by a VIEW intent reaches the engine as its start-up string. */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentStartTest {
    @Test
    public void viewIntentHandsTheStartUpStringToTheEngine() throws Exception {
        File dir = Files.createTempDirectory("view").toFile();
        File doc = new File(dir, "talk.pptx");
        Files.writeString(doc.toPath(), "slides");
        System.setProperty("app.out", dir.getPath());
        // A non-empty app.open makes start launch with ACTION_VIEW and the file's uri instead of
        // MAIN.
        System.setProperty("app.open", doc.getPath());
        File script = new File(dir, "view.script");
        // the engine asks for its environment, which carries the start-up file
        Files.writeString(script.toPath(), "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\n"
                + "stage 8\ncmd 26 i:0\nwaitfor 1\n");
        new AppLauncher().run(script.getPath(), false);

        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // Worked length: the text is "0", the path, "*" and the path again, which is 1 + 2n + 1
        // UTF-16 chars at 2 bytes each, so a 20-char path gives 84 bytes.
        assertTrue(transcript, transcript.contains("java> libIO 39 len=" + (2 * (1 + 2 * doc.getPath().length() + 1))
                + " text=\"0" + doc.getPath() + "*" + doc.getPath() + "\""));
    }
}
