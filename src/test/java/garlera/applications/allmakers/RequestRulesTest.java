package garlera.applications.allmakers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The rules the engine requests rest on: little-endian record dwords, the open-mode letters of
 * SD card requests (packed one per byte: "c" needs a name, "m" an existing file, else the request
 * is answered -1 at once), and the start-up string of a file intent ("0" path "*" name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RequestRulesTest.ShadowNatives.class, instrumentedPackages = "garlera.applications.allmakers")
public class RequestRulesTest {

    @Implements(MainGarleRaClass.class)
    public static class ShadowNatives {
        static String answer;

        @Implementation
        protected static int libSdCardHandle(int lo, int hi, int fd, int mode) {
            answer = lo + " " + hi + " " + fd + " " + mode;
            return 0;
        }
    }

    @Test
    public void recordDwordsAreLittleEndian() {
        byte[] rec = new byte[8];
        MainGarleRaClass.putDword(rec, 4, 0x7772);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0x72, 0x77, 0, 0}, rec); // "rw"
        assertEquals(0x7772, MainGarleRaClass.getDword(rec, 4));
        MainGarleRaClass.putDword(rec, 0, -1);
        assertEquals(-1, MainGarleRaClass.getDword(rec, 0));
    }

    @Test
    public void unusableOpenModesAreAnsweredAtOnce() {
        // 'c' (99) on a path ending in '/': no folder name to create
        assertEquals(0, MainGarleRaClass.SendSdCardFileHandle(5, 6, "/storage/1234-5678/Docs/", 'c', null));
        assertEquals("5 6 -1 0", ShadowNatives.answer);
        // 'm' (109): rename/delete of a file that is not there
        ShadowNatives.answer = null;
        assertEquals(0, MainGarleRaClass.SendSdCardFileHandle(7, 8, "/storage/1234-5678/none.pptx", 'm', "new.pptx"));
        assertEquals("7 8 -1 0", ShadowNatives.answer);
        // no client block: nothing to answer
        ShadowNatives.answer = null;
        MainGarleRaClass.SendSdCardFileHandle(0, 0, "/storage/1234-5678/none.pptx", 'm', "");
        assertEquals(null, ShadowNatives.answer);
    }

    @Test
    public void fileIntentGivesTheZeroStartUpForm() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Docs/talk.pptx"));
        assertEquals("0/sdcard/Docs/talk.pptx*/sdcard/Docs/talk.pptx", MainGarleRaClass.GetOrPrepareStartUp(view, false));
        view.putExtra("iFileName", "Talk.pptx");
        assertEquals("0/sdcard/Docs/talk.pptx*Talk.pptx", MainGarleRaClass.GetOrPrepareStartUp(view, false));
        assertEquals(null, MainGarleRaClass.GetOrPrepareStartUp(new Intent(Intent.ACTION_MAIN), false));
    }
}
