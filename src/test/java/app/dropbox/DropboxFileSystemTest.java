/*
 * Robolectric tests that log in, browse, create, delete, rename, open and save through
 * DropboxFileSystem, checking both the temporary folder and the message boxes shown. AsyncTasks
 * run inline and libIO calls are recorded instead of reaching the engine, so each step has
 * finished once idle() drains the main looper. The server address travels in the dropbox.host
 * property. The static token state on MainGarleRaClass is blanked in setUp, so every test starts
 * logged out.
 */
package app.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.filemanager.FileBrowserFragment;
import app.filemanager.FileEntry;
import app.filemanager.ItemView;
import app.filemanager.ListItem;

import com.dropbox.core.android.AuthActivity;

import standin.dropbox.DropboxServer;
import standin.dropbox.SignIn;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.presentations.Presentations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Dropbox as the file manager drives it: DropboxFileSystem with a FileBrowserFragment as its host
 * (created, not shown; the shown file manager is in DropboxBrowseTest), through the Dropbox SDK
 * against the local replacement of Dropbox's servers (stubs/dropbox) serving a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropboxFileSystemTest.ShadowLibIO.class, instrumentedPackages = "garlera.applications.allmakers")
public class DropboxFileSystemTest {

	/** The engine's side: the libIO commands Java sends it. */
	@Implements(MainGarleRaClass.class)
	public static class ShadowLibIO {
		/**
		 * Codes passed to libIO in call order; it is static, so setUp clears it before each test.
		 */
		static List<Integer> commands = new ArrayList<>();

		@Implementation
		protected static int libIO(int which, int length, byte[] data) {
			// Records the command and always returns 0 without looking at the data.
			commands.add(which);
			return 0;
		}
	}

	private File folder;
	private DropboxServer server;
	private Presentations activity;
	private FileBrowserFragment host;
	private DropboxFileSystem fs;

