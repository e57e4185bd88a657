/*
 * Runs DownloadTask against a loopback HTTP server that serves whatever bytes the test last put in
 * body, then checks the target file, the unpacked spell folder and the progress values the
 * listener recorded. Each test sets body before calling download. download builds the URL from the
 * server's port, starts the task and idles the main looper, so posted callbacks have run before
 * the assertions read the progress list. The progress list lives in the test instance, and JUnit
 * makes a new instance for every test.
 */
package app.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The download and unzip rules of DownloadTask against a loopback HTTP server: progress stays in
 * 0..100 above 21 MB, zips with folders unpack, an entry leaving the spell folder is skipped, and a failure
 * without a message is logged with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private byte[] body;
	private final List<Integer> progress = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which download reads back through
		// server.getAddress().getPort(); a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The Content-Length is body.length, so the client knows the full size; body must be
			// set before the request arrives, or the handler throws a NullPointerException instead
			// of answering.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private File download(String name) {
		// The file sits one level down in a "spell" folder, and the unzip tests treat that parent
		// as the folder the archive unpacks into.
		File target = new File(tmp.getRoot(), "spell/" + name);
		DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
			public void onDownloadFinished(ImageView imageView, TextView textView, boolean succeeded, String errorMessage,
					DownloadTask.DownloadResult result) {
			}

			public void onDownloadProgress(TextView textView, int percentage) {
				// Every percentage reported is appended in order, so the tests can read the last
				// values reported.
				progress.add(percentage);
			}
		}, null, name, null, null);
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/dict/" + name;
		task.download(url, target.getPath());
		// Runs everything the task posted to the main thread, so every progress callback has been
		// recorded before this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return target;
	}

	/**
	 * Builds a zip in memory: names ending in "/" become directory entries with no data, and every
	 * other entry holds its own name as UTF-8, which the unpack test reads back.
	 */
	private static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zip.write(name.getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void progressAbove21MegabytesStaysInRange() {
		// 25,000,000 bytes passes Integer.MAX_VALUE / 100, about 21.47 million, above which a byte
		// count times 100 no longer fits in an int.
		body = new byte[25 * 1000 * 1000];
		download("big.dat");
		for (int p : progress)
			assertTrue("progress " + p, p >= 0 && p <= 100);
		// 90 must be among the reported values and the final value must be 100.
		assertTrue(progress.contains(90));
		assertEquals(100, (int) progress.get(progress.size() - 1));
	}

	@Test
	public void zipUnpacksIntoTheSpellFolder() throws Exception {
		// A directory entry, a file nested two folders deep and a file at the top level.
		body = zip("de/", "de/hyph/hyph_de.dic", "de.aff");
		File target = download("de.zip");
		File spell = target.getParentFile();
		assertEquals("de/hyph/hyph_de.dic",
				new String(Files.readAllBytes(new File(spell, "de/hyph/hyph_de.dic").toPath()), "UTF-8"));
		assertTrue(new File(spell, "de.aff").isFile());
		// After unpacking, the archive itself is gone and a ".status" file named after it is left
		// beside it.
		assertFalse(target.exists());
		assertTrue(new File(spell, "de.zip.status").exists());
		// The last two values reported during unpacking are 92 then 93.
		assertEquals(Arrays.asList(92, 93), progress.subList(progress.size() - 2, progress.size()));
	}

	@Test
	public void entriesLeavingTheSpellFolderAreSkipped() throws Exception {
		// "../evil.txt" would resolve to the temporary root, one level above the spell folder; the
		// later, ordinary entry must still unpack.
		body = zip("../evil.txt", "fr.dic");
		File target = download("fr.zip");
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertTrue(new File(target.getParentFile(), "fr.dic").isFile());
	}

	@Test
	public void failureWithoutMessageIsLoggedWithOne() throws Exception {
		// A zip cut inside its first entry's name: ZipInputStream throws an EOFException without
		// a message.
		body = Arrays.copyOf(zip("it_IT.dic"), 33);
		ShadowLog.clear();
		File target = download("it.zip");
		// A failed unpack leaves no status file.
		assertFalse(new File(target.getPath() + ".status").exists());
		List<ShadowLog.LogItem> errors = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Download resource"))
			if (item.type == Log.ERROR)
				errors.add(item);
		// Exactly one error is logged under the tag, and its message is not null.
		assertEquals(1, errors.size());
		assertNotNull(errors.get(0).msg);
	}
}
