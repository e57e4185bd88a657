/*
 * Robolectric tests of GoogleDriveFileSystem against a local DriveServer that serves a temporary
 * folder, with the server's address and its accepted token passed through system properties. Each
 * test builds an uncreated Presentations activity, grants GET_ACCOUNTS and registers one Google
 * account. It then gives the file system a Host fragment that records the callbacks it receives.
 * Work finishes asynchronously, so a test starts a call and then polls with until() for a Host
 * field, a message box or a libIO command to change. Last, it checks the files on disk. signedIn,
 * openRoot and openDocs prepare the stored account and the listings that most tests start from.
 */
package app.cloud.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import android.view.View;
import android.widget.TextView;

import app.filemanager.DirectoryListing;
import app.filemanager.FileBrowserFragment;
import app.filemanager.FileEntry;
import app.filemanager.FileSystem;
import app.filemanager.ItemView;
import app.filemanager.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.ResponseBuilderTest.ShadowLibIO;
import garlera.applications.presentations.Presentations;
import main.PresentationsMainClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.drive.DriveServer;
import standin.drive.ShadowGoogleAuthUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLibIO.class, instrumentedPackages = "garlera.applications.allmakers")
public class GoogleDriveFileSystemTest {
    /**
     * Holds the Drive folder and, in some tests, the local files to upload; JUnit deletes it after
     * each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Used both for the account registered with AccountManager and for the picker's result, so
     * sign-in finds a matching account.
     */
    private static final String ACCOUNT = "ada@example.com";
    private DriveServer server;
    private File drive;
    private Presentations activity;
    private Host host;
    /**
     * Replaced by signedIn, so tests must read it after that helper instead of keeping an earlier
     * reference.
     */
    private GoogleDriveFileSystem fs;

    /** The file manager's side of the calls GoogleDriveFileSystem makes, as they arrive. */
    public static class Host extends FileBrowserFragment {
        /**
         * Returned by getGoogleDriveFileSystem; setUp and signedIn keep it equal to the test's fs.
         */
        GoogleDriveFileSystem fs;
        /**
         * Each field starts null and is set only by its callback, so tests wait for it to become
         * non-null.
         */
        DirectoryListing listing;
        /**
         * Boxed so that null means no folder action has been reported yet, which the missing-file
         * delete test relies on.
         */
        Boolean folderAction;
        /**
         * Filled with the local file name, the display name and the Drive path when a file is
         * handed on for use.
         */
        String[] used;
        @Override public void onFileListLoaded(DirectoryListing result) { listing = result; }
        @Override public void navigateToRoot() { }
        @Override public void refreshFileSystemNode(FileSystem f) { }
        @Override public void refreshAdapters() { }
        @Override public void onFolderActionResult(boolean success, View view) { folderAction = success; }
        @Override public void reactUseFile(String filename, String displayName, String ifilename) {
            used = new String[]{filename, displayName, ifilename};
        }
        @Override public GoogleDriveFileSystem getGoogleDriveFileSystem() { return fs; }
    }

    @Before
    public void setUp() throws Exception {
        // Seeds the folder with Docs/talk.pptx holding the six bytes of "slides", which the browse
        // test reads back as "6 Bytes".
        drive = tmp.newFolder("drive");
        new File(drive, "Docs").mkdir();
        java.nio.file.Files.write(new File(drive, "Docs/talk.pptx").toPath(), "slides".getBytes());
        // The server accepts token-1, and the same value goes into drive.token; tests that clear
        // or change drive.token reach the consent and refused-token paths.
        server = new DriveServer(drive, "token-1", 100);
        System.setProperty("drive.rootUrl", server.rootUrl());
        System.setProperty("drive.token", "token-1");
        // The activity is built but never moved through create, so only its context, preferences
        // and shadowed result delivery are used.
        activity = Robolectric.buildActivity(Presentations.class).get();
        // Static globals that the file system code reaches for; they are set before the file
        // system is built so that it finds this test's instances.
        GarleRaActivity.current = activity;
        MainGarleRaClass.thisClass = new PresentationsMainClass();
        // GET_ACCOUNTS is granted up front, so only the permission test goes through the request
        // path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        host = new Host();
        activity.setFileManagerFragment(host);
        fs = host.fs = new GoogleDriveFileSystem(host);
        // Reset so that a save test waiting for command 6 does not see a value left by an earlier
        // test.
        ShadowLibIO.command = 0;
    }

