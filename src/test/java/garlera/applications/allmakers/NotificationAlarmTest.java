package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import garlera.applications.presentations.Presentations;
import garlera.applications.presentations.PresentationsNotificationAlarmClass;
import presentation.media.PresentationMediaBridge;

/**
 * The notification loop as the alarm runs it: the engine's commands 61/62/63 through
 * ClipboardStore.dispatch (the activity only as their context), the placed alarm delivered to the
 * manifest receiver, its worker downloading the data file from a loopback server and showing what
 * is due. The data file is written in the parser's format: a
 * header line, then entries opened by timeG (GMT) or timeL (local) lines.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmTest {
	/**
	 * The application context the alarm receiver and the system services are reached through.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile byte[] served;
	private String folder, url;
	/**
	 * Used only for its dispatch method, which takes the commands 61, 62 and 63.
	 */
	private final MainGarleRaClass.ClipboardStore engine = new MainGarleRaClass.ClipboardStore();

	@Before
	public void startServer() throws Exception {
		// With no parser the app must build a new one, as a new process would.
		NotificationAlarmClass.parser = null; // a fresh process
		MainGarleRaClass.bNotificationsAlarmCreated = false;
		MainGarleRaClass.cachedBasePathUsed = null; // this test's storage
		// The activity is built but not created; the commands only need it as their context.
		GarleRaActivity.current = Robolectric.buildActivity(Presentations.class).get();
		MainGarleRaClass.apc = new PresentationMediaBridge();
		// Computed after the base path reset, so it lies in this test's storage.
		folder = MainGarleRaClass.getNotificationsDataPath(null);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The "/" context answers every path and sends served as it is at request time, so serve
		// must run before fire.
		server.createContext("/", exchange -> {
			byte[] body = served;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/notif.txt";
	}

	@After
	public void stopServer() {
		server.stop(0);
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	private void serve(String header, String... lines) {
		// Header line, then the lines joined with newlines, with a trailing newline after the
		// last.
		served = (header + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** A time key for now plus the offset, written as wall-clock time in the given zone. */
	private static String time(String key, long offsetSeconds, ZoneOffset zone) {
		// For example time("timeG", -60, UTC) gives "timeG=" plus the UTC time a minute ago as
		// year-month-day-hour-minute-second, joined by dashes.
		return key + "=" + DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").withZone(zone).format(Instant.now().plusSeconds(offsetSeconds));
	}

	private static String due(long secondsAgo) {
		return time("timeG", -secondsAgo, ZoneOffset.UTC);
	}

	/** A command record as the engine queues it: the command, the byte lengths, the UTF-16LE texts. */
	private static byte[] record(int command, String... texts) {
		// Layout: the command dword, one length dword per text, then the texts back to back;
		// "News" adds the dword 8 and then 8 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] dword = new byte[4];
		MainGarleRaClass.putDword(dword, 0, command);
		out.writeBytes(dword);
		for (String text : texts) {
			MainGarleRaClass.putDword(dword, 0, text.getBytes(StandardCharsets.UTF_16LE).length);
			out.writeBytes(dword);
		}
		for (String text : texts)
			out.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
		return out.toByteArray();
	}

	private void send(byte[] record) {
		// The command is read back from offset 0, and dispatch must accept it.
		assertTrue(engine.dispatch(false, MainGarleRaClass.getDword(record, 0), record.length, record, false));
	}

	/** Command 61: channel name, description, the data server's URL; the intent of the alarm it placed. */
	private Intent startLoop() {
		send(record(61, "News", "From the server", url));
		// The saved intent inside the scheduled alarm's PendingIntent is what the system would
		// deliver when it fires.
		return shadowOf(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
	}

	/** The alarm going off: the system calls a new receiver, which runs the scheduler on its thread. */
	private void fire(Intent alarm) throws InterruptedException {
		// A new receiver for each delivery, as the system creates one.
		new PresentationsNotificationAlarmClass().onReceive(context, alarm);
		// Joins every live ExecutionThread for at most 20 s each; a thread still running after
		// that does not stop the test.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof NotificationAlarmClass.ExecutionThread)
				thread.join(20000);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(context.getSystemService(NotificationManager.class));
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Command 63: the purchased add-ons. */
	private void storeAddOns(int flags) {
		// 8 bytes: command 63, then the add-on flags.
		byte[] record = new byte[8];
		MainGarleRaClass.putDword(record, 0, 63);
		MainGarleRaClass.putDword(record, 4, flags);
		send(record);
	}

	@Test
	public void command62ShowsAtOnceOnTheChannelOf61() {
		startLoop();
		// The texts are title, body, an empty third text and the URL the notification opens.
		send(record(62, "Saved", "At once", "", "https://example.com/now"));
		assertEquals("News", notifications().getNotificationChannels().get(0).getName().toString());
		Notification now = notifications().getNotification(0);
		assertEquals("Saved", title(now));
		assertEquals(Uri.parse("https://example.com/now"), shadowOf(now.contentIntent).getSavedIntent().getData());
	}

	@Test
	public void alarmDownloadsTheDataAndShowsWhatIsDueForThisAppAndLanguage() throws Exception {
		// With a German locale the _de texts are picked. Of the five entries, two are shown: the
		// textmaker entry belongs to another app, the one a day ahead is not due, and the oldest
		// is passed over.
		Locale.setDefault(Locale.GERMAN);
		serve("v1",
				due(7200), "channel=presentations", "title=Old", "body=Passed over",
				due(3600), "channel=presentations", "title=Tip", "title_de=Tipp", "body=Body", "body_de=Text", "action=https://example.com/tip",
				due(60), "channel=textmaker", "title=Other", "body=Other app",
				due(30), "title=Shared", "body=No action",
				time("timeG", 86400, ZoneOffset.UTC), "channel=presentations", "title=Later", "body=Tomorrow");
		Intent alarm = startLoop();
		assertEquals(PresentationsNotificationAlarmClass.class.getName(), alarm.getComponent().getClassName());

		fire(alarm);

		// The download is stored unchanged as notif_data.dat.
		assertEquals(new String(served, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(folder, "notif_data.dat").toPath()), StandardCharsets.UTF_8));
		assertEquals(2, notifications().size());
		Notification tip = notifications().getNotification(5); // the line of its time key
		assertEquals("Tipp", title(tip));
		assertEquals("Text", tip.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent view = shadowOf(tip.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/tip"), view.getData());
		Notification shared = notifications().getNotification(16);
		assertEquals("Shared", title(shared));
		// The next alarm is the next download a minute on (plus the app's 10 s stagger).
		long next = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The next alarm falls 60 to 70 s from now.
		assertTrue(String.valueOf(next), next > 60000 && next <= 70000);
	}

	@Test
	public void timeLIsLocalTimeAndABadTimeClosesItsEntry() throws Exception {
		// The device runs at GMT+5.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		// Three hours ahead on the GMT clock is two hours ago on this device's clock.
		String wallClock = time("", 3 * 3600, ZoneOffset.UTC);
		// wallClock is the UTC time three hours ahead. Read as local time at GMT+5, it is two
		// hours ago, so the timeL entry is due. The timeG entry with the same text is three hours
		// ahead and not due. The month-13 timeG closes the first entry, so "Overwritten" never
		// replaces "Local".
		serve("h", "timeL" + wallClock, "channel=presentations", "title=Local", "body=b",
				"timeG=2026-13-45-00-00-00", "title=Overwritten",
				"timeG" + wallClock, "channel=presentations", "title=Later", "body=b");
		fire(startLoop());
		assertEquals(1, notifications().size());
		// Id 1 is the timeL line, right after the header.
		assertEquals("Local", title(notifications().getNotification(1)));
	}

	@Test
	public void textsFollowTheDeviceLanguageAndFallBackToTheFirst() throws Exception {
		// For the sl locale, the first entry's title_si text is shown.
		Locale.setDefault(new Locale("sl"));
		// The second entry has no text for this language and shows its plain title.
		serve("h", due(60), "title=Hello", "title_si=Zdravo", "body=b",
				due(60), "channel=presentations", "title=Only English", "title_fr=Bonjour", "body=b");
		fire(startLoop());
		assertEquals("Zdravo", title(notifications().getNotification(1)));
		assertEquals("Only English", title(notifications().getNotification(5)));
	}

	@Test
	public void freeAndPurchasedEntriesFollowTheStoredAddOns() throws Exception {
		serve("h", due(60), "attribs=free", "title=Buy", "body=b",
				due(60), "channel=presentations", "attribs=purchased sticky", "title=Thanks", "body=b");
		// The alarm is placed before the add-ons are stored; both must be known when it fires.
		Intent alarm = startLoop();
		// With flags 4 stored, the free entry is skipped and the purchased one shown.
		storeAddOns(4);
		fire(alarm);
		assertEquals(1, notifications().size());
		Notification thanks = notifications().getNotification(5);
		assertEquals("Thanks", title(thanks));
		// "sticky" leaves FLAG_AUTO_CANCEL clear.
		assertEquals(0, thanks.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void aDownloadCutOffMidwayKeepsNoDataFile() throws Exception {
		// Length 0 sends a chunked body; after part of the data, the handler throws and the
		// connection is cut.
		server.createContext("/cut", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked, no length
			exchange.getResponseBody().write(("h\n" + due(60) + "\ntitle=Cut").getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		url = url.replace("notif.txt", "cut");
		fire(startLoop());
		// A download cut off midway leaves no data file behind and shows nothing.
		assertFalse(new File(folder, "notif_data.dat").exists());
		assertEquals(0, notifications().size());
	}

	@Test
	public void anEntryWaitsWhileAnotherProcessHoldsTheLastShownRecord() throws Exception {
		serve("h", due(60), "channel=presentations", "title=Waiting", "body=b");
		Intent alarm = startLoop();
		// While this process holds the lock on the last-shown record for index 3, firing shows
		// nothing; once the try block releases it, the same alarm shows the entry.
		try (RandomAccessFile record = new RandomAccessFile(NotificationScheduler.getLastInfoFilePath(folder, 3), "rw");
				FileLock lock = record.getChannel().lock()) {
			fire(alarm);
			assertEquals(0, notifications().size());
		}
		fire(alarm);
		assertEquals("Waiting", title(notifications().getNotification(1)));
	}

	@Test
	public void afterARebootTheLoopResumesWithTheStoredServer() throws Exception {
		serve("h", due(60), "channel=presentations", "title=Again", "body=b");
		startLoop();
		// The boot intent carries no server URL, so the entry can only show because the URL stored
		// by command 61 is read back.
		NotificationAlarmClass.parser = null; // the process the boot broadcast starts
		fire(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("Again", title(notifications().getNotification(1)));
	}
}
