/*
 * Plays a slide show's sounds and videos for the engine. onDataReceived parses each media record;
 * newSlot finds or grows a slot in four parallel arrays indexed alike, and release frees a slot's
 * surface and player. A video also gets a surface in the frame and a thread that starts its player
 * once the surface is ready. The counters and setRunState read, pause or resume every held player,
 * and runDirectCommand writes the resulting state back into the engine's buffer.
 */
package presentation.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import app.ui.AppSpecificsBase;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.NotificationAlarmClass;
import garlera.applications.presentations.PresentationsNotificationAlarmClass;
import garlera.applications.presentations.PresentationsVideoSurfaceClass;

/**
 * The presentations app's specifics: the sound and video players of a slide show, one MediaPlayer
 * per media id, a video player drawing into its PresentationsVideoSurfaceClass while that exists.
 */
public class PresentationMediaBridge extends AppSpecificsBase {

	/**
	 * Players by slot; mediaIds holds each slot's media id, onSurface whether its video is bound,
	 * surfaces a video's surface.
	 */
	public static MediaPlayer[] mediaPlayers = new MediaPlayer[0];
	/**
	 * The four arrays keep the same length because newSlot grows them together; a slot is free
	 * when its player is null.
	 */
	private static int[] mediaIds = new int[0];
	private static boolean[] onSurface = new boolean[0];
	private static PresentationsVideoSurfaceClass[] surfaces = new PresentationsVideoSurfaceClass[0];

	/**
	 * Only slots with a player count, so a released slot whose old id still sits in mediaIds does
	 * not match.
	 */
	public static int indexOfMediaId(int mediaId) {
		for (int i = 0; i < mediaIds.length; i++)
			if (mediaPlayers[i] != null && mediaIds[i] == mediaId)
				return i;
		return -1;
	}

	/**
	 * Binds the player's video to the surface's holder, or unbinds it with null.
	 */
	public static void setPlayerSurface(MediaPlayer player, PresentationsVideoSurfaceClass surface) {
		player.setDisplay(surface == null ? null : surface.holder);
		for (int i = 0; i < mediaPlayers.length; i++)
			if (mediaPlayers[i] == player) {
				onSurface[i] = surface != null;
				Log.d("PresentationMedia", "mediaSurface [" + mediaIds[i] + "] " + (surface != null ? "bound" : "unbound"));
			}
	}

	/**
	 * An id that already has a player reuses its slot after releasing the old one. Otherwise the
	 * first free slot is taken, and with none free the arrays grow by one: three busy slots give
	 * slot 3 in arrays of length 4.
	 */
	private static int newSlot(int mediaId) {
		int slot = indexOfMediaId(mediaId);
		if (slot == -1) {
			for (slot = 0; slot < mediaPlayers.length && mediaPlayers[slot] != null; slot++)
				;
			if (slot == mediaPlayers.length) {
				MediaPlayer[] players = new MediaPlayer[slot + 1];
				int[] ids = new int[slot + 1];
				boolean[] bound = new boolean[slot + 1];
				PresentationsVideoSurfaceClass[] views = new PresentationsVideoSurfaceClass[slot + 1];
				System.arraycopy(mediaPlayers, 0, players, 0, slot);
				System.arraycopy(mediaIds, 0, ids, 0, slot);
				System.arraycopy(onSurface, 0, bound, 0, slot);
				System.arraycopy(surfaces, 0, views, 0, slot);
				mediaPlayers = players;
				mediaIds = ids;
				onSurface = bound;
				surfaces = views;
			}
		} else
			release(slot);
		// The id is written before a player exists; the caller stores the player only after
		// prepare succeeds.
		mediaIds[slot] = mediaId;
		return slot;
	}

	private static void release(int slot) {
		// A video's surface goes first (the surface unbinds the player as it goes) and wakes a
		// start still waiting for it.
		PresentationsVideoSurfaceClass surface = surfaces[slot];
		if (surface != null) {
			if (surface.getParent() != null)
				((ViewGroup) surface.getParent()).removeView(surface);
			surface.notifyAllWaiters();
			surfaces[slot] = null;
		}
		if (mediaPlayers[slot] != null) {
			mediaPlayers[slot].release();
			Log.d("PresentationMedia", "mediaPlayer [" + mediaIds[slot] + "] released");
		}
		mediaPlayers[slot] = null;
		onSurface[slot] = false;
	}

	/**
	 * Media records from the engine: dword 0 command, dword 4 media id, dword 8 byte length n of a
	 * UTF-16LE file path, then the path; a video adds four dwords after the path: left, top, width
	 * and height of its picture in the frame's pixels. A path opens that id's player on the file; a
	 * sound starts at once, a video gets a PresentationsVideoSurfaceClass for its id in the frame
	 * and starts once that surface exists. An empty path releases that id's player, and a command
	 * without data (SimpleDirectCommand) releases every player. Records of another shape are not
	 * media records.
	 */
	@Override
	public void onDataReceived(int command, byte[] data) {
		// Releases every slot but keeps the arrays at their size for reuse.
		if (data == null) {
			for (int i = 0; i < mediaPlayers.length; i++)
				release(i);
			return;
		}
		// Needs the 12-byte header and the whole path: with n = 20 the record must hold at least
		// 32 bytes, or it is ignored.
		if (data.length < 12 || 12 + MainGarleRaClass.getDword(data, 8) > data.length)
			return;
		int mediaId = MainGarleRaClass.getDword(data, 4);
		int pathLength = MainGarleRaClass.getDword(data, 8);
		if (pathLength <= 0) {
			int slot = indexOfMediaId(mediaId);
			if (slot != -1)
				release(slot);
			return;
		}
		int slot = newSlot(mediaId);
		MediaPlayer player = new MediaPlayer();
		try {
			// UTF-16LE takes two bytes per character, so n = 20 gives a 10-character path.
			player.setDataSource(new String(data, 12, pathLength, "UTF-16LE"));
			player.prepare();
			mediaPlayers[slot] = player;
			Log.d("PresentationMedia", "mediaPlayer [" + mediaId + "] " + new String(data, 12, pathLength, "UTF-16LE"));
			// Only a record with all four rectangle dwords after the path is a video. With n = 20
			// that needs 48 bytes; anything shorter plays as sound.
			if (data.length < 12 + pathLength + 16)
				player.start();
			else
				showVideo(slot, data, 12 + pathLength);
		} catch (IOException | IllegalStateException e) {
			Log.d("PresentationMedia", "cannot play media " + mediaId + ": " + e);
			player.release();
		}
	}

