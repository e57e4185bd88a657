package garlera.applications.allmakers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.Fragment;

/**
 * Fragment base whose state is all static, so every instance shares the clipboard, frame, layer
 * and run flags.
 */
public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener {
    public static ClipboardManager clipBoard;
    public static FrameGarleRaClass frameView;
    public static ClipboardStore smIdle;
    public static OpenGlLayerClass openGlLayer;
    public static boolean javaQuitRequest;
    public static boolean paused;
    public static boolean crashed;
    public static int appRunStatus, openGlInitialized;
    /**
     * Byte count cached by GetTotalRam.
     */
    private static int totalDeviceMemory;

    public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = 7;
    public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = 10;
    public static int buildType;

/**
 * Scales a by b/c and caps the result at x; c must not be zero. For example, 300*4/10 = 120, and
 * with x = 100 it returns 100. Division truncates toward zero.
 */
public static int MulDivLimit (int a, int b, int c, int x)
{
	int d;

	d = a * b / c;

	return ((d > x) ? x : d);
}

    /**
     * Returns true only for action 6 without alt, and only for back, escape, enter, delete or the
     * four arrow keys. A composingCursor of 10 or more also switches the IME keyboard.
     */
    public static boolean ResetImeKeyCode(boolean alt, int action, int keyCode, boolean noCommit, int composingCursor) {
        if (alt || (action != 6))
            return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            default:
                return false;
        }

		if (composingCursor >= 10)
            SetImeKeyboard(composingCursor);

        return true;
    } // End "ResetImeKeyCode"


    static int GetSmClipBoardData(int previousCount, int windowInstanceId, int ttSmDataRequest, String[] retParagraphMark) {
        if (clipBoard == null
                || !clipBoard.hasPrimaryClip()
                || clipBoard.getPrimaryClip() == null
                || clipBoard.getPrimaryClip().getDescription() == null)
            return 0;
        // The label is copied out before the MIME check, so retParagraphMark[0] can be set even
        // when 0 is returned.
        if (retParagraphMark != null
                && clipBoard.getPrimaryClip().getDescription().getLabel() != null)
            retParagraphMark[0] = clipBoard.getPrimaryClip().getDescription().getLabel().toString();
        ClipDescription description = clipBoard.getPrimaryClip().getDescription();
        boolean isSmData = false;
        for (int i = 0, mimeTypeCount = description.getMimeTypeCount(); i < mimeTypeCount; i++) {
            String type = description.getMimeType(i);
            if (type != null && type.equals("data/smdata")) {
                i = mimeTypeCount;    // Leave loop.
                isSmData = true;
            }
        }
        if (!isSmData)
            return 0;    // Not GarleRa clip board data.

        int result = 0;

        for (int i = 0, itemCount = clipBoard.getPrimaryClip().getItemCount(); i < itemCount; i++) {
            ClipData.Item item = clipBoard.getPrimaryClip().getItemAt(i);
            if (item != null) {
                Uri uri = item.getUri();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equals("smdata")) {
                        String packageName = SystemHelper.getActivity().getPackageName();
                        if (packageName != null) {
                            String host = uri.getHost();
                            // Items whose host equals this app's own package name are skipped.
                            if (host != null && !host.equals(packageName)) {
                                if (!isPlainClipName(host)) continue;
                                // The host becomes part of a file name, so it has already passed
                                // isPlainClipName. The ".0" file is a header. Its dword at offset
                                // 4 must match previousCount, dword 8 is the total size and dword
                                // 12 is the number of chunk files.
                                byte[] byBuf = ClipboardStore.readClipFile(host + ".smclip.0");
                                if (byBuf == null) continue;
                                // A previousCount of 0 only asks for the clip's count and
                                // transfers nothing. A nonzero value must equal the header's
                                // count, otherwise this item is skipped.
                                if (previousCount == 0)
                                    result = getDword(byBuf, 4);
                                else {
                                    if (previousCount != getDword(byBuf, 4)) continue;

                                    result = previousCount;
                                    int clipDataSize = getDword(byBuf, 8);
                                    byte[] requestBuf = new byte[12];
                                    putDword(requestBuf, 0, windowInstanceId);
                                    putDword(requestBuf, 4, ttSmDataRequest);
                                    putDword(requestBuf, 8, clipDataSize);
                                    libIO(25, requestBuf.length, requestBuf);
                                    clipDataSize = 0;    // Incremental offset into clip data.
                                    int clipDataChunkCount = getDword(byBuf, 12);
                                    for (int j = 1; j <= clipDataChunkCount; j++) {
                                        byte[] chunk = ClipboardStore.readClipFile(host + ".smclip." + j);
                                        if (chunk == null) continue;
                                        // The first 12 bytes of every chunk file are overwritten
                                        // with window id, request and running offset, so chunk
                                        // files must keep those bytes free. A missing chunk is
                                        // skipped and does not advance the offset.
                                        putDword(chunk, 0, windowInstanceId);
                                        putDword(chunk, 4, ttSmDataRequest);
                                        putDword(chunk, 8, clipDataSize);
                                        libIO(26, chunk.length, chunk);
                                        clipDataSize += chunk.length - 8;
                                    } // for
                                    // Only the first 8 bytes (window id and request) are sent to
                                    // close the transfer started with libIO 25.
                                    libIO(41, 8, requestBuf);
                                } // if
                                // Stops after the first accepted item, so any later smdata items
                                // are ignored.
                                i = itemCount;
                            } // if
                        } // if
                    } // if
                } // if
            } // if
        } // for

        return result;
    } // End "GetSmClipBoardData"


    /**
     * Accepts a name only if it is non-empty and has no slash, backslash, NUL or platform
     * separator, so it cannot name a path outside the clip file's directory.
     */
    private static boolean isPlainClipName(String name) {
        return !name.isEmpty()
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && name.indexOf(java.io.File.separatorChar) < 0;
    }


    /**
     * The value is measured only while the field holds -1. It is capped at 2147483647, so a 4 GiB
     * device reports 2147483647 bytes.
     */
    public static int GetTotalRam() {
        if (totalDeviceMemory == -1) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) SystemHelper.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long deviceMemory = mi.totalMem;
            if (deviceMemory > 0x7FFFFFFF)
                deviceMemory = 0x7FFFFFFF;

            totalDeviceMemory = (int) deviceMemory;
        } // if

        return totalDeviceMemory;
    } // End "GetTotalRam"


    static void HideSipKeyboard() {
        // Skipped while paused or before the frame view exists, because its window token is
        // needed.
        if (!paused && frameView != null) {
            InputMethodManager inputMethodManager = SystemHelper.getInputMethodManager();
            if (inputMethodManager != null) {
                inputMethodManager.getInputMethodList();
                inputMethodManager.hideSoftInputFromWindow(frameView.getWindowToken(), 0);
            }
        }
    }

    static void HoldBlink(boolean start) {
        // Runs only from init stage 7 up to, but not including, stage 10, and not after a quit
        // request. libIO 36 starts and 37 ends.
        if (!javaQuitRequest && appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
                && appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
            if (start)
                libIO(36, 0, null);
            else
                libIO(37, 0, null);
        }
    }

    public static void InstantResponse(byte[] smIdleResult) {
	// The first dword selects the result type, and the whole buffer is passed on with its length.
	int resultType = getDword(smIdleResult, 0);

        smIdle.dispatch(true, resultType, smIdleResult.length, smIdleResult, false);
	}

    /**
     * A dialog is shown only when not paused and finished is true. With a nonzero id or param,
     * both the button and cancelling report the pair to libIO 12. With both zero, closing the
     * dialog in either way finishes the activity.
     */
    public static void JavaMessage(boolean finished, int messageId, int messageParam, final String caption, String buttonText) {
        if (!paused && finished) {
            AlertDialog.Builder alert = SystemHelper.createDialogBuilder(false);
            if (messageId != 0 || messageParam != 0) {
                alert.setMessage(caption).setCancelable(true);
                alert.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        byte[] necessaryVariable = new byte[8];    // no alloca() available in Java
                        putDword(necessaryVariable, 0, messageId);
                        putDword(necessaryVariable, 4, messageParam);
                        libIO(12, necessaryVariable.length, necessaryVariable);
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                              public void onCancel(final DialogInterface dialog) {
                                                  dialog.dismiss();
                                                  byte[] necessaryVariable = new byte[8];    // no alloca() available in Java
                                                  putDword(necessaryVariable, 0, messageId);
                                                  putDword(necessaryVariable, 4, messageParam);
                                                  libIO(12, necessaryVariable.length, necessaryVariable);
                                              }
                                          }

                );
            } else {
                alert.setMessage(caption).setCancelable(true).setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        SystemHelper.getActivity().finish();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        dialog.dismiss();
                        SystemHelper.getActivity().finish();
                    }
                });
            }
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {
            // Without a dialog, a nonzero pair is still reported at once.
            if (messageId != 0 || messageParam != 0) {
                byte[] necessaryVariable = new byte[8];    // no alloca() available in Java
                putDword(necessaryVariable, 0, messageId);
                putDword(necessaryVariable, 4, messageParam);
                libIO(12, necessaryVariable.length, necessaryVariable);
            }
        }
    }

	public static void OpenUrl (String urlOrig)
	{
		String scheme = "http://";
		String suffix;
		int docType = 0, dotIndex, strLength;

		strLength = urlOrig.length ();
		dotIndex = urlOrig.lastIndexOf ((int) '.');

		do
		{
			if (dotIndex == -1)
				break;

			if (strLength - dotIndex > 5)
				break;

			suffix = urlOrig.substring (dotIndex + 1, strLength);

			     // Several suffixes share one code (jpg, jpe and jpeg give 0x00504). Codes missing
			     // from the switch below fall back to setData without a type.
			     if (suffix.compareToIgnoreCase ("tmd") == 0) docType = 0x00100;
			else if (suffix.compareToIgnoreCase ("tmv") == 0) docType = 0x00101;
			else if (suffix.compareToIgnoreCase ("doc") == 0) docType = 0x00102;
			else if (suffix.compareToIgnoreCase ("dot") == 0) docType = 0x00103;
			else if (suffix.compareToIgnoreCase ("docx") == 0) docType = 0x00104;
			else if (suffix.compareToIgnoreCase ("dotx") == 0) docType = 0x00105;
			else if (suffix.compareToIgnoreCase ("docm") == 0) docType = 0x00106;
			else if (suffix.compareToIgnoreCase ("dotm") == 0) docType = 0x00107;
			else if (suffix.compareToIgnoreCase ("odt") == 0) docType = 0x00108;
			else if (suffix.compareToIgnoreCase ("ott") == 0) docType = 0x00109;
			else if (suffix.compareToIgnoreCase ("tmdx") == 0) docType = 0x0010A;
			else if (suffix.compareToIgnoreCase ("txt") == 0) docType = 0x0010B;
			else if (suffix.compareToIgnoreCase ("pmd") == 0) docType = 0x00200;
			else if (suffix.compareToIgnoreCase ("pmv") == 0) docType = 0x00201;
			else if (suffix.compareToIgnoreCase ("pmw") == 0) docType = 0x00202;
			else if (suffix.compareToIgnoreCase ("pmdx") == 0) docType = 0x00203;
			else if (suffix.compareToIgnoreCase ("pmvx") == 0) docType = 0x00204;
			else if (suffix.compareToIgnoreCase ("xls") == 0) docType = 0x00205;
			else if (suffix.compareToIgnoreCase ("xlt") == 0) docType = 0x00206;
			else if (suffix.compareToIgnoreCase ("xlsx") == 0) docType = 0x00207;
			else if (suffix.compareToIgnoreCase ("xltx") == 0) docType = 0x00208;
			else if (suffix.compareToIgnoreCase ("xlsm") == 0) docType = 0x00209;
			else if (suffix.compareToIgnoreCase ("xltm") == 0) docType = 0x0020A;
			else if (suffix.compareToIgnoreCase ("slk") == 0) docType = 0x0020B;
			else if (suffix.compareToIgnoreCase ("dbf") == 0) docType = 0x0020C;
			else if (suffix.compareToIgnoreCase ("prn") == 0) docType = 0x0020D;
			else if (suffix.compareToIgnoreCase ("prd") == 0) docType = 0x00300;
			else if (suffix.compareToIgnoreCase ("prs") == 0) docType = 0x00301;
			else if (suffix.compareToIgnoreCase ("prv") == 0) docType = 0x00302;
			else if (suffix.compareToIgnoreCase ("ppt") == 0) docType = 0x00303;
			else if (suffix.compareToIgnoreCase ("pot") == 0) docType = 0x00304;
			else if (suffix.compareToIgnoreCase ("pps") == 0) docType = 0x00305;
			else if (suffix.compareToIgnoreCase ("pptx") == 0) docType = 0x00306;
			else if (suffix.compareToIgnoreCase ("potx") == 0) docType = 0x00307;
			else if (suffix.compareToIgnoreCase ("ppsx") == 0) docType = 0x00308;
			else if (suffix.compareToIgnoreCase ("pptm") == 0) docType = 0x00309;
			else if (suffix.compareToIgnoreCase ("potm") == 0) docType = 0x0030A;
			else if (suffix.compareToIgnoreCase ("ppsm") == 0) docType = 0x0030B;
			else if (suffix.compareToIgnoreCase ("prdx") == 0) docType = 0x0030C;
			else if (suffix.compareToIgnoreCase ("pdf") == 0) docType = 0x00400;
			else if (suffix.compareToIgnoreCase ("ps") == 0) docType = 0x00401;
			else if (suffix.compareToIgnoreCase ("bmp") == 0) docType = 0x00500;
			else if (suffix.compareToIgnoreCase ("png") == 0) docType = 0x00501;
			else if (suffix.compareToIgnoreCase ("gif") == 0) docType = 0x00502;
			else if (suffix.compareToIgnoreCase ("tiff") == 0) docType = 0x00503;
			else if (suffix.compareToIgnoreCase ("jpg") == 0) docType = 0x00504;
			else if (suffix.compareToIgnoreCase ("jpe") == 0) docType = 0x00504;
			else if (suffix.compareToIgnoreCase ("jpeg") == 0) docType = 0x00504;
			else if (suffix.compareToIgnoreCase ("epub") == 0) docType = 0x00601;

			if (docType != 0)
				scheme = "file://";
		}
		while (false);

		// A prefix is added only when the string has no "://" of its own.
		if (!urlOrig.contains ("://"))
			urlOrig = scheme + urlOrig;

		if (strLength < 8 || !(urlOrig.substring (0, 8).compareToIgnoreCase ("https://") == 0 || urlOrig.substring (0, 7).compareToIgnoreCase (scheme) == 0 || urlOrig.substring (0, 9).compareToIgnoreCase ("market://") == 0))
			return;

		Intent intent = new Intent (Intent.ACTION_VIEW);
		Uri uri = Uri.parse (urlOrig);

		if (uri != null)
		{
			switch (docType)
			{
				case 0x00100:
					intent.setDataAndType (uri, "application/x-tmd");
					break;

				case 0x00101:
					intent.setDataAndType (uri, "application/x-tmv");
					break;

				case 0x00102:
					intent.setDataAndType (uri, "application/msword");
					break;

				case 0x00103:
					intent.setDataAndType (uri, "application/msword");
					break;

				case 0x00104:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
					break;

				case 0x00105:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
					break;

				case 0x00106:
					intent.setDataAndType (uri, "application/vnd.ms-word.document.macroEnabled.12");
					break;

				case 0x00107:
					intent.setDataAndType (uri, "application/vnd.ms-word.template.macroEnabled.12");
					break;

				case 0x00108:
					intent.setDataAndType (uri, "application/vnd.oasis.opendocument.text");
					break;

				case 0x00109:
					intent.setDataAndType (uri, "application/vnd.oasis.opendocument.text-template");
					break;

				case 0x0010A:
					intent.setDataAndType (uri, "application/x-tmdx");
					break;

				case 0x0010B:
					intent.setDataAndType (uri, "text/plain");
					break;

				case 0x00200:
					intent.setDataAndType (uri, "application/x-pmd");
					break;

				case 0x00201:
					intent.setDataAndType (uri, "application/x-pmv");
					break;

				case 0x00202:
					intent.setDataAndType (uri, "application/x-pmw");
					break;

				case 0x00203:
					intent.setDataAndType (uri, "application/x-pmdx");
					break;

				case 0x00204:
					intent.setDataAndType (uri, "application/x-pmvx");
					break;

				case 0x00205:
					intent.setDataAndType (uri, "application/vnd.ms-excel");
					break;

				case 0x00206:
					intent.setDataAndType (uri, "application/vnd.ms-excel");
					break;

				case 0x00207:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					break;

				case 0x00208:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
					break;

				case 0x00209:
					intent.setDataAndType (uri, "application/vnd.ms-excel.sheet.macroEnabled.12");
					break;

				case 0x0020A:
					intent.setDataAndType (uri, "application/vnd.ms-excel.template.macroEnabled.12");
					break;

				case 0x0020B:
					intent.setDataAndType (uri, "application/x-slk");
					break;

				case 0x0020C:
					intent.setDataAndType (uri, "application/x-dbf");
					break;

				case 0x0020D:
					intent.setDataAndType (uri, "application/x-prn");
					break;

				case 0x00300:
					intent.setDataAndType (uri, "application/x-prd");
					break;

				case 0x00301:
					intent.setDataAndType (uri, "application/x-prs");
					break;

				case 0x00302:
					intent.setDataAndType (uri, "application/x-prv");
					break;

				case 0x00303:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint");
					break;

				case 0x00304:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint");
					break;

				case 0x00305:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint");
					break;

				case 0x00306:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
					break;

				case 0x00307:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.presentationml.template");
					break;

				case 0x00308:
					intent.setDataAndType (uri, "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
					break;

				case 0x00309:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
					break;

				case 0x0030A:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint.addin.macroEnabled.12");
					break;

				case 0x0030B:
					intent.setDataAndType (uri, "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
					break;

				case 0x0030C:
					intent.setDataAndType (uri, "application/x-prdx");
					break;

				case 0x00400:
					intent.setDataAndType (uri, "application/pdf");
					break;

				case 0x00401:
					intent.setDataAndType (uri, "application/postscript");
					break;

				case 0x00500:
					intent.setDataAndType (uri, "image/bmp");
					break;

				case 0x00501:
					intent.setDataAndType (uri, "image/png");
					break;

				case 0x00502:
					intent.setDataAndType (uri, "image/gif");
					break;

				case 0x00503:
					intent.setDataAndType (uri, "image/tiff");
					break;

				case 0x00504:
					intent.setDataAndType (uri, "image/jpeg");
					break;

				case 0x00601:
					intent.setDataAndType (uri, "application/epub+zip");
					break;

				default:
					intent.setData (uri);
					break;
			} // switch

			// setFlags replaces all intent flags with the read grant alone.
			intent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try
			{
				Log.d ("getPDFViewers", "OpenUrl:" + intent);

				if (scheme.compareToIgnoreCase ("http://") == 0)
				{
					SystemHelper.openUrl (SystemHelper.getActivity (), urlOrig);
					return;
				} // if

				Intent chooser = Intent.createChooser (intent, "");
				// If nothing can handle the intent, nothing is opened and no error is shown.
				if (chooser.resolveActivity (SystemHelper.getActivity().getPackageManager ()) != null)
					SystemHelper.getActivity().startActivity (chooser);
			} // try
			catch (ActivityNotFoundException e)
			{
				Log.d ("MainGarleRaClass", e.toString ());
			} // catch
		} // if
	} // End "OpenUrl"

    protected static void PauseKernel(boolean quitRequest) {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onPauseKernel");
        // Runs once until paused or crashed is cleared. A quit request sets crashed instead of
        // paused, so later pause calls do nothing. The libIO call is wrapped between the two
        // sendKeyEvent calls.
        if (!paused && !crashed) {
            if (quitRequest)
                crashed = quitRequest;
            else
                paused = true;

            AndroidVersionClass.sendKeyEvent(2, true);

            if (quitRequest)
                libIO(24, 0, null);
            else
                libIO(20, 0, null);
            AndroidVersionClass.sendKeyEvent(0, false);
        }
    }

    public static boolean ReleaseOpenGlContext() {

        openGlLayer.releaseLayer(0);
        // Only with build flag 0x1000 are the two low bits of openGlInitialized cleared. Zeroing
        // the last size and initSent makes the frame send its size and init again. The layer is
        // released in every case.
        if ((buildType & 0x1000) != 0) {
            openGlInitialized &= ~3;
            if (frameView != null) {
                FrameGarleRaClass.initSent = false;
                FrameGarleRaClass.lastHeight = 0;
                FrameGarleRaClass.lastWidth = 0;
            } // if

        } // End if
        return true;
    } // End "ReleaseOpenGlContext"

} // End "MainGarleRaClass"
