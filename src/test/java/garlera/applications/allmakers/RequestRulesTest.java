/*
 * Checks the helpers behind engine requests one call at a time, with no script. ShadowNatives
 * replaces the native libSdCardHandle so that a test can see the answer the Java side sends. The
 * instrumentedPackages setting lets Robolectric shadow MainGarleRaClass inside the app's own
 * package. The start-up, content copy and OpenUrl tests build a Presentations activity and set
 * GarleRaActivity.current, because those calls run against the current activity.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import androidx.documentfile.provider.DocumentFile;
import garlera.applications.presentations.Presentations;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import standin.storage.SdCardDocuments;

/**
 * The rules the engine requests rest on: little-endian record dwords, the open-mode letters of
 * SD card requests (packed one per byte: "c" needs a name, "m" an existing file, else the request
 * is answered -1 at once; a granted tree covers the paths below its folder and opens, makes,
 * replaces or renames by the letters), the start-up string of a file intent ("0" path "*" name) or
 * of a content file copied into the cache ("1" path), and the addresses OpenUrl (51) opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RequestRulesTest.ShadowNatives.class, instrumentedPackages = "garlera.applications.allmakers")
public class RequestRulesTest {

    /**
     * Keeps the last libSdCardHandle call as "lo hi fd mode" and returns 0. A test can then check
     * which answer a request got, or that none was sent while answer stays null.
     */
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
        // putDword writes the low byte first: 0x7772 at offset 4 gives 0x72 and then 0x77. A
        // negative value such as -1 round-trips unchanged through getDword.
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
        // The answer carries the client block 5 6, descriptor -1 and 0.
        assertEquals("5 6 -1 0", ShadowNatives.answer);
        // 'm' (109): rename/delete of a file that is not there
        ShadowNatives.answer = null;
        assertEquals(0, MainGarleRaClass.SendSdCardFileHandle(7, 8, "/storage/1234-5678/none.pptx", 'm', "new.pptx"));
        assertEquals("7 8 -1 0", ShadowNatives.answer);
        // no client block: nothing to answer
        ShadowNatives.answer = null;
        // Its return value is not checked here; only the absence of an answer is.
        MainGarleRaClass.SendSdCardFileHandle(0, 0, "/storage/1234-5678/none.pptx", 'm', "");
        assertEquals(null, ShadowNatives.answer);
    }

    @Test
    public void aTreeCoversItsFoldersAndFollowsTheOpenModeLetters() throws Exception {
        // SdCardDocuments.mount makes this folder the card, and its tree URI gives the
        // DocumentFile that every entry call checks against.
        File card = new File(Files.createTempDirectory("sd").toFile(), "extSdCard");
        SdCardDocuments.mount(card);
        new File(card, "Docs").mkdir();
        File a = new File(card, "Docs/a.pptx");
        Files.writeString(a.toPath(), "slides");
        DocumentFile tree = DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), Uri.parse(SdCardDocuments.treeUri()));
        // The storage path given to entry is the card folder with a trailing slash, so it ends in
        // the tree's name, extSdCard. Results below: 0 means not covered, 1 means covered with
        // nothing done, 3 means opened or made.
        String root = card + "/";
        // a storage path that does not end in the tree's name, or a folder the tree lacks: not covered
        assertEquals(0, entry("/storage/other/", tree, a.getPath(), "r", null));
        assertEquals(0, entry(root, tree, root + "None/a.pptx", "r", null));
        // "r" of a missing file: covered, nothing opened or made
        assertEquals(1, entry(root, tree, root + "Docs/x.pptx", "r", null));
        assertFalse(new File(card, "Docs/x.pptx").exists());
        // "wa" opens the file as it is, "w" replaces it
        assertEquals(3, entry(root, tree, a.getPath(), "wa", null));
        // "wa" leaves the six bytes of "slides" in place; "w" below cuts the file to zero.
        assertEquals(6, a.length());
        assertEquals(3, entry(root, tree, a.getPath(), "w", null));
        assertEquals(0, a.length());
        // "c" makes a folder once; "m" renames onto no name in use
        assertEquals(3, entry(root, tree, root + "Docs/New", "c", "New"));
        // A second "c" finds New already there and returns 1 without making anything.
        assertEquals(1, entry(root, tree, root + "Docs/New", "c", "New"));
        // "m" onto New, a name now used by the folder, returns 1 and leaves both a.pptx and the
        // folder in place.
        assertEquals(1, entry(root, tree, a.getPath(), "m", "New"));
        assertTrue(a.exists() && new File(card, "Docs/New").isDirectory());
    }

    /** One tree entry tried for a request of client block 1 2 with the mode's letters packed. */
    private static int entry(String storage, DocumentFile tree, String path, String mode, String create) {
        // The first letter packs into the lowest byte. For "wa", 'a' (97) goes in first, then
        // 97<<8 | 'w' (119) gives 24951. "rw" gives 0x7772, the mode the scripted cmd 28 requests
        // use.
        int packed = 0;
        for (int i = mode.length() - 1; i >= 0; i--)
            packed = packed << 8 | mode.charAt(i);
        // The client block is always 1 2, and the tree's own name goes in as the name that the
        // storage path must end in.
        return MainGarleRaClass.TryToConstructFileDescriptorFromPermissionEntry(1, 2,
            RuntimeEnvironment.getApplication().getContentResolver(), path, storage, tree, tree.getName(), packed, create);
    }

    @Test
    public void fileIntentGivesTheZeroStartUpForm() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Docs/talk.pptx"));
        // With no iFileName extra, the path also serves as the name after the '*'.
        assertEquals("0/sdcard/Docs/talk.pptx*/sdcard/Docs/talk.pptx", MainGarleRaClass.GetOrPrepareStartUp(view, false));
        view.putExtra("iFileName", "Talk.pptx");
        assertEquals("0/sdcard/Docs/talk.pptx*Talk.pptx", MainGarleRaClass.GetOrPrepareStartUp(view, false));
        // An intent with no data gives null.
        assertEquals(null, MainGarleRaClass.GetOrPrepareStartUp(new Intent(Intent.ACTION_MAIN), false));
    }

    @Test
    public void contentFileIsCopiedIntoTheCacheFolderUnderItsLastName() {
        // prepareDevice and a built Presentations activity set as GarleRaActivity.current give the
        // calls a context and a home folder.
        AppLauncher.prepareDevice();
        GarleRaActivity.current = Robolectric.buildActivity(Presentations.class).get();
        new File(MainGarleRaClass.getHomePath(null)).mkdirs(); // made at start
        Uri doc = Uri.parse("content://org.mail.files/attachment/7");
        ShadowContentResolver resolver = Shadows.shadowOf(GarleRaActivity.current.getContentResolver());
        RoboCursor name = new RoboCursor(), noPath = new RoboCursor();
        name.setColumnNames(List.of("_display_name"));
        // The display name has a folder part; only its last segment, talk.pptx, names the cached
        // copy.
        name.setResults(new Object[][] {{"Mail/talk.pptx"}});
        resolver.setCursor(doc, name);
        String fileName = MainGarleRaClass.getFilenameInUri(doc); // as FileBrowserFragment.openContentFile
        // getFilenameInUri closes its cursor before returning.
        assertTrue(name.isClosed());
        noPath.setColumnNames(List.of("_display_name"));
        // The second query returns no row, and the file's bytes come from the stream registered
        // next.
        resolver.setCursor(doc, noPath);
        resolver.registerInputStream(doc, new ByteArrayInputStream("slides".getBytes()));
        File cached = new File(SystemHelper.getHomeCacheDir(), "talk.pptx");
        // The result is "1" followed by the absolute path of the copy in the home cache folder.
        assertEquals("1" + cached.getAbsolutePath(), MainGarleRaClass.prepareContentStartUp(doc, doc.toString(), fileName, true));
        assertTrue(cached.exists() && noPath.isClosed());
    }

    @Test
    public void openUrlOpensShortHostsAndHttpDocuments() {
        AppLauncher.prepareDevice();
        GarleRaActivity.current = Robolectric.buildActivity(Presentations.class).get();
        ShadowActivity activity = Shadows.shadowOf(GarleRaActivity.current);
        MainGarleRaClass.OpenUrl("abc.com");
        assertEquals("http://abc.com", activity.getNextStartedActivity().getDataString());
        MainGarleRaClass.OpenUrl("http://example.org/deck.pdf"); // a chooser for the PDF viewers
        // An http address of a .pdf is wrapped in a chooser, and the wrapped VIEW intent carries
        // the PDF type and the unchanged address.
        Intent pdf = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pdf.getType());
        assertEquals("http://example.org/deck.pdf", pdf.getDataString());
    }
}