    @After
    public void tearDown() {
        // Dismisses a progress box left open and drains the main looper before the server is
        // closed and the shared properties and auth shadow are cleared for the next test.
        FileBrowserFragment.dismissProgress();
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
        ShadowGoogleAuthUtil.reset();
        System.clearProperty("drive.rootUrl");
        System.clearProperty("drive.token");
    }

    /**
     * Polls done every 10 ms for at most 10 seconds and fails with "timed out" when the limit
     * passes. Idling the main looper on each round runs the work posted to the main thread;
     * without that, results delivered through the looper would never arrive and every wait would
     * time out.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each row is a String[] whose element 0 is the entry name; element 1 holds the size text and
     * element 2 the Drive id, as idOf and the browse test read them.
     */
    private static List<String> names(Vector rows) {
        List<String> out = new ArrayList<>();
        for (Object r : rows)
            out.add(((String[]) r)[0]);
        return out;
    }

    @Test
    public void signInThroughTheAccountPickerListsTheDriveRoot() throws Exception {
        // With no stored account name, opening the root starts the account picker for result with
        // request code 1000 instead of listing.
        fs.openFolder(new FileEntry("Google Drive"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        // Delivering the picker result with the account name lets the file system go on to list
        // the root, and the base path then shows that account.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        until(() -> host.listing != null);
        assertEquals(List.of("Docs"), names(host.listing.getFolders()));
        assertEquals(ACCOUNT, fs.getBasePath());
    }

    /** The message of the last message box shown (not the progress dialog), or null. */
    private static String shownMessage() {
        // Only dialogs that are still showing and have a message view count, so a message box
        // dismissed earlier does not satisfy a later wait.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (!(d instanceof android.app.ProgressDialog) && d.isShowing() && d.findViewById(android.R.id.message) != null)
                return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        return null;
    }

    /** Signed in before: the account name is stored, as the picker's result left it. */
    private void signedIn() {
        // commit writes synchronously and fs is rebuilt afterwards, so the new instance starts
        // with the stored name and lists without the picker.
        activity.getPreferences(0).edit().putString("accountName", ACCOUNT).commit();
        fs = host.fs = new GoogleDriveFileSystem(host);
    }

    /** The root listed, as the file manager does when Google Drive is chosen. */
    private void openRoot() throws Exception {
        signedIn();
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> host.listing != null);
        // Cleared so that the next until can wait for the listing produced by the following
        // action.
        host.listing = null;
    }

    /** The Docs folder entered from the root, its listing in host.listing. */
    private void openDocs() throws Exception {
        signedIn();
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> host.listing != null);
        // The folder's Drive id comes from the root listing; entering Docs passes it together with
        // the path.
        String docs = idOf(host.listing.getFolders(), "Docs");
        host.listing = null;
        fs.openFolder(new FileEntry("Google Drive/Docs", docs, true, false));
        until(() -> host.listing != null);
    }

    private String idOf(Vector rows, String name) {
        for (Object r : rows)
            if (((String[]) r)[0].equals(name))
                return ((String[]) r)[2];
        return null;
    }

    /** A row of the main list as FileBrowserFragment builds it (data = the Drive id). */
    private ItemView row(String name, String id) {
        // A null data field leaves the row addressed by its path only, as the delete tests use it.
        return new ItemView(activity, new ListItem(name, null, "", id, FileBrowserFragment.ViewMode.VIEW_MODE_LIST));
    }

    @Test
    public void browseIntoAFolderListsItsFiles() throws Exception {
        openDocs();
        assertEquals(List.of("talk.pptx"), names(host.listing.getFiles()));
        // The size text starts with the byte count: "slides" is 6 bytes, so the column reads "6
        // Bytes | " followed by further details.
        assertTrue(((String[]) host.listing.getFiles().get(0))[1].startsWith("6 Bytes | "));
    }

