/*
 * Plays one script covering every input path and checks the records the engine received in the
 * transcript. The engine lines send the IME requests and the text, and the host and user lines
 * tap, drag, pinch, hover, scroll, roll the trackball, type and press keys. Because event times
 * are read back from the host lines, the expected touch records carry the same uptime the launcher
 * used. The helpers time, sent and between all search the transcript field, so they work only
 * after the run has stored it.
 */
package garlera.applications.presentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.InputMethodManager;
import garlera.applications.allmakers.MainGarleRaClass;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job A6: touch, gestures, hover, wheel, trackball, keys and IME text reach the engine as the
 * records onTouch, handleMultiTouch, onGenericMotion, onKeyKernel and commitEdit lay out, and the
 * engine's IME requests and text come back to the soft keyboard and the field.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * This is set once the run is over, and every helper below reads it.
     */
    private String transcript;

    @Test
    public void inputReachesTheEngineAndTheEngineTextShows() throws Exception {
        File dir = Files.createTempDirectory("input").toFile();
        System.setProperty("app.out", dir.getPath());
        File script = new File(dir, "input.script");
        // answer 73 gives the text "Hello" with selection ends 9 and 1, which the field later
        // shows as 1..5 once the 9 is clamped to the text's length.
        Files.writeString(script.toPath(), String.join("\n",
                "answer 72 5",
                "answer 73 0 s16:\"Hello\" i:9 i:1",
                "stage 8",
                "cmd 74 i:9",
                "waitfor 6 i:3",
                "cmd 23 i:8",
                "cmd 60 i:1",
                "cmd 60 i:2",
                "cmd 34 i:0 i:7 i:8",
                "waitfor 6 i:7 i:27",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE",
                "host: start",
                "user: wait 300",
                "user: tap 100 200",
                "user: tap 120 220 shift",
                "user: tap 130 230 alt",
                "user: drag 100 100 300 300",
                "user: pinch 160 300 60 200",
                "user: pinch 160 300 10 16",
                "user: pinch 160 300 60 76",
                "user: hover 50 60",
                "user: wheel 50 60 -1",
                "user: trackball 0.5 -0.25",
                "user: wait 300",
                "user: type id:frame_view \"XY\"",
                "user: wait 100",
                "user: type id:frame_view \"\\n\"",
                "user: key ENTER",
                "user: key DPAD_LEFT shift",
                "user: key BACK",
                "user: key ESCAPE",
                "user: key A shift",
                "user: wait 200", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);
        transcript = Files.readString(new File(dir, "transcript.txt").toPath());

        // a tap: down (primary button) and up, at the window position, with the event time
        String t = time("touch ACTION_DOWN 100.0 200.0");
        sent("libIO 6 len=20 dwords=[1 100 200 " + t + " 1]");
        sent("libIO 6 len=20 dwords=[3 100 200 " + t + " 0]");
        // modifier masks: shift is DWMK_SHIFT (4), alt is DWMK_ALT (0x2000)
        sent("dwords=[1 120 220 " + time("touch ACTION_DOWN 120.0 220.0") + " 4]");
        sent("dwords=[1 130 230 " + time("touch ACTION_DOWN 130.0 230.0") + " 8192]");
        // a drag: moves with the primary button, then up
        sent("dwords=[2 150 150 " + time("touch ACTION_MOVE 150.0 150.0") + " 1]");
        sent("dwords=[3 300 300 " + time("touch ACTION_UP 300.0 300.0") + " 0]");
        // two fingers: start (span, both fingers), moves, end
        sent("libIO 6 len=24 dwords=[14 95 112 300 207 300]");
        sent("libIO 6 len=24 dwords=[15 200 60 300 260 300]");
        sent("libIO 6 len=24 dwords=[16 0 0 0 0 0]");
        // thresholds at density 1: fingers under 20 px apart start nothing; a span change under 5 px
        // from the last sent span moves nothing (64 -> 68 no, 64 -> 72 yes)
        String small = between("pinch 160 300 10 16", "pinch 160 300 60 76");
        assertFalse(small, small.contains("dwords=[14"));
        // With a pinch from 60 to 76 the spans are 64, 68, 72 and 76. The start is at 64 with
        // fingers at 128 and 192, 68 is only 4 away, and 72 is 8 away, so it moves with fingers at
        // 124 and 196.
        String steps = between("pinch 160 300 60 76", "host> hover");
        assertTrue(steps, steps.contains("dwords=[14 64 128 300 192 300]") && !steps.contains("dwords=[15 68 ")
                && steps.contains("dwords=[15 72 124 300 196 300]") && steps.contains("dwords=[16 "));
        // mouse hover (mouse flag 256 | 512), wheel down (-1 x 100), trackball (x 100)
        sent("libIO 6 len=20 dwords=[2 50 60 " + time("mouse ACTION_HOVER_MOVE 50.0 60.0") + " 768]");
        sent("libIO 6 len=16 dwords=[4 50 60 -100]");
        sent("libIO 6 len=12 dwords=[5 50 -25]");
        // text typed through the IME: "HXY" (UTF-16LE), selection 3..3, no composing span
        sent("libIO 74 len=26 hex=480058005900" + "03000000" + "03000000" + "00000000" + "00000000" + "00000000");
        // a line break typed through the IME goes out as an Enter press, not as text
        String enter = between("type id:frame_view \"\\n\"", "host> key ENTER");
        assertTrue(enter, enter.contains("dwords=[6 13 0 13 1]") && enter.contains("dwords=[7 13 0 13 1]")
                && !enter.contains("libIO 74"));
        // keys as VK codes: [down 6 / up 7, VK, modifiers (shift 0x100), char, repeat+1]
        // (the Enter key after that Enter press: its down is taken as already sent, its up goes out)
        assertTrue(transcript, between("key ENTER", "host> key DPAD_LEFT").contains("dwords=[7 13 0 13 1]"));
        sent("dwords=[7 37 256 0 1]");
        // Back asks to quit (11); Back and Escape go out as VK_ESCAPE 27
        assertTrue(transcript, between("key BACK", "host> key ESCAPE").matches("(?s).*dwords=\\[11\\].*dwords=\\[7 27 0 27 1\\].*"));
        assertTrue(transcript, between("key ESCAPE", "host> key A").contains("dwords=[7 27 0 27 1]"));
        // while the field holds the engine's text, a letter's down stays with the field; its up goes out
        String letter = transcript.substring(transcript.indexOf("host> key A shift"));
        assertTrue(letter, letter.contains("dwords=[7 65 256 65 1]") && !letter.contains("dwords=[6 65 "));
        // the engine's IME requests: input type (text, capitalised sentences), keyboard shown, visibility answered
        assertEquals(0x24001, MainGarleRaClass.frameView.getInputType());
        InputMethodManager imm = launcher.activity().getSystemService(InputMethodManager.class);
        assertTrue(Shadows.shadowOf(imm).isSoftInputVisible());
        // The result dword isn't pinned, only that an answer with id 7 and argument 8 went out.
        sent("libIO 33 len=12 id=7 arg=8 result=");
        // the engine's text (71-73) shows with its selection, the end clamped to the text
        assertEquals("Hello", MainGarleRaClass.frameView.getText().toString());
        assertEquals(1, MainGarleRaClass.frameView.getSelectionStart());
        assertEquals(5, MainGarleRaClass.frameView.getSelectionEnd());
    }

    private String time(String hostEvent) {
        // Only the first matching host line counts; if the event was never logged, the assertion
        // fails naming that event.
        Matcher m = Pattern.compile("host> " + Pattern.quote(hostEvent) + " time=(\\d+)").matcher(transcript);
        assertTrue(hostEvent, m.find());
        return m.group(1);
    }

    private void sent(String line) {
        // The check passes if the text occurs anywhere in the transcript, and the whole transcript
        // is the failure message.
        assertTrue(line + " in\n" + transcript, transcript.contains("java> " + line) || transcript.contains(line));
    }

    private String between(String from, String to) {
        // The span runs from the host line of from up to the first later to. If either marker is
        // missing, indexOf gives -1 and substring throws.
        int a = transcript.indexOf("host> " + from);
        return transcript.substring(a, transcript.indexOf(to, a));
    }
}
