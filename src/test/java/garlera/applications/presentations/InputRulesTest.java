/*
 * Runs one script in a build whose type 0x90 turns on pinch gestures and the CR-LF prefix, and
 * checks three rules in the transcript. A pinch turns into two-finger records once its span has
 * changed far enough. A selection set in the field goes out relative to the text after the prefix
 * and clamped to it. Five navigation keys go out as their VK codes.
 */
package garlera.applications.presentations;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules job A6 rests on, in a build with pinch gestures (0x10) and the CR-LF text prefix
 * (0x80): the pinch leaves for two-finger mode when the span changes over 40 dp, commitEdit clamps
 * the selection to the text after the prefix, and the navigation keys map to their VK codes.
 */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    @Test
    public void pinchPrefixClampAndKeyMap() throws Exception {
        File dir = Files.createTempDirectory("inputrules").toFile();
        System.setProperty("app.out", dir.getPath());
        // The build type is a system property, so it has to be set before the run starts.
        System.setProperty("engine.buildType", "0x90");
        File script = new File(dir, "rules.script");
        Files.writeString(script.toPath(), String.join("\n",
                "answer 72 5",
                "answer 73 0 s16:\"Hello\" i:3 i:1",
                "stage 8",
                "cmd 74 i:9",
                "waitfor 6 i:7 i:35",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE",
                "host: start",
                "user: wait 300",
                "user: pinch 160 300 60 200",
                "user: select id:frame_view 6 1",
                "user: wait 100",
                "user: key FORWARD_DEL",
                "user: key PAGE_UP",
                "user: key PAGE_DOWN",
                "user: key MOVE_HOME",
                "user: key MOVE_END",
                "user: wait 200", ""));
        new AppLauncher().run(script.getPath(), false);
        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());

        // pinch start at the centre (whole pixels: (112 + 207) / 2); a span change of 70 px (> 40 at density 1) ends the pinch and
        // goes on as two fingers (start, move, end)
        String pinch = transcript.substring(transcript.indexOf("host> pinch"), transcript.indexOf("host> select"));
        // Worked pinch from 60 to 200: the first move (span 95, fingers at 112.5 and 207.5) starts
        // it. The third move (span 165, fingers at 77.5 and 242.5) is 70 past that, so two fingers
        // start there, and the last move (span 200, fingers at 60 and 260) goes out as 15.
        assertTrue(pinch, pinch.matches("(?s).*dwords=\\[17 159 300 \\d+ 0\\].*dwords=\\[19 159 300 \\d+ 0\\]"
                + ".*dwords=\\[14 165 77 300 242 300\\].*dwords=\\[15 200 60 300 260 300\\].*dwords=\\[16 0 0 0 0 0\\].*"));
        // the engine's "Hello" shows after "\r\n"; a selection from 6 back to 1 (inside the prefix) goes
        // out relative to the text and clamped to it: start 4, end 0
        assertTrue(transcript, transcript.contains("java> libIO 74 len=30 hex=480065006c006c006f00"
                + "04000000" + "00000000" + "00000000" + "00000000" + "00000000"));
        // key map: forward delete, page up/down, home, end
        for (int vk : new int[] {46, 33, 34, 36, 35})
            assertTrue(vk + " in " + transcript, transcript.contains("java> libIO 6 len=20 dwords=[7 " + vk + " 0 0 1]"));
    }
}