    @Test
    public void newFolderIsMadeInTheCurrentFolderAndListed() throws Exception {
        openRoot();
        // createFolder returns true before the work is done; the refreshed listing arrives later
        // through onFileListLoaded.
        assertTrue(fs.createFolder("Google Drive", "Talks"));
        until(() -> host.listing != null);
        assertTrue(new File(drive, "Talks").isDirectory());
        assertEquals(List.of("Docs", "Talks"), names(host.listing.getFolders()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        openRoot();
        // The row has no id, so the file is found from its Drive path inside Docs.
        fs.deleteEntry(row("talk.pptx", null), "Google Drive/Docs/talk.pptx");
        until(() -> host.folderAction != null);
        assertTrue(host.folderAction);
        assertFalse(new File(drive, "Docs/talk.pptx").exists());
    }

    @Test
    public void deletingAMissingFileLeavesItsFolderAndSaysNotFound() throws Exception {
        openRoot();
        // When the path names no file, a message box is shown and onFolderActionResult is never
        // called, so folderAction stays null.
        fs.deleteEntry(row("gone.pptx", null), "Google Drive/Docs/gone.pptx");
        until(() -> shownMessage() != null);
        assertEquals("The file was not found on Google Drive.", shownMessage());
        assertTrue(new File(drive, "Docs/talk.pptx").exists());
        assertNull(host.folderAction);
    }

    @Test
    public void renameGivesTheFileItsNewName() throws Exception {
        openDocs();
        String id = idOf(host.listing.getFiles(), "talk.pptx");
        // Here the row carries the id taken from the Docs listing.
        fs.renameEntry(row("talk.pptx", id), "Google Drive/Docs/talk.pptx", "Google Drive/Docs/keynote.pptx");
        until(() -> host.folderAction != null);
        assertTrue(new File(drive, "Docs/keynote.pptx").isFile());
        assertFalse(new File(drive, "Docs/talk.pptx").exists());
    }

    @Test
    public void openDownloadsTheFileAndHandsItOnUnderItsDrivePath() throws Exception {
        openRoot();
        // Opening downloads to a local file and calls reactUseFile with the local path, the
        // display name and the original Drive path.
        fs.showProperties("Google Drive/Docs/talk.pptx", 0, null);
        until(() -> host.used != null);
        assertEquals("slides", new String(java.nio.file.Files.readAllBytes(new File(host.used[0]).toPath())));
        assertEquals("talk.pptx", host.used[1]);
        assertEquals("Google Drive/Docs/talk.pptx", host.used[2]);
    }

    @Test
    public void saveUploadsOverTheFileAndReportsSuccess() throws Exception {
        openRoot();
        File local = new File(tmp.newFolder("local"), "talk.pptx");
        java.nio.file.Files.write(local.toPath(), "new slides".getBytes());
        // Saves over a path with the last flag false. The test waits for libIO command 6 and
        // expects the dword at offset 16 of the recorded data to be 1, with no talk.bak left
        // behind.
        fs.importFile("Google Drive/Docs/talk.pptx", local, null, false);
        until(() -> ShadowLibIO.command == 6);
        assertEquals(1, MainGarleRaClass.getDword(ShadowLibIO.record, 16));
        assertEquals("new slides", new String(java.nio.file.Files.readAllBytes(new File(drive, "Docs/talk.pptx").toPath())));
        assertFalse(new File(drive, "Docs/talk.bak").exists());
    }

    /** Saves local file NAME over Docs/talk.pptx, addressed by its id; waits until the task ends. */
    private void saveById(String name) throws Exception {
        openDocs();
        File local = new File(tmp.newFolder("local"), name);
        java.nio.file.Files.write(local.toPath(), "new slides".getBytes());
        // Addressed by the file's Drive id, while the other save test passes a Drive path; the
        // local name may differ from the remote one.
        fs.importFile(idOf(host.listing.getFiles(), "talk.pptx"), local, null, false);
        // The end of the save is taken to be the moment the latest dialog is no longer showing.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveByIdPutsTheNewVersionInTheFilesFolder() throws Exception {
        saveById("talk.pptx");
        assertEquals("new slides", new String(java.nio.file.Files.readAllBytes(new File(drive, "Docs/talk.pptx").toPath())));
        // Checks that the upload went to the file's own folder and not to the Drive root.
        assertFalse(new File(drive, "talk.pptx").exists());
    }

    @Test
    public void aSaveWhoseRenameFailsUploadsNothing() throws Exception {
        // an earlier backup is there; this server keeps one item per name, so the rename fails
        java.nio.file.Files.write(new File(drive, "Docs/talk.bak").toPath(), "old".getBytes());
        // The local name differs from talk.pptx; after the failed rename no talk-2.pptx appears
        // and talk.pptx keeps its content.
        saveById("talk-2.pptx");
        assertFalse(new File(drive, "Docs/talk-2.pptx").exists());
        assertEquals("slides", new String(java.nio.file.Files.readAllBytes(new File(drive, "Docs/talk.pptx").toPath())));
    }

    @Test
    public void getAccountsGrantedLetsTheWaitingRequestGoOn() throws Exception {
        openRoot();
        // With GET_ACCOUNTS denied, createFolder asks for the permission instead of running; the
        // request waits for the result with request code 1003.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        fs.createFolder("Google Drive", "Talks");
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Granting in the shadow first keeps the app's permission state in agreement with the
        // result that is delivered.
        activity.onRequestPermissionsResult(1003, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> host.listing != null);
        assertTrue(new File(drive, "Talks").isDirectory());
    }

    @Test
    public void consentAskedWhenThereIsNoTokenThenTheListingComes() throws Exception {
        // Without drive.token, the file system starts a consent activity for result with request
        // code 1005 once the account is known.
        System.clearProperty("drive.token");
        signedIn();
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, consent.requestCode);
        // The token is set before the consent result is delivered, so the retried request is
        // accepted and the root listing follows.
        System.setProperty("drive.token", "token-1");
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        until(() -> host.listing != null);
        assertEquals(List.of("Docs"), names(host.listing.getFolders()));
    }

    @Test
    public void aRefusedTokenSaysLoginFailedAndSignsOut() throws Exception {
        // A token other than token-1 is refused by the server; the file system then shows
        // loginFailed, turns editing off and removes the stored account name.
        System.setProperty("drive.token", "stale");
        signedIn();
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> shownMessage() != null);
        assertEquals(activity.getString(garlera.applications.allmakers.StringIds.loginFailed), shownMessage());
        assertFalse(fs.canEdit());
        assertNull(activity.getPreferences(0).getString("accountName", null));
    }

