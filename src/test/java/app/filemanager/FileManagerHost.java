/*
 * Shared helpers that drive the Presentations activity under Robolectric with the native bridge
 * method shadowed. start brings the activity up with storage and network permissions granted, and
 * open loads a waiting request and opens the manager. Tests then tap rows by title and read back
 * the record the shadow captured. ShadowLibIO keeps its calls and last answer in static fields, so
 * start and open clear both after idling. answer only works after a call with code 6 or 32 has
 * stored its data.
 */
package app.filemanager;

import android.Manifest;
import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.ParamBundle;
import garlera.applications.allmakers.ViewIds;
import garlera.applications.presentations.Presentations;

/**
 * Test helper: starts the app as the engine finds it until the engine stand-in lands (classes
 * instrumented, so the engine's natives answer 0 and loadLibrary does nothing), records what
 * Java sends through libIO (but the main loop's polls, 10), and taps rows the way the user does.
 */
public class FileManagerHost {

	@Implements(MainGarleRaClass.class)
	public static class ShadowLibIO {
		/**
		 * Static, so it outlives each activity; start and open clear it after their own calls have
		 * run.
		 */
		static final List<Integer> calls = new ArrayList<>();
		static byte[] answer;

		@Implementation
		protected static int libIO(int which, int length, byte[] data) {
			if (which != 10)
				calls.add(which);
			// Only these two codes store their data, and the array is kept by reference rather
			// than copied.
			if (which == 6 || which == 32)
				answer = data;
			// Every call, recorded or not, gets 0 back.
			return 0;
		}
	}

	static Presentations start() {
		// Registers an external storage folder so the app's storage root resolves under the
		// shadowed environment.
		ShadowEnvironment.addExternalDir("sdcard");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		Presentations activity = Robolectric.buildActivity(Presentations.class).setup().get();
		// Idles before clearing, so calls made while the activity starts up do not count toward a
		// test's assertions.
		ShadowLooper.idleMainLooper();
		ShadowLibIO.calls.clear();
		ShadowLibIO.answer = null;
		return activity;
	}

	/** A folder tree under the app's storage root. */
	static File tree(String... files) throws Exception {
		File root = new File(MainGarleRaClass.getRootPath(null, false));
		for (String f : files) {
			File file = new File(root, f);
			// Parent folders are created first; a path ending in "/" becomes a folder, anything
			// else an empty file.
			file.getParentFile().mkdirs();
			if (f.endsWith("/"))
				file.mkdirs();
			else
				file.createNewFile();
		}
		return root;
	}

	/** The engine's request that waits for an answer (a revision and the wait flag). */
	static void request() {
		// The bytes not set below, 0 to 3 and 12 to 19, stay zero.
		byte[] request = new byte[20];
		MainGarleRaClass.putDword(request, 4, 1100);
		MainGarleRaClass.putDword(request, 8, 1);
		// Loads the secondary slot of the shared builder, the same slot answer() reloads later.
		BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, request);
	}

	/** The engine asks and then opens the manager. */
	static FileBrowserFragment open(Presentations activity, String type, String[] filters, int pictureMode, int dbData, int filterIndex) {
		request();
		// Idling and then clearing means only calls made after the manager is open are recorded.
		activity.openFileManagerFromC("Action", "Title", "OK", null, filters, type, pictureMode, dbData, filterIndex);
		ShadowLooper.idleMainLooper();
		ShadowLibIO.calls.clear();
		ShadowLibIO.answer = null;
		return activity.getFileManagerFragment();
	}

	/** The record Java answered with, read back as the engine reads it. */
	static ParamBundle answer() {
		// Reparses the captured bytes into the shared builder on each call, replacing whatever it
		// held.
		BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, ShadowLibIO.answer);
		return BillingBridge.responseBuilder;
	}

	static AbsListView list(Presentations activity) {
		AbsListView list = activity.findViewById(ViewIds.listView);
		// The list and grid views share one adapter role, and only the one that is visible is
		// used.
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) activity.findViewById(ViewIds.gridView);
	}

	static List<String> titles(Presentations activity) {
		List<String> titles = new ArrayList<>();
		AbsListView list = list(activity);
		// A missing adapter yields an empty list rather than an exception.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(((ListItem) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	static View row(Presentations activity, String title) {
		AbsListView list = list(activity);
		int position = ((ItemAdapter) list.getAdapter()).indexOfTitle(title);
		// Builds a fresh row view for the position, passing no view to reuse.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(Presentations activity, String title) {
		AbsListView list = list(activity);
		int position = ((ItemAdapter) list.getAdapter()).indexOfTitle(title);
		// The position also serves as the item id.
		list.performItemClick(row(activity, title), position, position);
		ShadowLooper.idleMainLooper();
	}

	static void longTap(Presentations activity, String title) {
		AbsListView list = list(activity);
		int position = ((ItemAdapter) list.getAdapter()).indexOfTitle(title);
		// Calls the long-click listener directly instead of simulating a long press.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, title), position, position);
		ShadowLooper.idleMainLooper();
	}
}
