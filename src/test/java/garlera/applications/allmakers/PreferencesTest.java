/*
 * Runs ClipboardStore's preference writes and reads and the cloud token calls through an engine
 * script. It then reads the stored records back directly and reloads the MainGarleRaClass statics
 * from them. The assertions after runScript depend on the state the script leaves behind.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.filemanager.PackedStringList;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B7: preference bytes and cloud tokens the engine stores and reads back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void preferenceBytesAndTokensAreStoredAndReadBack() throws Exception {
        // The binary name with $ reaches the nested ClipboardStore class from the script's call
        // lines.
        String store = "call garlera.applications.allmakers.MainGarleRaClass$ClipboardStore.";
        String t = new AppLauncher().runScript("stage 8\n"
                + store + "writePreferenceBytes \"smTestPref\" [ hex:00ff10 s8:\"abc\" ]\n"
                + store + "readPreferenceBytes \"smTestPref\"\n"
                + store + "writePreferenceBytes \"smTestPref\" null\n"
                + store + "readPreferenceBytes \"smTestPref\"\n"
                + "call MainGarleRaClass.writeKeyToken DROPBOX \"dbx-user\" \"dbx-token\"\n"
                + "call MainGarleRaClass.writeLoginInfo EVERNOTE [ \"en-auth\" \"https://store.example/\" \"https://web.example/\" \"42\" ]\n"
                + "end\nhost: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\n");
        // The written value is the three bytes 00 ff 10 followed by the ASCII bytes of "abc",
        // returned as one hex run.
        assertTrue(t, t.contains("readPreferenceBytes -> hex=00ff10616263"));
        assertTrue(t, t.contains("readPreferenceBytes -> null")); // null data removed the key
        // a record of id, token and time; read back into the statics
        PackedStringList dropbox = new PackedStringList(MainGarleRaClass.ClipboardStore.readPreferenceBytes("smdropboxToken131"));
        // The record is kept under smdropboxToken131 as three packed strings; index 1 is the token
        // of the id, token and time triple.
        assertEquals(3, dropbox.size());
        assertEquals("dbx-token", dropbox.get(1));
        // Clearing the statics first proves that readKeyToken fills them from storage, rather than
        // leaving the values that the write had set.
        MainGarleRaClass.mDropboxUId = null;
        MainGarleRaClass.mEvernoteAuthToken = null;
        MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.DROPBOX);
        MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.EVERNOTE);
        assertEquals("dbx-user", MainGarleRaClass.mDropboxUId);
        assertEquals("dbx-token", MainGarleRaClass.mDropboxToken);
        assertEquals("en-auth", MainGarleRaClass.mEvernoteAuthToken);
        assertEquals("https://web.example/", MainGarleRaClass.mEvernoteWebApiUrlPrefix);
        // The fourth login string "42" comes back as the int user id; the second string is not
        // checked here.
        assertEquals(42, MainGarleRaClass.mEvernoteUserId);
        // Outside the script, the key removed by the null write is still absent.
        assertNull(MainGarleRaClass.ClipboardStore.readPreferenceBytes("smTestPref"));
    }
}