    @Test
    public void withoutPlayServicesTheirErrorDialogShows() throws Exception {
        // Cleared in finally so that a failing assertion does not leave the property set for later
        // tests.
        System.setProperty("drive.playServices", String.valueOf(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
        try {
            openRootExpectingNothing();
            assertTrue(shownMessage().contains("Google Play services"));
            // The error path leaves the Drive folder untouched.
            assertTrue(new File(drive, "Docs").isDirectory());
        } finally {
            System.clearProperty("drive.playServices");
        }
    }

    private void openRootExpectingNothing() throws Exception {
        // Waits for a message box and then checks that no listing was delivered.
        signedIn();
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> shownMessage() != null);
        assertNull(host.listing);
    }

    @Test
    public void openWithoutRoomForTheLocalCopySaysSo() throws Exception {
        openRoot();
        File files = activity.getFilesDir();
        // Replacing the files directory with a plain file makes creating the local copy fail;
        // delete succeeds only because the directory is empty.
        assertTrue(files.delete() && files.createNewFile());
        fs.showProperties("Google Drive/Docs/talk.pptx", 0, null);
        until(() -> shownMessage() != null);
        assertEquals("Create cache file failed.", shownMessage());
        assertNull(host.used);
    }

    @Test
    public void withoutNetworkBrowsingSaysSo() throws Exception {
        signedIn();
        // With a null active network the file system shows networkUnavailable and delivers no
        // listing.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        fs.openFolder(new FileEntry("Google Drive"));
        until(() -> shownMessage() != null);
        assertEquals(activity.getString(garlera.applications.allmakers.StringIds.networkUnavailable), shownMessage());
        assertNull(host.listing);
    }
}
