/*
 * Runs a script with a folder mounted as the card through "host: sdcard". The first open is
 * answered -1 after the user picks the Docs folder instead of the card, and the second gets a
 * descriptor once the card's tree is picked. The rename and delete then run through the tree. The
 * final file check shows both took place and that no ~smRtk file is left in the card or in Docs.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.storage.SdCardDocuments;

/**
 * Job B4 with a granted tree: an open (28) asks for the card; a folder picked instead of the card
 * is refused (the app's test file does not show up in the volume) and the engine's request gets
 * -1. With the card's tree picked, the grant is kept and the engine gets a descriptor of the
 * file; granted, a rename and a delete (29) go through the tree at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardTreeTest {
    @Test
    public void inAGrantedTreeFilesAreOpenedRenamedAndDeleted() throws Exception {
        // Made under target and absolute, so the paths written into the script and the transcript
        // are full paths.
        File card = new File(Files.createTempDirectory(new File("target").toPath(), "sd").toFile(), "extSdCard").getAbsoluteFile();
        File docs = new File(card, "Docs");
        docs.mkdirs();
        Files.writeString(new File(docs, "a.pptx").toPath(), "slides");
        String a = docs + "/a.pptx", b = docs + "/b.pptx";
        // Each "waitfor handle" holds the script until that client block is answered, so the four
        // requests run one after another.
        String t = new AppLauncher().runScript("stage 8\ncmd 78 i:0\n"
                + "cmd 28 i:0x7772 i:5 i:6 s16:\"" + a + "\"\nwaitfor handle 5 6\n"
                + "cmd 28 i:0x7772 i:15 i:16 s16:\"" + a + "\"\nwaitfor handle 15 16\n"
                + "cmd 29 n16:\"" + a + "\" i:7 i:8 n16:\"b.pptx\" s16:\"" + a + "\" s16:\"b.pptx\"\nwaitfor handle 7 8\n"
                + "cmd 29 n16:\"" + b + "\" i:9 i:10 i:0 s16:\"" + b + "\"\nwaitfor handle 9 10\n"
                + "host: sdcard \"" + card + "\"\nhost: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\n"
                // first the user picks the Docs folder, not the card: refused; then the card
                + "user: wait 2000\nuser: click \"OK\"\nuser: wait 500\nhost: result 10 OK \"" + SdCardDocuments.treeUri() + "Docs\"\n"
                + "user: wait 1000\nuser: click \"OK\"\nuser: wait 1000\n"
                + "user: click \"OK\"\nuser: wait 500\nhost: result 10 OK \"" + SdCardDocuments.treeUri() + "\"\n");
        assertTrue(t, t.contains("java> libSdCardHandle 5 6 -1 101\n"));
        // 30578 is 0x7772, the request's mode; the descriptor number is not fixed, hence \d+.
        assertTrue(t, t.matches("(?s).*java> libSdCardHandle 15 16 \\d+ 30578 file=" + a + "\n.*"));
        // The rename and the delete are both answered -1 with 109, the code of 'm', although the
        // files are gone afterwards.
        assertTrue(t, t.contains("java> libSdCardHandle 7 8 -1 109\n"));
        assertTrue(t, t.contains("java> libSdCardHandle 9 10 -1 109\n"));
        assertFalse(new File(a).exists() || new File(b).exists() || new File(card, "~smRtk").exists()
                || new File(docs, "~smRtk").exists());
    }
}
