package garlera.applications.allmakers;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.View;
import androidx.fragment.app.Fragment;
import documents.DocumentState;
import java.io.UnsupportedEncodingException;
import app.ui.AppSpecificsBase;

public abstract class MainGarleRaClass extends Fragment implements View.OnKeyListener,
		View.OnTouchListener {

	protected static byte[] smDataGlobal;

	public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = 7;

	public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = 10;

	/**
	 * Time at which a delayed focus change was requested, 0 if none.
	 */
	public static long setFocusDelayed;

	/**
	 * The app's initialisation stage.
	 */
	public static int appRunStatus;

	/**
	 * Last time the Java side had work to do.
	 */
	public static long lastBusyJavaTime;

	public static boolean bMainFocus;

	public static int wasKeyDownFixes;

	public static boolean bUpdateHwConfig;

	public static boolean paused;

	public static boolean nonHackedPausingFlag;

	/**
	 * A handler to call functions in the main thread
	 */
	public static Handler mainLoopHandler;

	/**
	 * Time of the last pre-IME key event, 0 if none.
	 */
	public static long lastPreImeKeyTime;

	public static boolean smLtStartPending;

	public static int delayedSip;

	/**
	 * Bit mask of the clipboard formats available.
	 */
	public static int availableClipBoardFormats;

	public static FrameGarleRaClass frameView;

	/**
	 * Android version.
	 */
	public static int androidOsVersion;

	public static int openGlInitialized;


	class ClipboardListener implements
			android.content.ClipboardManager.OnPrimaryClipChangedListener {

		public boolean checkClipContent = false;

		@Override
		public void onPrimaryClipChanged() {
			String[] dummy = new String[1];
			dummy[0] = "";
			// Find out the formats
			availableClipBoardFormats = GetSmClipBoardData(0, 0, 0, dummy);

			if (checkClipContent) {
				// When checkClipContent is set, a clip whose string equals the app title is not
				// reported.
				if (dummy[0] != null && dummy[0].compareTo(BillingBridge.getAppTitle()) == 0) {
					return;
				}
			}

			// Test whether we have also text
			dummy[0] = null;
			if (GetClipBoardStringIfAny() != null) {
				// Text on the clipboard sets bits 0 and 1.
				availableClipBoardFormats |= 3;
			}

			if (0 != availableClipBoardFormats) {
				libIO(9, 0, null);
			}
		}
	}

	/**
	 * The opengl layer wherever present.
	 */
	public static OpenGlLayerClass openGlLayer;

	/**
	 * Runnable that polls the kernel periodically.
	 */
	public static MainLoopRunnable javaRefreshRun;

	/**
	 * Set once the app is quitting.
	 */
	public static boolean javaQuitRequest;

	public static AppSpecificsBase apc;

	/**
	 * Polls the kernel of the application.
	 */
	public static ClipboardStore smIdle;

	public static class ClipboardStore {

		/**
		 * Reads and handles the commands queued by the kernel.
		 * Returns -1 when quitting, 0 when idle and 1 when there was work.
		 */
		public int processKernelCommands(boolean handleDialogs) {
			if (javaQuitRequest)
				return -1;

			int dialogId = 0;
			if (nonHackedPausingFlag || paused)
				return 0;

			// Drain every queued command in one call: each round asks for the next record's
			// length, and 0 ends the batch.
			int pending = libIO(10, 0, null);
			int result = 1;
			int dialogArg;
			int dialogFlags;
			String title;
			String text;
			boolean busy;

			if (pending != 0) {
				smDataGlobal = null;
				dialogId = 0;
				dialogArg = 0;
				dialogFlags = 0;
				title = null;
				text = null;
				while (true) {
					int length = libIO(18, 0, null);
					if (length == 0)
						break;

					byte[] data;
					try {
						data = smDataGlobal = new byte[length];
					} catch (OutOfMemoryError e) {
						// Without memory for the record the app is ended and -1 makes callers stop
						// polling.
						endit(0, 65301);
						return -1;
					}

					if (libIO(5, length, data) != 0) {
						int command = getDword(smDataGlobal, 0);
						AndroidVersionClass.log(null, false, 4, "Command: " + command);
						if (command != 50) {
							if (!handleKernelCommand(false, command, length, smDataGlobal, handleDialogs))
								return -1;
						} else if (handleDialogs) {
							// Popup dialog: header followed by title and text in UTF-16LE
							try {
								// Only the last popup of a batch is kept; it is shown after the
								// loop, not here.
								dialogFlags = getDword(smDataGlobal, 4);
								int titleLength = getDword(smDataGlobal, 16);
								int textLength = getDword(smDataGlobal, 20);
								byte[] titleBytes = new byte[titleLength];
								System.arraycopy(smDataGlobal, 24, titleBytes, 0, titleLength);
								title = new String(titleBytes, "UTF-16LE");
								byte[] textBytes = new byte[textLength];
								System.arraycopy(smDataGlobal, titleLength + 24, textBytes, 0, textLength);
								text = new String(textBytes, "UTF-16LE");
								dialogId = getDword(smDataGlobal, 8);
								dialogArg = getDword(smDataGlobal, 12);
							} catch (UnsupportedEncodingException e) {
								endit(0, 34);
							}
						} else {
							// When dialogs must not be shown, the popup is answered at once with
							// 2.
							RespondFromPopupDlg(getDword(smDataGlobal, 8), getDword(smDataGlobal, 12), 2, 0);
						}
					}
					// Drop the record so the static buffer never holds a handled command.
					smDataGlobal = null;
					if (javaQuitRequest)
						return -1;
				}
				busy = true;
			} else {
				AVCoreTextView.InputState inputState;
				if (AndroidVersionClass.sharedState == 0
						&& (inputState = frameView.inputState).textSetFlag) {
					busy = inputState.update();
				} else if (appRunStatus < APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
						|| appRunStatus >= APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
					busy = false;
				} else {
					frameView.repaint(0);
					busy = AndroidVersionClass.sharedState == 0 && frameView.inputState.textSetFlag;
				}
				boolean updated = frameView.updatePending();
				dialogArg = 0;
				dialogFlags = 0;
				title = null;
				text = null;
				if (updated)
					busy = true;
			}

			smDataGlobal = null;
			// A popup is pending only if its id or argument is nonzero; then the result stays 1.
			if (dialogId == 0 && dialogArg == 0) {
				result = busy ? 1 : 0;
			} else {
				BillingBridge.showPopupDialog(dialogId, dialogArg, dialogFlags, title, text);
			}
			return result;
		}

		public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
			int width = source.getWidth();
			int height = source.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) newWidth / width, (float) newHeight / height);
			Bitmap scaled = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
			// The source is recycled only when a new bitmap came back, so callers must use the
			// returned one.
			if (scaled != null && scaled != source) {
				source.recycle();
			}
			return scaled;
		}

		/**
		 * Does the pending Java side work and polls the kernel.
		 * Returns -1 when quitting, 0 when idle and 1 when there was work.
		 */
		public int runIdleWork(boolean idle) {
			if (javaQuitRequest)
				return -1;

			if (smLtStartPending) {
				StartCLoopThread();
				// Stay idle while the start is still pending, so it is retried on the next poll.
				if (smLtStartPending)
					return 0;
				return 1;
			}

			// The resize waits until bit 1 of openGlInitialized is set, and takes the whole call.
			if (FrameGarleRaClass.resizePending && (openGlInitialized & 1) != 0) {
				FrameGarleRaClass.resizePending = false;
				FrameGarleRaClass.applyResize(FrameGarleRaClass.pendingWidth,
						FrameGarleRaClass.pendingHeight);
				return 1;
			}

			int result = processKernelCommands(true);
			if (result != -1) {
				// A pre-IME key older than 500 ms with bit 0x400 set sends the dword 13 to the
				// kernel once.
				if ((AVCoreTextView.keyInterpretation & 0x100) != 0 && lastPreImeKeyTime != 0L
						&& SystemClock.uptimeMillis() - lastPreImeKeyTime > 500L) {
					lastPreImeKeyTime = 0L;
					if ((wasKeyDownFixes & 0x400) != 0) {
						wasKeyDownFixes &= ~0x400;
						byte[] key = new byte[4];
						putDword(key, 0, 13);
						libIO(6, 4, key);
						result = 1;
					}
				}

				if (ToggleFullScreen())
					result = 1;

				if (frameView.checkConfigChanged()) {
					bUpdateHwConfig = true;
					result = 1;
				}

				if (frameView.checkLayoutChanged()) {
					bUpdateHwConfig = true;
					result = 1;
				}

				// Config and layout changes are only applied from stage 7 up to, not including,
				// stage 10; outside that the flag waits.
				if (bUpdateHwConfig
						&& appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
						&& appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
					bUpdateHwConfig = false;
					frameView.updateHwConfig(false, null);
					result = 1;
				}

				if (setFocusDelayed != 0L && !apc.isFocusHeld()
						&& (idle || SystemClock.uptimeMillis() - setFocusDelayed > 500L)) {
					onWindowFocusChangedKernel(true);
					setFocusDelayed = 0L;
					result = 1;
				}

				if (GarleRaActivity.pendingShare != null) {
					GarleRaActivity.ShareHandler handler = SystemHelper.getActivity().new ShareHandler(
							GarleRaActivity.pendingShare);
					// Cleared before handling so a failing share is not repeated on every poll.
					GarleRaActivity.pendingShare = null;
					handler.handle();
					result = 1;
				}

				String pendingFile = GarleRaActivity.pendingFile;
				if (pendingFile != null) {
					// Cleared before opening so the same file is not opened twice.
					GarleRaActivity.pendingFile = null;
					DocumentState.openedExternally = true;
					SystemHelper.getActivity().getDocumentController().openDocument(pendingFile);
					return 1;
				}
			}
			return result;
		}
	}

	public static class IdleQueueHandler implements MessageQueue.IdleHandler {

		public boolean queueIdle() {
			boolean ret;
			int hres;

			if (javaQuitRequest)
				return false;

			// Skip polls within 10 ms of the last work; true keeps this handler installed.
			if (SystemClock.uptimeMillis() - lastBusyJavaTime < 10) {
				return true;
			}

			hres = smIdle.runIdleWork(true);

			if (0 != hres)
				lastBusyJavaTime = SystemClock.uptimeMillis();

			apc.toggleActionBar();

			if (0 != delayedSip && bMainFocus && frameView != null && frameView.hasFocus()) {
				SetImeKeyboard(delayedSip);
				delayedSip = 0;
			}

			// Returning false removes the handler once the kernel reports quitting.
			ret = (hres != -1);

			return ret;
		}
	}

	public enum CloudService {
		DROPBOX,
		EVERNOTE
	}

	public interface IntResultCallback {
		void onResult(int value);
	}

	private class MainLoopRunnable implements Runnable {

		public void run() {
			if (javaQuitRequest)
				return;

			// True unless the input state has clean, set text while sharedState is 0.
			boolean bUpToDate = !(frameView.inputState != null && !frameView.inputState.dirty
					&& AndroidVersionClass.sharedState == 0 && frameView.inputState.textSetFlag);
			int hres;

			hres = smIdle.runIdleWork(false);

			// Not rescheduling here ends the polling loop.
			if (hres == -1)
				return;

			if (hres == 1)
				bUpToDate = true;

			// Poll every 10 ms while busy and for 3 s after the last work, then every 100 ms.
			if (bUpToDate)
				lastBusyJavaTime = SystemClock.uptimeMillis();
			else
				if (SystemClock.uptimeMillis() - lastBusyJavaTime < 3000) {
				bUpToDate = true;
			}
			if (bUpToDate) {
				mainLoopHandler.postDelayed(javaRefreshRun, 10);
			} else {
				// Poll less often after 3 seconds without work.
				mainLoopHandler.postDelayed(javaRefreshRun, 100);
			}
		}
	}

	protected static class CLoopThread extends Thread {

		public boolean started = false;

		@Override
		public void run() {
			int pixels;
			boolean ret;

			libCritInit(0);

			// Wait here while overflowEnabled stays set.
			while (SystemHelper.getActivity().overflowEnabled) {
				SleepIfNeeded();
			}

			if (!openGlLayer.initEgl(0)) {
				endit(0, 67);
			}

			started = true;

			// Density in thousandths, rounded: 2.625 gives 2625.
			pixels = (int) ((SystemHelper.getActivity().getResources().getDisplayMetrics().density * 1000.0) + 0.5);

			ret = SystemHelper.isLargeScreen();

			Point myDisplay = SystemHelper.getScreenSize();

			libLoop(androidOsVersion, ret ? 1 : 0, myDisplay.x, myDisplay.y, pixels);
		}
	}
}
