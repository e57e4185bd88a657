package app.cloud.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.filemanager.DirectoryListing;
import app.filemanager.FileBrowserFragment;
import app.filemanager.FileEntry;
import app.filemanager.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.MainGarleRaClass;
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
import org.robolectric.shadows.ShadowActivity;

import standin.drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFileSystemTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static final String ACCOUNT = "ada@example.com";
    private DriveServer server;
    private File drive;
    private Presentations activity;
    private Host host;
    private GoogleDriveFileSystem fs;

    /** The file manager's side of the calls GoogleDriveFileSystem makes, as they arrive. */
    public static class Host extends FileBrowserFragment {
        GoogleDriveFileSystem fs;
        DirectoryListing listing;
        Boolean folderAction;
        String[] used;
        @Override public void onFileListLoaded(DirectoryListing result) { listing = result; }
        @Override public void navigateToRoot() { }
        @Override public void refreshFileSystemNode(FileSystem f) { }
        @Override public void refreshAdapters() { }
        @Override public void onFolderActionResult(boolean success, View view) { folderAction = success; }
        @Override public void reactUseFile(String filename, String displayName, String ifilename) {
            used = new String[]{filename, displayName, ifilename};
        }
        @Override public GoogleDriveFileSystem getEvernoteFileSystem() { return fs; }
    }

    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("drive");
        new File(drive, "Docs").mkdir();
        java.nio.file.Files.write(new File(drive, "Docs/talk.pptx").toPath(), "slides".getBytes());
        server = new DriveServer(drive, "token-1", 100);
        System.setProperty("drive.rootUrl", server.rootUrl());
        System.setProperty("drive.token", "token-1");
        activity = Robolectric.buildActivity(Presentations.class).get();
        GarleRaActivity.current = activity;
        MainGarleRaClass.thisClass = new PresentationsMainClass();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        host = new Host();
        activity.setFileManagerFragment(host);
        fs = host.fs = new GoogleDriveFileSystem(host);
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("drive.rootUrl");
        System.clearProperty("drive.token");
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> names(Vector rows) {
        List<String> out = new ArrayList<>();
        for (Object r : rows)
            out.add(((String[]) r)[0]);
        return out;
    }

    @Test
    public void signInThroughTheAccountPickerListsTheDriveRoot() throws Exception {
        fs.openFolder(new FileEntry("Google Drive"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        until(() -> host.listing != null);
        assertEquals(List.of("Docs"), names(host.listing.getFolders()));
        assertEquals(ACCOUNT, fs.getBasePath());
    }
}
