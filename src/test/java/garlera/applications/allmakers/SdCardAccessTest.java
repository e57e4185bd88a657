/*
 * A cmd 28 open, mode 0x7772 and client block 5 6, of a path on a card that has no granted tree.
 * The user confirms the popup, cancels the tree picker for request 10 and confirms the message
 * that follows. The engine's answer must come after the tree request.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertTrue;

import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job B4, without a granted tree: opening a file on the SD card (28) asks for tree access (popup,
 * OPEN_DOCUMENT_TREE for request 10); refused, the user is told and the engine's request gets -1.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardAccessTest {
    @Test
    public void withoutTreeAccessTheAppAsksAndARefusalAnswersTheEngine() throws Exception {
        // 0x7772 packs "rw" with 'r' in the low byte; the engine's answer reports -1 and 101.
        String t = new AppLauncher().runScript("stage 8\n"
                + "cmd 28 i:0x7772 i:5 i:6 s16:\"/storage/1234-5678/Docs/a.pptx\"\n"
                + "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\nuser: wait 2000\n"
                + "user: click \"OK\"\nuser: wait 500\nhost: result 10 CANCEL\nuser: wait 1000\nuser: click \"OK\"\nuser: wait 1000\n");
        int asked = t.indexOf("host> started for result 10 act=android.intent.action.OPEN_DOCUMENT_TREE");
        // Searching from the position of the tree request makes sure the answer came after the
        // picker, not before it.
        assertTrue(t, asked > 0 && t.indexOf("java> libSdCardHandle", asked) > 0);
        assertTrue(t, t.contains("java> libSdCardHandle 5 6 -1 101"));
    }
}