	/**
	 * Puts the slot's video surface below the frame view (which keeps the input) at the record's
	 * place; a thread waits for the surface and then starts the player.
	 */
	private static void showVideo(int slot, byte[] data, int pos) {
		final PresentationsVideoSurfaceClass surface = new PresentationsVideoSurfaceClass(MainGarleRaClass.frameView.getContext());
		surface.mediaId = mediaIds[slot];
		surface.setZOrderMediaOverlay(true);
		// Width and height are the rectangle's third and fourth dwords; left and top, the first
		// two, become margins inside the frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MainGarleRaClass.getDword(data, pos + 8),
				MainGarleRaClass.getDword(data, pos + 12));
		params.leftMargin = MainGarleRaClass.getDword(data, pos);
		params.topMargin = MainGarleRaClass.getDword(data, pos + 4);
		ViewGroup frame = (ViewGroup) MainGarleRaClass.frameView.getParent();
		// Inserting at the frame view's index moves the frame view one place up, so it draws over
		// the video.
		frame.addView(surface, frame.indexOfChild(MainGarleRaClass.frameView), params);
		surfaces[slot] = surface;
		final MediaPlayer player = mediaPlayers[slot];
		new Thread(new Runnable() {
			public void run() {
				surface.awaitSurface();
				try {
					// The state is read after the wait; a surface woken in any other state leaves
					// the player unstarted.
					if (surface.state == 1) {
						player.start();
						Log.d("PresentationMedia", "mediaPlayer [" + surface.mediaId + "] started on its surface");
					}
				} catch (IllegalStateException e) {
					Log.d("PresentationMedia", "video " + surface.mediaId + " released before it started");
				}
			}
		}).start();
	}

	/**
	 * The presentations app keeps the engine's input mode; only the type bits below the flags count.
	 */
	@Override
	public int getInputMode(int sipMode) {
		return sipMode & MainGarleRaClass.SIPMODE_TYPEMASK;
	}

	/**
	 * Documents are the engine's; other files go to the app the system has for their type. Returns
	 * whether one took it.
	 */
	@Override
	public boolean openFile(Context context, String path, String pathWithoutHome, String suffix, int mainProductCode,
			int type) {
		// The suffix may come with or without its dot: ".mp4" and "mp4" both look up mp4. An
		// unknown extension gives a null MIME type, which is passed on as is.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.startsWith(".") ? suffix.substring(1) : suffix);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), mimeType);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	// The four counters: players held, players playing, video players on a surface, and the media
	// state (3 while a player plays, 2 while players are held, 0 without players).
	@Override
	public int getPlayerCount() {
		int count = 0;
		for (MediaPlayer player : mediaPlayers)
			if (player != null)
				count++;
		return count;
	}

	@Override
	public int getPlayingCount() {
		int count = 0;
		for (MediaPlayer player : mediaPlayers)
			if (player != null && player.isPlaying())
				count++;
		return count;
	}

	@Override
	public int getBoundVideoCount() {
		int count = 0;
		for (int i = 0; i < mediaPlayers.length; i++)
			if (mediaPlayers[i] != null && onSurface[i])
				count++;
		return count;
	}

	@Override
	public int getRunState() {
		// Playing wins over held: two held players with one playing report 3, and held but paused
		// players report 2.
		return getPlayingCount() > 0 ? 3 : getPlayerCount() > 0 ? 2 : 0;
	}

	/**
	 * Run state 2 holds the players paused, 3 plays them again (the states getRunState reports).
	 */
	@Override
	public void setRunState(int state) {
		for (MediaPlayer player : mediaPlayers) {
			if (player == null)
				continue;
			// Players already in the requested state are skipped, so repeating a pause or resume
			// changes nothing.
			if (state == 2 && player.isPlaying())
				player.pause();
			else if (state == 3 && !player.isPlaying())
				player.start();
		}
	}

	/**
	 * APPSPECIFIC_PR_MEDIAPAUSE and _MEDIARESUME pause and resume the slide show's players; the
	 * answer at offset 4 is the media state afterwards.
	 */
	@Override
	public void runDirectCommand(int command, byte[] data) {
		if (command == MainGarleRaClass.APPSPECIFIC_PR_MEDIAPAUSE)
			setRunState(2);
		else if (command == MainGarleRaClass.APPSPECIFIC_PR_MEDIARESUME)
			setRunState(3);
		// The state goes into data at offset 4 for every command, so the engine's buffer must hold
		// at least eight bytes.
		MainGarleRaClass.putDword(data, 4, getRunState());
	}

	@Override
	public NotificationAlarmClass getNotificationAlarm() {
		return new PresentationsNotificationAlarmClass();
	}
}
