/*
 * Runs one engine script through AppLauncher that asks the host to open an address, a folder and a
 * document, to view and send a PDF, to pick pictures three ways, to print and to beep. It then
 * checks the transcript for the intents started, the records sent back to the engine through libIO
 * 32, and the tone that played. The host lines after "end" answer the started requests in order:
 * result 15 cancelled, result 16 accepted, then result 15 accepted with a media URI.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** Job B5: open URL/document/folder, share/view a PDF, insert a picture, review, beep. */
@RunWith(RobolectricTestRunner.class)
public class OpenShareTest {
    @Test
    public void engineRequestsStartTheOutsideAppsAndGetTheirAnswers() throws Exception {
        // The PDF lives in the app's cache folder, which is why the expected provider URIs end in
        // cache/deck.pdf.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deck.pdf");
        String provider = "content://garlera.applications.office.presentations.fileprovider/";
        // Each cmd 53 opens a file dialog under revision 1109 with request number 1, 2 or 3. The
        // insertPicture call and the waitfor 32 that follow pair that dialog with one picture
        // request, and the wait 300 before each lets the dialog come up first.
        String t = new AppLauncher().runScript("stage 8\n"
                + "call main MainGarleRaClass.OpenUrl \"https://example.org/deck\"\n"
                + "cmd 51 i:4 s16:\"/storage/emulated/0/Documents\"\ncmd 51 i:0 s16:\"/sdcard/slides.pptx\"\n"
                + "file \"" + pdf + "\" \"%PDF-1.4\"\n"
                + "call main MainGarleRaClass.sendDocument 1 \"" + pdf + "\" \"Deck\"\n"
                + "call main MainGarleRaClass.sendDocument 0 \"" + pdf + "\" \"Deck\"\n"
                + "cmd 53 i:1109 i:1 i:0 i:0\nwait 300\ncall main MainGarleRaClass.insertPicture 15\nwaitfor 32 i:10 i:1109\n"
                + "cmd 53 i:1109 i:2 i:0 i:0\nwait 300\ncall main MainGarleRaClass.insertPicture 16\nwaitfor 32 i:10 i:1109\n"
                + "cmd 53 i:1109 i:3 i:0 i:0\nwait 300\ncall main MainGarleRaClass.insertPicture 15\nwaitfor 32 i:10 i:1109\n"
                + "call main MainGarleRaClass.insertPicture 21\n"
                + "cmd 42\ncmd 21 i:16 i:100\n"
                + "call main MainGarleRaClass.nativePlatformPrint \"" + pdf + "\" \"/sdcard/Talk.pptx\" 3\nwait 1500\nend\n"
                + "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\nuser: wait 2500\n"
                + "host: result 15 CANCEL\nuser: wait 1500\nhost: result 16 OK\nuser: wait 1500\n"
                + "host: result 15 OK content://media/external/images/media picked.jpg\nuser: wait 1500\n");
        // OpenUrl starts a plain VIEW of the address, with no type.
        assertTrue(t, t.contains("host> started act=android.intent.action.VIEW data=https://example.org/deck"));
        // In this script cmd 51 with 4 opens the folder with the directory type, and with 0 opens
        // the file with a type taken from its .pptx extension.
        assertTrue(t, t.contains("act=android.intent.action.VIEW type=vnd.android.document/directory data=file:///storage/emulated/0/Documents"));
        assertTrue(t, t.contains("act=android.intent.action.VIEW type=application/vnd.openxmlformats-officedocument.presentationml.presentation data=file:///sdcard/slides.pptx"));
        // sendDocument with 1 views the PDF and with 0 sends it; both refer to it through the
        // provider URI, not the file path.
        assertTrue(t, t.contains("act=android.intent.action.VIEW type=application/pdf data=" + provider + "cache/deck.pdf"));
        assertTrue(t, t.contains("act=android.intent.action.SEND type=application/* extras=[android.intent.extra.STREAM, android.intent.extra.SUBJECT] stream=" + provider + "cache/deck.pdf"));
        // the gallery's cancel answers the file dialog with nothing, the camera's picture by its name
        assertTrue(t, t.contains("host> started for result 15 act=android.intent.action.CHOOSER"));
        // The cancelled gallery answers request 1 with a bare 20-byte record of five dwords and no
        // filename.
        assertTrue(t, t.contains("java> libIO 32 len=20 dwords=[10 1109 1 0 0]"));
        assertTrue(t, t.contains("host> started for result 16 act=android.intent.action.CHOOSER"));
        assertTrue(t, t.contains("act=android.media.action.IMAGE_CAPTURE extras=[output]"));
        // The hex prefix is the dwords 10, 1109 and 2 in little-endian order, so this record
        // answers the second dialog, the camera one.
        assertTrue(t, t.matches("(?s).*java> libIO 32 len=\\d+ (dwords=\\[[-0-9 ]*\\] )?hex=0a0000005504000002000000"
                + "[0-9a-f]*660069006c0065006e0061006d006500.*")); // "filename"
        // the gallery's picture (in the media store) by its path
        assertTrue(t, t.matches("(?s).*java> libIO 32 len=\\d+ (dwords=\\[[-0-9 ]*\\] )?hex=0a0000005504000003000000"
                + "[0-9a-f]*500069006300740075007200650073002f007000690063006b0065006400.*")); // "Pictures/picked"
        // The last insertPicture, 21, is not answered by the host; only its chooser and the
        // OPEN_DOCUMENT request inside it are checked.
        assertTrue(t, t.contains("host> started for result 21 act=android.intent.action.CHOOSER"));
        assertTrue(t, t.contains("act=android.intent.action.OPEN_DOCUMENT type=image/* cat={android.intent.category.OPENABLE}"));
        assertTrue(t, t.contains("host> printed Talk.pptx pages=3 bytes=8")); // the PDF's 8 bytes
        // The tone comes from cmd 21 i:16 i:100; the test expects type 1 and a duration equal to
        // the 100 given there.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(100, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
    }
}
