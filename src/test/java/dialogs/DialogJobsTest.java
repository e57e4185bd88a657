/*
 * Runs the Presentations activity under Robolectric with ShadowEngine answering for
 * MainGarleRaClass's native calls, then drives the language download dialog and the non-ARM
 * warning. start sets the build type the engine reports and makes the ABI x86_64. It grants
 * storage and internet permissions and clears thisClass before building the activity, so every
 * start is a first instance. dialog idles the main looper before looking a fragment up by tag,
 * because dialog shows are posted to it. The records Java sends back collect in
 * ShadowEngine.answers and are decoded through BillingBridge.responseBuilder.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.ParamBundle;
import garlera.applications.allmakers.ViewIds;
import garlera.applications.presentations.Presentations;

/**
 * D2 and D3 in the app: the engine's request 1040 opens the language download dialog, a row's
 * icon fetches its zip from a loopback server into the spell folder and the close button answers
 * the engine; on a device that is not ARM the warning shows at start, its checkbox keeps it away,
 * and in fatal mode (buildType 0x800) its button ends the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogJobsTest.ShadowEngine.class, instrumentedPackages = "garlera.applications")
public class DialogJobsTest {

	/** The engine's side: the build type it gives and the records Java sends it. */
	@Implements(MainGarleRaClass.class)
	public static class ShadowEngine {
		/**
		 * Static, so start must set it before the activity is built; libGetDirectCData reports it
		 * for index 0.
		 */
		static int buildType;
		/**
		 * Static and shared by all tests, so the download test clears it just before the click
		 * whose answer it counts.
		 */
		static final List<byte[]> answers = new ArrayList<>();

		@Implementation
		protected static int libGetDirectCData(int which) {
			// Only index 0 gets the build type; every other index reads as 0.
			return which == 0 ? buildType : 0;
		}

		@Implementation
		protected static int libIO(int which, int length, byte[] data) {
			// Only records on channels 6 and 32 are kept; all other channels are accepted with 0
			// and dropped.
			if (which == 6 || which == 32)
				answers.add(data);
			return 0;
		}
	}

	private static Presentations start(int buildType) {
		ShadowEngine.buildType = buildType;
		// CPU_ABI is a static field of Build, written by reflection so the app sees a non-ARM ABI
		// and shows the warning.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		// The app's home path, and with it the spell folder, lie on external storage, which must
		// exist first.
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		// each start is the app's first instance
		MainGarleRaClass.thisClass = null;
		// setup runs the activity through create, start and resume; the idle then runs work it
		// posted, such as showing the warning.
		Presentations activity = Robolectric.buildActivity(Presentations.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static DialogFragment dialog(Presentations activity, String tag) {
		ShadowLooper.idleMainLooper();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void d2LanguageDownloadFetchesUnpacksAndAnswersTheEngine() throws Exception {
		// An in-memory zip with one dictionary file; after unpacking, its text must come back byte
		// for byte.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("de_DE.dic"));
			out.write("Haus\n".getBytes("UTF-8"));
		}
		// Port 0 takes any free port; the app finds the server through the dictionary.server
		// property, which the finally block clears.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dict/de.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.size());
			try (OutputStream body = exchange.getResponseBody()) {
				zip.writeTo(body);
			}
		});
		server.start();
		System.setProperty("dictionary.server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort());
		try {
			Presentations activity = start(0);
			// Gives the active network a Wi-Fi transport, so that is what the network reports when
			// the row's download starts.
			ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
			NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
			shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

			// the engine's andcomm request 1040 (command 53)
			byte[] request = new byte[20];
			// Dword 0 is the command, 53, and dword 4 the request, 1040; the remaining 12 bytes
			// stay zero.
			MainGarleRaClass.putDword(request, 0, 53);
			MainGarleRaClass.putDword(request, 4, 1040);
			MainGarleRaClass.smIdle.dispatch(false, 53, request.length, request, true);
			View view = dialog(activity, "DialogGetLanguage").getView();
			ListView list = view.findViewById(ViewIds.dictionaryList);
			// The dialog lists six languages.
			assertEquals(6, list.getAdapter().getCount());

			// Keeps the row named German; if no row has that name, row stays null and the next
			// line throws.
			View row = null;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View r = list.getAdapter().getView(i, null, list);
				if (((TextView) r.findViewById(ViewIds.nameView)).getText().toString().equals("German"))
					row = r;
			}
			ImageView status = row.findViewById(ViewIds.statusView);
			status.performClick();
			File spell = new File(MainGarleRaClass.getHomePath(null), "spell");
			// The download runs off the main thread: up to 500 rounds of 10 ms, about 5 s, idling
			// the main looper each time so the icon update can land, until the status icon is
			// visible.
			for (int i = 0; i < 500 && status.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("Haus\n", new String(java.nio.file.Files.readAllBytes(new File(spell, "de_DE.dic").toPath()), "UTF-8"));
			// Beside the unpacked file, a marker named after the zip with ".status" added is left.
			assertTrue(new File(spell, "de.zip.status").exists());
			assertEquals(AppConstants.statusDoneIcon, shadowOf(status.getDrawable()).getCreatedFromResId());

			// Cleared so that only the close button's record is counted.
			ShadowEngine.answers.clear();
			view.findViewById(ViewIds.dictionaryClose).performClick();
			assertEquals(1, ShadowEngine.answers.size());
			// The answer is loaded into the secondary slot; its revision must match the request,
			// 1040, and DictionaryDownloaded must read 1.
			BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, ShadowEngine.answers.get(0));
			assertEquals(1040, BillingBridge.responseBuilder.getSecondaryRevision());
			assertEquals(1, BillingBridge.responseBuilder.getInt("DictionaryDownloaded"));
		} finally {
			// Runs on failure too, so no later test sees the property or the open port.
			System.clearProperty("dictionary.server");
			server.stop(0);
		}
	}

	@Test
	public void d3FatalNoArmWarningShowsAndItsButtonEndsTheApp() {
		// With the fatal build type the "do not show" box is hidden, so the warning cannot be
		// turned off.
		Presentations activity = start(0x800);
		View view = dialog(activity, "DialogNoneArmCpu").getView();
		assertEquals(View.GONE, view.findViewById(ViewIds.noArmCpuDoNotShow).getVisibility());
		assertFalse(activity.isFinishing());
		view.findViewById(ViewIds.noArmCpuOkButton).performClick();
		// The OK button both finishes the activity and sets javaQuitRequest.
		assertTrue(activity.isFinishing());
		assertTrue(MainGarleRaClass.javaQuitRequest);
	}

	@Test
	public void noArmWarningCheckboxKeepsItFromShowingAgain() {
		Presentations activity = start(0);
		View view = dialog(activity, "DialogNoneArmCpu").getView();
		((CheckBox) view.findViewById(ViewIds.noArmCpuDoNotShow)).setChecked(true);
		// The box is checked before OK is pressed, and with build type 0 the app keeps running.
		view.findViewById(ViewIds.noArmCpuOkButton).performClick();
		assertFalse(activity.isFinishing());
		// A second, fresh start finds no warning dialog, so the choice outlives the first activity
		// instance.
		assertNull(dialog(start(0), "DialogNoneArmCpu"));
	}
}
