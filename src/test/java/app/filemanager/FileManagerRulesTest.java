/*
 * Checks the smaller rules the file manager jobs depend on and its less common modes. It covers
 * path mapping, filter-label parsing, history lines, name and folder errors, save-as extensions,
 * choose-folder, the picture and database options, media mode, grid and list views and the
 * large-screen tree. Pure helpers are called directly, while the mode tests open the manager
 * through FileManagerHost and read the libIO answer record or the message of the latest dialog. In
 * the error test the messages are collected in order and compared in one assertion at the end, so
 * the order of attempts matters.
 */
package app.filemanager;

import static app.filemanager.FileManagerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import garlera.applications.allmakers.HistoryFiles;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.ViewIds;
import garlera.applications.presentations.Presentations;

/** The rules the file manager's jobs rest on, its modes and its error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileManagerHost.ShadowLibIO.class, instrumentedPackages = "garlera.applications")
public class FileManagerRulesTest {
	/**
	 * Index 0 gives .prd and index 1 gives .pptx; open's last argument selects the label whose
	 * extension a bare name receives.
	 */
	static final String[] SAVE_TYPES = {"Presentation (*.prd)", "PowerPoint (*.pptx)"};

	private static String message() {
		ShadowLooper.idleMainLooper();
		// Reads the message of the newest dialog after idling; if no dialog has been shown this
		// fails with an exception instead of an assertion.
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok(Presentations a, String name) {
		((EditText) a.findViewById(ViewIds.fileNameEdit)).setText(name);
		a.findViewById(ViewIds.okButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String local(Presentations a) {
		return a.getString(StringIds.localStorage);
	}

	@Test
	public void pathMappingKeepsOneSeparator() {
		LocalFileSystem fs = new LocalFileSystem("Local", "/sdcard/", null);
		// The "/sdcard/" prefix becomes "Local" followed by one separator, and the trailing slash
		// is dropped.
		assertEquals("Local/Documents/a", fs.toVirtualPath("/sdcard/Documents/a/"));
		assertEquals("Local", fs.toVirtualPath("/sdcard/"));
		// A path outside the root maps to the empty string.
		assertEquals("", fs.toVirtualPath("/other/a"));
		// The reverse mapping of the bare name gives the root back with its trailing slash.
		assertEquals("/sdcard/", fs.toLocalPath("Local"));
	}

	@Test
	public void filterLabelsGiveTheirExtensions() {
		start();
		// Counts the extensions inside the brackets; a bare "*" and a label without brackets both
		// count as zero.
		assertEquals(2, FileBrowserFragment.parseFilterExtensions("Presentations (*.prd;*.pptx)"));
		assertEquals(0, FileBrowserFragment.parseFilterExtensions("All files (*)"));
		assertEquals(0, FileBrowserFragment.parseFilterExtensions("No brackets"));
		assertEquals("pptx", FileBrowserFragment.extensionOf("PowerPoint (*.pptx)"));
		assertEquals("", FileBrowserFragment.extensionOf("All files (*)"));
		// An existing extension is replaced, and a name without one has the extension added.
		assertEquals("talk.pptx", FileBrowserFragment.replaceExtension("talk.prd", "PowerPoint (*.pptx)"));
		assertEquals("talk.pptx", FileBrowserFragment.replaceExtension("talk", "PowerPoint (*.pptx)"));
	}

	@Test
	public void historyLinesAreReadListedAndCutBack() throws Exception {
		Presentations a = start();
		File root = tree("History/a.pptx");
		String p = new File(root, "History/a.pptx").getPath();
		File config = new File(a.getConfigFilePath());
		config.getParentFile().mkdirs();
		// No section header this time, and a Lang line comes before the history lines.
		Files.write(config.toPath(), ("Lang=1\r\nHistoryFile1=1*" + p + "*" + p + "\r\nHistoryFile2=2*/cache/d.pptx*Dropbox/d.pptx\r\n"
				+ "HistoryFile3=3*/gone/c.pptx*/gone/c.pptx\r\n").getBytes(StandardCharsets.UTF_8));
		Vector lines = HistoryFiles.getHistoryEntries();
		// Only the history lines are returned, in file order, so index 1 is HistoryFile2's line.
		assertEquals("HistoryFile2=2*/cache/d.pptx*Dropbox/d.pptx", lines.get(1));
		HistoryFileSource history = new HistoryFileSource("Recent files", lines, null);
		assertEquals(p, history.resolvePath(p, 0));
		// resolvePath gives back a path that is in the history and null for one that is not.
		assertNull(history.resolvePath("/elsewhere", 0));

		open(a, "open", new String[] {"All files (*)"}, -3, -3, 0);
		tap(a, "..");
		tap(a, a.getString(StringIds.recentFiles));
		// The type-2 entry is listed under its last path segment although its cache file was never
		// created, while the missing type-3 file is left out.
		assertEquals(Arrays.asList("..", "a.pptx", "d.pptx"), titles(a));

		// The name matches no entry, yet the line holding the path is emptied, every other line
		// stays as it was, and the call returns true.
		assertTrue(HistoryFiles.removeHistory("no such entry", "/gone/c.pptx"));
		assertEquals("Lang=1\r\nHistoryFile1=1*" + p + "*" + p + "\r\nHistoryFile2=2*/cache/d.pptx*Dropbox/d.pptx\r\nHistoryFile3=\r\n",
				new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
		// "DELETE_ALL" empties every history value and leaves the Lang line alone.
		assertTrue(HistoryFiles.removeHistory("DELETE_ALL", ""));
		assertEquals("Lang=1\r\nHistoryFile1=\r\nHistoryFile2=\r\nHistoryFile3=\r\n",
				new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void folderAndNameErrorsShowTheirMessages() throws Exception {
		Presentations a = start();
		File root = tree("Errors/a.pptx", "Errors/Old/");
		open(a, "open", new String[] {"All files (*)"}, -3, -3, 0);
		tap(a, "Errors");
		List<String> shown = new ArrayList<>();
		// A blank name gives the empty-name message, and the existing "Old" gives the name-in-use
		// message.
		for (String name : new String[] {" ", "Old"}) {
			a.onOptionsItemSelected(new RoboMenuItem(ViewIds.newFolderItem));
			ShadowLooper.idleMainLooper();
			AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((LinearLayout) Shadows.shadowOf(create).getView()).getChildAt(0)).setText(name);
			create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shown.add(message());
		}
		// Renaming "Old": an empty name and one with a slash are invalid, and "a.pptx" is already
		// in use.
		for (String name : new String[] {"", "a.pptx", "x/y"}) {
			longTap(a, "Old");
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			ShadowLooper.idleMainLooper();
			AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) rename.findViewById(ViewIds.newNameEdit)).setText(name);
			rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shown.add(message());
		}
		FileBrowserFragment fm = a.getFileManagerFragment();
		LocalFileSystem fs = (LocalFileSystem) fm.getFileSystem(local(a));
		fs.openFolder(new FileEntry(local(a) + "/Missing"));
		// Opening a folder that does not exist shows the access-denied message.
		shown.add(message());
		// Any virtual path under the local storage name maps back to the same file system
		// instance.
		assertTrue(fm.getFileSystem(fs.toVirtualPath(root.getPath() + "/Errors")) == fs);
		// Called directly, createFolder reports its own messages: a missing parent fails to
		// create, and an existing name says the folder exists.
		assertFalse(fs.createFolder(local(a) + "/Missing", "New"));
		shown.add(message());
		assertFalse(fs.createFolder(local(a) + "/Errors", "Old"));
		shown.add(message());
		assertEquals(Arrays.asList(a.getString(StringIds.emptyFolderName), a.getString(StringIds.nameAlreadyUsed),
				a.getString(StringIds.invalidFileName), a.getString(StringIds.nameAlreadyUsed),
				a.getString(StringIds.invalidFileName), a.getString(StringIds.ACCESS_DENIED),
				a.getString(StringIds.CREATE_FOLDER_FAILED), a.getString(StringIds.FOLDER_EXISTS)), shown);
	}

	@Test
	public void saveAsAddsTheTypesExtensionAndChecksTheName() throws Exception {
		Presentations a = start();
		File root = tree("my.talks/deck.prd");
		open(a, "saveAsDialog", SAVE_TYPES, -3, -3, 0);
		tap(a, "my.talks");
		ok(a, "deck.prd");
		// Saving over an existing file asks first, and confirming it answers with that file.
		assertEquals(a.getString(StringIds.overwriteQuestion), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(new File(root, "my.talks/deck.prd").getPath(), new File(answer().getString("filename")).getPath());

		open(a, "saveAsDialog", SAVE_TYPES, -3, -3, 1);
		// The manager reopens in the last folder, and label index 1 adds .pptx to the bare name.
		ok(a, "deck");
		assertEquals(new File(root, "my.talks/deck.pptx").getPath(), new File(answer().getString("filename")).getPath());
		assertEquals(1001, answer().getInt("filetypeselection"));

		open(a, "saveAsDialog", SAVE_TYPES, -3, -3, 0);
		ok(a, "a/b");
		assertEquals(a.getString(StringIds.invalidFileName), message());
		// A name of 260 characters is rejected as too long.
		ok(a, new String(new char[260]).replace('\0', 'n'));
		assertEquals(a.getString(StringIds.fileNameTooLong), message());
	}

	@Test
	public void chooseFolderAnswersTheFolderOrSaysItIsMissing() throws Exception {
		Presentations a = start();
		File root = tree("Chosen/q1.pptx");
		open(a, "chooseFolder", null, -3, -3, 0);
		tap(a, "Chosen");
		// In choose-folder mode files are hidden, so only ".." is listed, and the name field
		// follows the current folder's path.
		assertEquals(Arrays.asList(".."), titles(a));
		assertEquals(local(a) + "/Chosen", ((EditText) a.findViewById(ViewIds.fileNameEdit)).getText().toString());
		// No idling is needed here, because the answer has been captured by the time the click
		// returns.
		a.findViewById(ViewIds.okButton).performClick();
		assertEquals(new File(root, "Chosen").getPath(), new File(answer().getString("filename")).getPath());
		assertEquals(999, answer().getInt("filetypeselection"));

		open(a, "chooseFolder", null, -3, -3, 0);
		// A typed path is checked: a missing folder shows a message, while an existing one is
		// answered as if it had been browsed to.
		ok(a, local(a) + "/Nowhere");
		assertEquals(a.getString(StringIds.folderNotFound), message());
		open(a, "chooseFolder", null, -3, -3, 0);
		ok(a, local(a) + "/Chosen");
		assertEquals(new File(root, "Chosen").getPath(), new File(answer().getString("filename")).getPath());
	}

	@Test
	public void insertPictureAndSetDatabaseSendTheirOption() throws Exception {
		Presentations a = start();
		File root = tree("Pics/p.png", "Data/t.csv");
		open(a, "insertPicture", new String[] {"All files (*)", "Pictures (*.png)"}, 1, -3, 0);
		tap(a, "Pics");
		tap(a, "p.png");
		assertEquals(new File(root, "Pics/p.png").getPath(), new File(answer().getString("filename")).getPath());
		// With a picture mode of 1 the answer carries 1001 under this key; a database value of 0
		// below gives 1000 under its key.
		assertEquals(1001, answer().getInt("SaveWithinDocument"));

		open(a, "setDatabase", new String[] {"All files (*)"}, -3, 0, 0);
		// The manager reopens in the Pics folder, so ".." is needed to reach Data.
		tap(a, "..");
		tap(a, "Data");
		tap(a, "t.csv");
		assertEquals(new File(root, "Data/t.csv").getPath(), new File(answer().getString("filename")).getPath());
		assertEquals(1000, answer().getInt("setDatabase"));
	}

	@Test
	public void mediaListsLocalStorageOnlyAndBackCancelsWithAnEmptyAnswer() throws Exception {
		Presentations a = start();
		File root = tree("Clips/v.mp4");
		request();
		// uploadFile with a name under the local storage copies the file there and answers with
		// that name, so w.mp4 is listed below.
		a.uploadFile(local(a) + "/Clips/w.mp4", new File(root, "Clips/v.mp4").getPath(), false);
		ShadowLooper.idleMainLooper();
		assertEquals(local(a) + "/Clips/w.mp4", answer().getString("iFilename"));
		open(a, "mediaVideo", new String[] {"All files (*)", "Videos (*.mp4)"}, -3, -3, -2);
		tap(a, "..");
		// In media mode the file-system list holds only local storage.
		assertEquals(Arrays.asList(local(a)), titles(a));
		tap(a, local(a));
		tap(a, "Clips");
		assertEquals(Arrays.asList("..", "v.mp4", "w.mp4"), titles(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back cancels: the answer has zero at offset 16 and the manager closes.
		assertEquals(0, MainGarleRaClass.getDword(ShadowLibIO.answer, 16));
		assertFalse(MainGarleRaClass.apc.isManagerShown());
		open(a, "open", new String[] {"All files (*)"}, -3, -3, 0);
		// Reopening in open mode lands back in the folder the cancelled session was showing.
		assertEquals(Arrays.asList("..", "v.mp4", "w.mp4"), titles(a));
	}

	@Test
	public void gridAndListViewsSwitch() throws Exception {
		Presentations a = start();
		tree("Grid/a.pptx");
		open(a, "open", new String[] {"All files (*)"}, -3, -3, 0);
		a.onOptionsItemSelected(new RoboMenuItem(ViewIds.gridBigItem));
		ShadowLooper.idleMainLooper();
		// titles() follows whichever view is visible, so the same rows are checked in the grid and
		// then in the list.
		assertEquals(View.VISIBLE, a.findViewById(ViewIds.gridView).getVisibility());
		assertTrue(titles(a).contains("Grid"));
		a.onOptionsItemSelected(new RoboMenuItem(ViewIds.listModeItem));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.findViewById(ViewIds.listView).getVisibility());
		assertTrue(titles(a).contains("Grid"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreenTreeShowsTheFileSystemsAndExpands() throws Exception {
		Presentations a = start();
		tree("Tree/Inner/Deep/End/");
		// Opening in media mode and then in open mode still gives a tree that lists the recent
		// files.
		open(a, "media", new String[] {"All files (*)"}, -3, -3, -2);
		open(a, "open", new String[] {"All files (*)"}, -3, -3, 0);
		ListView tree = a.findViewById(ViewIds.treeListView);
		List<String> nodes = new ArrayList<>();
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			nodes.add(((ListItem) tree.getAdapter().getItem(i)).getTitle());
		assertTrue(nodes.toString(), nodes.contains(a.getString(StringIds.recentFiles)));
		((ListItem) tree.getAdapter().getItem(nodes.indexOf(local(a)))).getExpandInfo().toggle();
		ShadowLooper.idleMainLooper();
		// The tree view is looked up again after idling rather than reusing the earlier reference.
		tree = a.findViewById(ViewIds.treeListView);
		int levelOfTree = -1;
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if (((ListItem) tree.getAdapter().getItem(i)).getTitle().equals("Tree"))
				levelOfTree = ((ListItem) tree.getAdapter().getItem(i)).getLevel();
		assertEquals(((ListItem) tree.getAdapter().getItem(nodes.indexOf(local(a)))).getLevel() + 1, levelOfTree);
		// a listing for a folder whose nodes are not there yet opens the tree down to it
		a.getFileManagerFragment().requestLeftFolder(local(a) + "/Tree/Inner/Deep/End", null);
		ShadowLooper.idleMainLooper();
		tree = a.findViewById(ViewIds.treeListView);
		nodes.clear();
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			nodes.add(((ListItem) tree.getAdapter().getItem(i)).getTitle());
		// Inner, Deep and End each add a level below Tree, so End sits three levels deeper.
		assertEquals(levelOfTree + 3, ((ListItem) tree.getAdapter().getItem(nodes.indexOf("End"))).getLevel());
	}
}
