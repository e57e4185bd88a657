/*
 * Runs a script in which the engine allocates, releases and reallocates its main GL context and
 * creates, activates and destroys two GL layers. The host then takes the surface away and gives it
 * back at 300 x 400. Afterwards the test checks both the records Java sent, as found in the
 * transcript, and the final fields of MainGarleRaClass.openGlLayer. Each waitfor line holds the
 * engine script until Java's matching answer arrives, which keeps the commands and calls in the
 * order the assertions expect.
 */
package garlera.applications.presentations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.OpenGlLayerClass;
import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job A7: the engine's GL layer commands (77, 83/84/85) and calls (AllocateOpenGlContext,
 * SwapOpenGlBuffers, ReleaseOpenGlContext) on the EGL stand-in, and the surface's loss, return
 * and resize as OpenGlLayerClass passes them to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GlLayerTest {
    @Test
    public void glLayersAndSurfaceReachTheEngine() throws Exception {
        File dir = Files.createTempDirectory("gl").toFile();
        System.setProperty("app.out", dir.getPath());
        File script = new File(dir, "gl.script");
        Files.writeString(script.toPath(), String.join("\n",
                "stage 8",
                "cmd 74 i:9",
                "call MainGarleRaClass.AllocateOpenGlContext",
                "cmd 77 i:0 i:5 i:6",
                "waitfor 83",
                "cmd 83 i:0 i:1 i:2",
                "waitfor 2",
                "cmd 85 i:1 i:1 i:2",
                "waitfor 1 i:85",
                "call MainGarleRaClass.SwapOpenGlBuffers",
                "cmd 84 i:0 i:1 i:2",
                "waitfor 1 i:84",
                "cmd 83 i:1 i:1 i:2",
                "waitfor 2",
                "cmd 84 i:1 i:1 i:2",
                "waitfor 1 i:84",
                "call MainGarleRaClass.ReleaseOpenGlContext",
                "call MainGarleRaClass.AllocateOpenGlContext",
                "waitfor 4",
                "host: grant android.permission.MANAGE_EXTERNAL_STORAGE",
                "host: start",
                "user: wait 1500",
                "host: surface lost",
                "user: wait 200",
                "host: surface 300 400",
                "user: wait 300", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);
        String transcript = Files.readString(new File(dir, "transcript.txt").toPath());
        // The layer is read after run returns, so its fields show the state at the end of the
        // script, not at any step in between.
        OpenGlLayerClass layer = MainGarleRaClass.openGlLayer;

        // final GL (77) answers libIO 83 with its two dwords and the size still pending
        assertTrue(transcript, transcript.contains("java> libIO 83 len=16 dwords=[5 6 320 470]"));
        // 83 creates layer 1 (field 0) and layer 2 (field 1): the record comes back with 2 = made
        assertTrue(transcript, transcript.contains("java> libIO 2 len=16 dwords=[83 2 1 2]"));
        // split with limit -1 gives n+1 pieces for n matches, so a length minus one of 2 means the
        // made-record appears exactly twice, once for each 83.
        assertEquals(2, transcript.split("libIO 2 len=16 dwords=\\[83 2 1 2\\]", -1).length - 1);
        // 85 activates, 84 destroys: both acknowledged with libIO 1
        assertTrue(transcript, transcript.contains("java> libIO 1 len=16 dwords=[85 1 1 2]"));
        assertTrue(transcript, transcript.contains("java> libIO 1 len=16 dwords=[84 0 1 2]"));
        assertTrue(transcript, transcript.contains("java> libIO 1 len=16 dwords=[84 1 1 2]"));
        // After both 84 commands no layer's shape or current EGL context is left.
        assertNull(layer.shapeEgl);
        assertNull(layer.currentEgl);
        // the engine's calls: the main context is given, released and given again (usable: state 3)
        assertEquals(2, transcript.split("call MainGarleRaClass.AllocateOpenGlContext -> true", -1).length - 1);
        assertTrue(transcript, transcript.contains("engine> call MainGarleRaClass.ReleaseOpenGlContext -> true"));
        // No engine call may appear in the transcript as having thrown.
        assertTrue(transcript, !transcript.contains("threw"));
        assertNotNull(layer.globalContext);
        assertEquals(3, layer.eglState);
        assertEquals(7, MainGarleRaClass.openGlInitialized);
        // surface lost: the engine is paused (11 with 0x82, 66, then 11 with 0); back: resumed (68)
        String lost = transcript.substring(transcript.indexOf("host> surface lost"), transcript.indexOf("host> surface 300 400"));
        // (?s) lets dot cross line breaks, so the pattern checks that the three records came in
        // this order.
        assertTrue(lost, lost.matches("(?s).*libIO 11 len=4 hex=82.*libIO 66 len=0.*libIO 11 len=4 hex=00.*"));
        String back = transcript.substring(transcript.indexOf("host> surface 300 400"));
        // then the new size: libIO 4 between 8 (2500) and 8 (0)
        assertTrue(back, back.matches("(?s).*libIO 68 len=0.*libIO 8 len=4 dwords=\\[2500\\].*"
                + "libIO 4 len=16 size=300x400 keyboard=0x0.*libIO 8 len=4 dwords=\\[0\\].*"));
        // The first size (libIO 3 at 320x470) must come before any resize record.
        assertTrue(transcript, transcript.indexOf("java> libIO 3 len=16 size=320x470") < transcript.indexOf("java> libIO 4 "));
    }
}