	@After
	public void stopServer() {
		// Clearing dropbox.host keeps a later test from reaching this stopped server.
		server.stop();
		System.clearProperty("dropbox.host");
	}

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("dropbox").toFile();
		server = new DropboxServer(folder);
		System.setProperty("dropbox.host", server.host());
		// Runs AsyncTask work on the calling thread, so results are posted before idle() is
		// reached and no polling is needed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowLibIO.commands.clear();
		// A blank uid and token, together with a cleared AuthActivity.result, make the file system
		// start logged out with no sign-in pending.
		MainGarleRaClass.mDropboxUId = MainGarleRaClass.mDropboxToken = "";
		MainGarleRaClass.thisClass = new main.PresentationsMainClass();
		AuthActivity.result = null;
		activity = Robolectric.buildActivity(Presentations.class).get();
		GarleRaActivity.current = activity;
		host = new FileBrowserFragment();
		fs = new DropboxFileSystem(host, MainGarleRaClass.mDropboxUId, MainGarleRaClass.mDropboxToken);
		// Registering fs with the host lets host-level calls such as navigateTo, deleteItem and
		// refreshFileSystem reach it.
		host.addFileSystem(fs, AppConstants.dropboxIcon);
	}

	private static void deleteTree(File f) {
		// Children are removed first because File.delete fails on a non-empty directory; listFiles
		// gives null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Log in as the user does: choose Dropbox, sign in, come back to the app. */
	private void logIn() throws Exception {
		// Choosing Dropbox while logged out starts the SDK's AuthActivity; SignIn then completes
		// it with the app key, and refreshRemoteFileSystems collects the result.
		fs.onSelected(null, null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
		SignIn.signIn(DropboxFileSystem.appKey);
		host.refreshRemoteFileSystems();
		// the file manager then shows the Dropbox root
		fs.openFolder(new FileEntry("Dropbox"));
		idle();
	}

	/** The messages of the message boxes shown (progress boxes aside), the last one last. */
	private static List<String> shownMessages() {
		List<String> messages = new ArrayList<>();
		// getShownDialogs keeps dialogs that were already dismissed, so the list only grows during
		// a test; every non-progress dialog is cast to AlertDialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (!(d instanceof ProgressDialog))
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return messages;
	}

	private static String shownMessage() {
		List<String> messages = shownMessages();
		// Null when no message box has been shown.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private File write(String path, String content) throws Exception {
		File f = new File(folder, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void logInStoresTheTokenAndLogOutClearsIt() throws Exception {
		assertFalse(fs.canEdit());
		// a visit while logged out
		fs.openFolder(new FileEntry("Dropbox"));
		idle();
		// While logged out, opening the root shows only the login hint.
		assertEquals(List.of("open Menu -> Dropbox Account to login"), shownMessages());
		int messages = shownMessages().size();
		logIn();
		// the root is listed with the new token, without an error
		assertEquals(messages, shownMessages().size());
		assertTrue(fs.canEdit());
		assertEquals(DropboxServer.UID, MainGarleRaClass.mDropboxUId);
		assertEquals(activity.getString(StringIds.LOGGED_IN_LABEL), fs.getBasePath());
		// Nulling the field and reading it back shows that the token was stored and not only held
		// in memory; it reads back as 48 characters.
		MainGarleRaClass.mDropboxToken = null;
		MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.DROPBOX);
		assertEquals(48, MainGarleRaClass.mDropboxToken.length());

		// Refreshing the file system by name logs out: editing turns off and the stored token
		// reads back empty.
		host.refreshFileSystem(fs.getName());
		assertFalse(fs.canEdit());
		MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.DROPBOX);
		assertEquals("", MainGarleRaClass.mDropboxToken);
		assertEquals(activity.getString(StringIds.LOGGED_OUT_LABEL), fs.getBasePath());

		// the next start reads the logged-out state back from the preferences
		host = new FileBrowserFragment();
		fs = new DropboxFileSystem(host, MainGarleRaClass.mDropboxUId, MainGarleRaClass.mDropboxToken);
		fs.openFolder(new FileEntry("Dropbox"));
		idle();
		assertEquals("open Menu -> Dropbox Account to login", shownMessage());
	}

	@Test
	public void newFolderIsCreatedAndAnExistingNameIsRefused() throws Exception {
		logIn();
		assertTrue(fs.createFolder("Dropbox", "New"));
		idle();
		assertTrue(new File(folder, "New").isDirectory());
		write("New/keep.txt", "k");
		// A second create with the same name must not replace the existing folder, so the file put
		// inside it survives.
		fs.createFolder("Dropbox", "New");
		idle();
		assertTrue(new File(folder, "New/keep.txt").exists());
	}

	private ItemView row(String name) {
		// Rows carry no data, so entries are found by name in the host's current folder, which
		// navigateTo sets.
		return new ItemView(activity, new ListItem(name, null, "", null, FileBrowserFragment.ViewMode.VIEW_MODE_LIST));
	}

	@Test
	public void deleteRemovesTheEntryAndReportsAFailure() throws Exception {
		write("Docs/a.prd", "a");
		logIn();
		host.navigateTo("Dropbox/Docs");
		host.deleteItem(row("a.prd"));
		idle();
		assertFalse(new File(folder, "Docs/a.prd").exists());
		// A successful delete leaves createState at DELETING_FOLDER, even for a file.
		assertEquals(FileBrowserFragment.FolderOperation.DELETING_FOLDER, host.createState);

		// Resetting createState shows that a failed delete leaves it alone; the message is the
		// name, a space, then operationFailed.
		host.createState = FileBrowserFragment.FolderOperation.NOT_DEFINED;
		host.deleteItem(row("a.prd"));
		idle();
		assertEquals(FileBrowserFragment.FolderOperation.NOT_DEFINED, host.createState);
		assertEquals("a.prd " + activity.getString(StringIds.operationFailed), shownMessage());
	}

	@Test
	public void renameMovesTheEntryAndRefusesAnExistingName() throws Exception {
		write("Docs/a.prd", "a");
		write("Docs/b.prd", "b");
		logIn();
		host.navigateTo("Dropbox/Docs");
		host.renameItem(row("a.prd"), "a.prd", "c.prd");
		idle();
		assertEquals("a", new String(Files.readAllBytes(new File(folder, "Docs/c.prd").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(folder, "Docs/a.prd").exists());

		host.createState = FileBrowserFragment.FolderOperation.NOT_DEFINED;
		// Renaming onto the existing b.prd is refused with the same name-plus-operationFailed
		// message, and c.prd stays in place.
		host.renameItem(row("c.prd"), "c.prd", "b.prd");
		idle();
		assertEquals(FileBrowserFragment.FolderOperation.NOT_DEFINED, host.createState);
		assertEquals("c.prd " + activity.getString(StringIds.operationFailed), shownMessage());
		assertTrue(new File(folder, "Docs/c.prd").exists());
	}

	@Test
	public void openDownloadsTheFileIntoTheCache() throws Exception {
		write("Docs/a.prd", "slides");
		logIn();
		fs.showProperties("Dropbox/Docs/a.prd", FileBrowserFragment.filterAll, null);
		idle();
		File local = null;
		// The download goes into a cache subdirectory whose name the test does not fix, so every
		// subdirectory is searched.
		for (File dir : activity.getCacheDir().listFiles())
			if (new File(dir, "a.prd").exists())
				local = new File(dir, "a.prd");
		assertNotNull(local);
		assertEquals("slides", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void openReportsALocalFileThatCannotBeMade() throws Exception {
		write("Docs/a.prd", "slides");
		logIn();
		File cache = activity.getCacheDir();
		// The cache directory is replaced by a plain file, so the local copy cannot be created;
		// the message is ERROR_PREFIX followed by FILE_CREATE_FAILED.
		deleteTree(cache);
		assertTrue(cache.createNewFile());
		fs.showProperties("Dropbox/Docs/a.prd", FileBrowserFragment.filterAll, null);
		idle();
		assertEquals(activity.getString(StringIds.ERROR_PREFIX) + activity.getString(StringIds.FILE_CREATE_FAILED), shownMessage());
	}

	@Test
	public void openWithTheServerOutOfReachShowsTheNetworkError() throws Exception {
		write("Docs/a.prd", "slides");
		logIn();
		// A server started and stopped at once gives an address where nothing listens; finally
		// restores the live one for stopServer.
		DropboxServer gone = new DropboxServer(folder);
		gone.stop();
		System.setProperty("dropbox.host", gone.host());
		try {
			fs.showProperties("Dropbox/Docs/a.prd", FileBrowserFragment.filterAll, null);
			idle();
		} finally {
			System.setProperty("dropbox.host", server.host());
		}
		// Only the ERROR_PREFIX part of the message is checked.
		assertTrue(shownMessage().startsWith(activity.getString(StringIds.ERROR_PREFIX)));
	}

	@Test
	public void saveUploadsTheFileAndKeepsTheOldOneAsBak() throws Exception {
		write("Docs/a.prd", "old");
		logIn();
		// The local copy sits in a subfolder of the cache, as an opened file does after a
		// download.
		File local = new File(activity.getCacheDir(), "42/a.prd");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "new".getBytes(StandardCharsets.UTF_8));
		// With the last argument true, the old content is kept beside the upload as a.bak, the
		// same base name with the .bak extension.
		fs.importFile("Dropbox/Docs/a.prd", local, null, true);
		idle();
		assertEquals("new", new String(Files.readAllBytes(new File(folder, "Docs/a.prd").toPath()), StandardCharsets.UTF_8));
		assertEquals("old", new String(Files.readAllBytes(new File(folder, "Docs/a.bak").toPath()), StandardCharsets.UTF_8));
		// the engine is told the upload succeeded
		assertTrue(ShadowLibIO.commands.contains(6));
	}

	@Test
	public void noNetworkRefusesTheLogin() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and no default network active, choosing Dropbox starts no
		// AuthActivity and shows NO_NETWORK.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setDefaultNetworkActive(false);
		fs.onSelected(null, null);
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(StringIds.NO_NETWORK), shownMessage());
	}
}
