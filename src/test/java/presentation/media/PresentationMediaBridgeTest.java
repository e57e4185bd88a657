/*
 * Drives the bridge under Robolectric with ShadowMediaPlayer. setUp registers fake media so that
 * prepare succeeds, and clears the bridge with a null record. record builds commands in the byte
 * layout the bridge reads. Helpers find players through the bridge's static id table and poll the
 * main looper. A video's start waits for its surface in awaitSurface on a thread other than the
 * test's, since onDataReceived returns first, and waitingForSurface detects that wait by scanning
 * every thread's stack.
 */
package presentation.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import garlera.applications.allmakers.FrameGarleRaClass;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.presentations.PresentationsVideoSurfaceClass;

/**
 * The media bridge as the engine drives it (records handed to apc.onDataReceived): a sound and a
 * video get players under their media ids, the video gets a surface for its id that binds its
 * player and starts it once the surface exists, and the player is unbound when the surface goes.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationMediaBridgeTest {
	/**
	 * The player table is static (mediaPlayers, indexOfMediaId), so it outlives a test; the null
	 * record in setUp empties it again.
	 */
	private final PresentationMediaBridge bridge = new PresentationMediaBridge();
	private FrameLayout frame;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		frame = new FrameLayout(context);
		// The tests find the video surface as frame's first child, and after its release only
		// frameView remains there. This shows the bridge adds surfaces beside the static frameView
		// in its parent, so frameView must be attached to frame.
		MainGarleRaClass.frameView = new FrameGarleRaClass(context, null);
		frame.addView(MainGarleRaClass.frameView);
		// ShadowMediaPlayer fails prepare for a data source with no MediaInfo; each file here gets
		// a duration of 1000 ms and no preparation delay.
		for (String path : new String[] {"/media/a.mp3", "/media/b.mp3", "/media/v.mp4"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A null record releases every player, as the end of
		// mediaIdFindsItsPlayerAndANewFileReplacesIt shows.
		bridge.onDataReceived(80, null);
	}

	/** dword command, dword media id, dword byte length, the UTF-16LE path, then the dwords given. */
	private static byte[] record(int mediaId, String path, int... rect) {
		byte[] text = path.getBytes(StandardCharsets.UTF_16LE);
		// The size is 12 header bytes, plus the path, plus 4 bytes per extra dword. "/media/a.mp3"
		// is 12 chars, so 24 UTF-16LE bytes, which makes record(7, it) 36 bytes, or 52 bytes with
		// four rect dwords.
		byte[] data = new byte[12 + text.length + 4 * rect.length];
		MainGarleRaClass.putDword(data, 0, 80);
		MainGarleRaClass.putDword(data, 4, mediaId);
		// The length is in bytes, not characters; an empty path gives 0, which the tests use to
		// release a media id.
		MainGarleRaClass.putDword(data, 8, text.length);
		System.arraycopy(text, 0, data, 12, text.length);
		for (int i = 0; i < rect.length; i++)
			MainGarleRaClass.putDword(data, 12 + text.length + 4 * i, rect[i]);
		return data;
	}

	private static MediaPlayer player(int mediaId) {
		int slot = PresentationMediaBridge.indexOfMediaId(mediaId);
		// A slot of -1 means no player holds this id, so the helper gives null.
		return slot == -1 ? null : PresentationMediaBridge.mediaPlayers[slot];
	}

	private static void waitUntilPlaying(MediaPlayer player) throws InterruptedException {
		// Polls for up to 200 × 10 ms, about 2 s, idling the main looper each time so that posted
		// work runs. On timeout it returns quietly and leaves the failure to the caller's
		// assertion.
		for (int i = 0; i < 200 && !player.isPlaying(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean waitingForSurface() throws InterruptedException {
		// The 100 ms sleep gives the waiting thread time to reach awaitSurface, or to leave it,
		// before the stacks are sampled.
		Thread.sleep(100);
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getMethodName().equals("awaitSurface"))
					return true;
		return false;
	}

	@Test
	public void soundAndVideoPlayAndTheVideoIsBoundToItsSurface() throws Exception {
		bridge.onDataReceived(80, record(7, "/media/a.mp3"));
		// The third rect dword reaches the surface's layout width, 320.
		bridge.onDataReceived(80, record(9, "/media/v.mp4", 10, 20, 320, 240));
		assertTrue(player(7).isPlaying());

		PresentationsVideoSurfaceClass surface = (PresentationsVideoSurfaceClass) frame.getChildAt(0);
		assertEquals(9, surface.mediaId);
		assertEquals(320, surface.getLayoutParams().width);
		// The player has not started yet because no surface exists.
		assertFalse(player(9).isPlaying());

		// the window system gives the surface, then takes it away
		SurfaceHolder holder = surface.getHolder();
		// Robolectric creates no real surface, so the callbacks are called by hand in the order
		// the window system would use.
		surface.surfaceCreated(holder);
		assertEquals(1, bridge.getBoundVideoCount());
		waitUntilPlaying(player(9));
		assertTrue(player(9).isPlaying());
		surface.surfaceDestroyed(holder);
		assertEquals(0, bridge.getBoundVideoCount());

		// An empty path releases id 9: its player is gone, its surface is removed so only
		// frameView stays in frame, and only the sound's player is still counted.
		bridge.onDataReceived(80, record(9, ""));
		assertNull(player(9));
		assertEquals(1, frame.getChildCount());
		assertEquals(1, bridge.getPlayerCount());
	}

	@Test
	public void mediaIdFindsItsPlayerAndANewFileReplacesIt() {
		bridge.onDataReceived(80, record(7, "/media/a.mp3"));
		bridge.onDataReceived(80, record(8, "/media/b.mp3"));
		MediaPlayer first = player(7);
		assertNotSame(first, player(8));
		assertEquals(-1, PresentationMediaBridge.indexOfMediaId(5));

		// A new file under an existing id releases the old player, which reaches State.END, and
		// takes its slot, so the count stays at 2.
		bridge.onDataReceived(80, record(7, "/media/b.mp3"));
		assertNotSame(first, player(7));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(2, bridge.getPlayerCount());

		bridge.onDataReceived(80, null);
		assertEquals(-1, PresentationMediaBridge.indexOfMediaId(8));
	}

	@Test
	public void aVideoWaitsForItsSurfaceAndAReleaseEndsTheWait() throws Exception {
		bridge.onDataReceived(80, record(9, "/media/v.mp4", 0, 0, 100, 100));
		PresentationsVideoSurfaceClass surface = (PresentationsVideoSurfaceClass) frame.getChildAt(0);
		MediaPlayer video = player(9);
		assertTrue(waitingForSurface());
		assertFalse(video.isPlaying());

		// released before any surface came: the waiting start ends and the player never starts
		bridge.onDataReceived(80, record(9, ""));
		assertNull(surface.getParent());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(video).getState());
		assertFalse(video.isPlaying());
		assertFalse(waitingForSurface());
	}
}
