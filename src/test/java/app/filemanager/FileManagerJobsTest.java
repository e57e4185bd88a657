/*
 * Drives whole file manager jobs end to end: opening and filtering, new folder, rename, delete,
 * reload and root, the recent-files list, content URIs through activity results, and the save-as
 * type chooser. Each test starts a fresh activity through FileManagerHost, builds real files under
 * the storage root and opens the manager as openFileManagerFromC does. The tests then assert on
 * row titles, on files on disk and on the record captured by the libIO shadow. Every dialog step
 * idles the main looper before reading the latest dialog, so work posted by the previous click has
 * run.
 */
package app.filemanager;

import static app.filemanager.FileManagerHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;
import garlera.applications.presentations.Presentations;

/** The file manager's jobs as the engine opens it through openFileManagerFromC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileManagerHost.ShadowLibIO.class, instrumentedPackages = "garlera.applications")
public class FileManagerJobsTest {
	/**
	 * Only the first label carries the bare "*" pattern; the second limits rows to .prd and .pptx
	 * files.
	 */
	static final String[] FILTERS = {"All files (*)", "Presentations (*.prd;*.pptx)", "PDF (*.pdf)"};

	private static AlertDialog dialog() {
		// The latest dialog is read only after the looper has run the posted work.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void menu(Presentations a, int item) {
		a.onOptionsItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void c1OpenBrowsesFiltersAndAnswersTheChosenFile() throws Exception {
		Presentations a = start();
		File root = tree("Talks/q1.pptx", "Talks/notes.txt", "Talks/old/");
		open(a, "open", FILTERS, -3, -3, 0);
		String local = a.getString(StringIds.localStorage);
		assertTrue(MainGarleRaClass.apc.isManagerShown());
		// Going up from the storage folder leads to the list of file systems, where the local
		// storage name is a row.
		tap(a, "..");
		assertTrue(titles(a).toString(), titles(a).contains(local));
		tap(a, local);
		tap(a, "Talks");
		assertEquals(local + "/Talks", ((TextView) a.findViewById(ViewIds.pathLabel)).getText().toString());
		// ".." comes first, then folders, then files; notes.txt is hidden by the filter the
		// manager opened with.
		assertEquals(Arrays.asList("..", "old", "q1.pptx"), titles(a));
		((Spinner) a.findViewById(ViewIds.filterSpinner)).setSelection(0);
		// After the spinner moves to the all-files label, notes.txt is listed too.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("..", "old", "notes.txt", "q1.pptx"), titles(a));
		tap(a, "q1.pptx");
		// Tapping a file sends exactly these two calls in this order; the second one carries the
		// answer record.
		assertEquals(Arrays.asList(76, 32), ShadowLibIO.calls);
		// "filename" holds the real path on disk, while "iFilename" holds the path under the local
		// storage name.
		assertEquals(new File(root, "Talks/q1.pptx").getPath(), new File(answer().getString("filename")).getPath());
		assertEquals(local + "/Talks/q1.pptx", answer().getString("iFilename"));
		assertEquals(1000, answer().getInt("filetypeselection"));
		// The manager closes once it has answered.
		assertFalse(MainGarleRaClass.apc.isManagerShown());
	}

	@Test
	public void c2NewFolderRenameDeleteReloadAndRootWorkOnRealFiles() throws Exception {
		Presentations a = start();
		File root = tree("Jobs/a.pptx");
		open(a, "open", FILTERS, -3, -3, 0);
		tap(a, "Jobs");
		menu(a, ViewIds.newFolderItem);
		// The new-folder dialog's view is a layout whose first child is the name field.
		AlertDialog create = dialog();
		((EditText) ((LinearLayout) Shadows.shadowOf(create).getView()).getChildAt(0)).setText("Slides");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(root, "Jobs/Slides").isDirectory());
		assertTrue(titles(a).contains("Slides"));

		longTap(a, "Slides");
		// In the long-tap menu, item 2 leads to the rename dialog and item 1 to the delete
		// confirmation.
		Shadows.shadowOf(dialog()).clickOnItem(2);
		AlertDialog rename = dialog();
		((EditText) rename.findViewById(ViewIds.newNameEdit)).setText("Decks");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(root, "Jobs/Decks").isDirectory());
		assertEquals(Arrays.asList("..", "Decks", "a.pptx"), titles(a));

		longTap(a, "Decks");
		Shadows.shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(root, "Jobs/Decks").exists());

		// A file created without going through the manager only shows up after a reload.
		new File(root, "Jobs/b.pptx").createNewFile();
		menu(a, ViewIds.reloadItem);
		assertEquals(Arrays.asList("..", "a.pptx", "b.pptx"), titles(a));
		// The root item returns to the list of file systems.
		menu(a, ViewIds.rootItem);
		assertTrue(titles(a).contains(a.getString(StringIds.localStorage)));
	}

	@Test
	public void c3RecentFilesOpenTheTappedRowRemoveOneAndClearAll() throws Exception {
		Presentations a = start();
		File root = tree("Recent/b.pdf", "Recent/a.pptx");
		File config = new File(a.getConfigFilePath());
		config.getParentFile().mkdirs();
		String b = new File(root, "Recent/b.pdf").getPath(), p = new File(root, "Recent/a.pptx").getPath();
		// Three history lines in the form type*path*path, the third pointing to a file that does
		// not exist.
		Files.write(config.toPath(), ("[History]\r\nHistoryFile1=1*" + b + "*" + b + "\r\nHistoryFile2=1*" + p + "*" + p
				+ "\r\nHistoryFile3=1*/gone/Übersicht.pptx*/gone/Übersicht.pptx\r\n").getBytes(StandardCharsets.UTF_8));
		String recent = a.getString(StringIds.recentFiles);
		open(a, "open", FILTERS, -3, -3, 0);
		tap(a, "..");
		tap(a, recent);
		// Only a.pptx shows: b.pdf is filtered out and the missing file is not listed.
		assertEquals(Arrays.asList("..", "a.pptx"), titles(a));
		tap(a, "a.pptx");
		assertEquals(p, answer().getString("filename"));

		open(a, "open", FILTERS, -3, -3, 0);
		((Spinner) a.findViewById(ViewIds.filterSpinner)).setSelection(0);
		ShadowLooper.idleMainLooper();
		// With all files shown, the rows follow the history order, so b.pdf comes before a.pptx.
		assertEquals(Arrays.asList("..", "b.pdf", "a.pptx"), titles(a));
		longTap(a, "b.pdf");
		Shadows.shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("..", "a.pptx"), titles(a));
		// Removing an entry from the recent files leaves the file itself on disk.
		assertTrue(new File(b).exists());
		longTap(a, "a.pptx");
		Shadows.shadowOf(dialog()).clickOnItem(2);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(".."), titles(a));
		// Clearing all keeps each key and empties its value, with CRLF line ends kept.
		assertEquals("[History]\r\nHistoryFile1=\r\nHistoryFile2=\r\nHistoryFile3=\r\n",
				new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
	}

	/** The picker's document provider: names each document by the last segment of its URI. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// The row has a single value, so this works only when exactly one column is requested;
			// MatrixCursor.addRow rejects a row whose length differs from the column count.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void c6ContentUriOpenAndSaveThroughTheActivityResults() throws Exception {
		Presentations a = start();
		// Resolver queries on the authority "test.documents" reach the Documents provider above.
		Robolectric.setupContentProvider(Documents.class, "test.documents");
		Uri talk = Uri.parse("content://test.documents/document/talk.pptx");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Reading the URI yields "v1", and anything written to it lands in saved.
		Shadows.shadowOf(a.getContentResolver()).registerInputStream(talk, new ByteArrayInputStream("v1".getBytes()));
		Shadows.shadowOf(a.getContentResolver()).registerOutputStream(talk, saved);

		request();
		SystemHelper.handleOpenFileOperation(1, null);
		// The open operation starts a picker for a result instead of the manager.
		Intent picker = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// On result code 40 the document is copied to a local file, and the answer pairs the
		// copy's path with "URI_KEY" plus the URI.
		a.onActivityResult(40, Activity.RESULT_OK, new Intent().setData(talk));
		File copy = new File(answer().getString("filename"));
		assertEquals("URI_KEY" + talk, answer().getString("iFilename"));
		assertEquals("v1", new String(Files.readAllBytes(copy.toPath())));

		Files.write(copy.toPath(), "v2".getBytes());
		request();
		// The "URI_KEY" prefix makes uploadFile write the local copy back to the URI, so saved
		// receives "v2".
		a.uploadFile("URI_KEY" + talk, copy.getPath(), false);
		assertEquals("v2", saved.toString());

		GarleRaActivity.activeFragmentId = 2;
		request();
		// With activeFragmentId at 2, result code 41 answers with a temporary file named
		// "aTmpUriFile_" plus the URI's last segment.
		a.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/document/new.pptx")));
		assertEquals(1002, answer().getInt("filetypeselection"));
		assertTrue(answer().getString("filename").endsWith("aTmpUriFile_new.pptx"));

		for (int code : new int[] {21, 22, 23, 41}) {
			request();
			// Clearing the captured answer first means a record left over from an earlier step
			// cannot pass the check.
			ShadowLibIO.answer = null;
			a.onActivityResult(code, Activity.RESULT_CANCELED, null);
			// A cancelled result for each of these codes answers with zero at offset 16.
			assertEquals(0, MainGarleRaClass.getDword(ShadowLibIO.answer, 16));
		}
	}

	@Test
	public void d4SaveAsTypeChooserSendsTheChosenType() throws Exception {
		Presentations a = start();
		request();
		// The command returns 2 and shows the type chooser as a list dialog.
		assertEquals(2, BillingBridge.handleSystemCommand(1109));
		AlertDialog chooser = dialog();
		assertEquals("PowerPoint 2007-2013 document (.pptx)", chooser.getListView().getAdapter().getItem(2));
		Shadows.shadowOf(chooser).clickOnItem(2);
		// The answer's "typeindex" is the position clicked in the chooser.
		assertEquals(2, answer().getInt("typeindex"));
	}
}
