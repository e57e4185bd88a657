/*
 * Connects the native engine to Android dialogs and outside services through static state only.
 * The engine's texts arrive in static strings. showPopupDialog turns a flags word into an
 * AlertDialog whose buttons and Back key answer through MainGarleRaClass.RespondFromPopupDlg, and
 * the andcomm handlers open the dictionary and type chooser dialogs. Creating an instance loads
 * the resource texts and opens the billing service, so it needs a running activity. A licence
 * request runs the LicenseChecker, then asks billing which command 30 products are paid and sends
 * both through libIO; busy, suspended and reloadRequested decide whether a request runs now, later
 * or not at all.
 */
package garlera.applications.allmakers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import dialogs.LanguageDownloadDialog;
import dialogs.TypeChooserDialog;
import garlera.applications.office.presentations.R;
import store.billing.BillingService;
import store.licensing.LicenseChecker;

/**
 * The app's bridge to the engine's UI texts, popups and outside services: it keeps the localized
 * strings of command 41, shows the engine's popups (Win32 MB_* style flags) and answers them
 * through RespondFromPopupDlg, holds the response builder for parameter bundles, and talks to the
 * billing and licence services.
 */
public class BillingBridge {

	// Localized strings from command 41, in the order the engine sends them.
	public static String appName, secondAppString, outOfMemoryText, fourthAppString, fifthAppString, okText,
			seventhAppString, eighthAppString, ninthAppString, tenthAppString, eleventhAppString,
			twelfthAppString, thirteenthAppString, waitMessageText, sixteenthAppString, seventeenthAppString,
			eighteenthAppString, nineteenthAppString;
	/**
	 * The "press Back again to quit" toast (string 15 of command 41) and the time it was last shown.
	 */
	public static Toast toast;
	public static long toastShownTime;

	// Texts the engine does not send: the file manager's overwrite question and the SD card access
	// request and refusal. Filled from the string resources when the bridge is created.
	public static String overwriteText, skipText, cancelText;
	public static String requestTitle, requestText, messageText, messageCaption;

	/**
	 * Product ids of command 30, the SKUs the billing service is asked about.
	 */
	public static String[] stringTable;
	/**
	 * True when the locale's country uses imperial units (see command 26).
	 */
	public static boolean usesImperialUnits;
	/**
	 * Whether the device has a hardware menu key.
	 */
	public static boolean hasMenuKey;

	/**
	 * The parameter bundle for the engine's andcomm requests (commands 53 and 57) and the Java side's
	 * answers.
	 */
	public static ParamBundle responseBuilder = new ParamBundle();

	/**
	 * Created on the first licence request and reused for every later check.
	 */
	public static LicenseChecker licenseChecker;
	/**
	 * Null while the service is closed; connectBilling creates and closes it, and
	 * sendLicenseResult treats null as no purchases.
	 */
	private static BillingService billing;
	// Licence check state: busy while a check runs, reloadRequested when the engine asked for a new
	// check that waits for the next resume.
	private static boolean busy, suspended, reloadRequested;

	// Button answers of the popup, by the low nibble of its flags (MB_OK, MB_OKCANCEL,
	// MB_ABORTRETRYIGNORE, MB_YESNOCANCEL, MB_YESNO, MB_RETRYCANCEL, MB_CANCELTRYCONTINUE). The
	// values are the Win32 ids: IDOK 1, IDCANCEL 2, IDABORT 3, IDRETRY 4, IDIGNORE 5, IDYES 6, IDNO 7,
	// IDTRYAGAIN 10, IDCONTINUE 11.
	private static final int[][] popupButtons = {{1}, {1, 2}, {3, 4, 5}, {6, 7, 2}, {6, 7}, {4, 2}, {2, 10, 11}};

	/**
	 * Needs SystemHelper.getActivity() to return the running activity, since every text is read
	 * from it once here. requestTitle and messageCaption come from the same string id.
	 */
	public BillingBridge() {
		Context context = SystemHelper.getActivity();
		overwriteText = context.getString(R.string.overwrite_button);
		skipText = context.getString(R.string.skip_button);
		cancelText = context.getString(android.R.string.cancel);
		requestTitle = context.getString(StringIds.permissionDialogTitle);
		requestText = context.getString(R.string.sd_card_access_request);
		messageCaption = context.getString(StringIds.permissionDialogTitle);
		messageText = context.getString(StringIds.storageAccessDeniedMessage);
		connectBilling(true);
	}

	/**
	 * The label for the clipboard: the app name from the engine, or the app's own until it came.
	 */
	public static String getAppTitle() {
		// appName stays null until the engine's command 41 strings are stored, so early callers
		// get the app's own title resource.
		return appName != null ? appName : SystemHelper.getActivity().getString(StringIds.titleStringId);
	}

	/**
	 * Shows the engine's popup. The low nibble of flags picks the buttons, 0x10/0x20/0x30/0x40 the
	 * icon (stop, question, warning, information); the high word is the response type handed back
	 * with the pressed button. Back answers IDCANCEL where the popup has it, and IDOK for a plain
	 * OK popup; other popups cannot be cancelled.
	 */
	public static void showPopupDialog(final int id, final int arg, int flags, String title, String text) {
		// Keeps the high word still shifted: flags 0x00050021 hand back 0x00050000 as the response
		// type.
		final int responseType = flags & 0xFFFF0000;
		// A nibble past the table falls back to a plain OK. For example, flags 0x24 select {6, 7}
		// (Yes, No), while a nibble of 7 to 15 selects {1}.
		final int[] buttons = popupButtons[(flags & 0xF) < popupButtons.length ? flags & 0xF : 0];
		AlertDialog.Builder builder = SystemHelper.createDialogBuilder(false).setTitle(title).setMessage(text);
		// Icon bits 0x10 and 0x30 share the alert icon; 0 and any other value leave the dialog
		// without one.
		switch (flags & 0xF0) {
			case 0x10:
			case 0x30:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				break;
			case 0x20:
				builder.setIcon(android.R.drawable.ic_menu_help);
				break;
			case 0x40:
				builder.setIcon(android.R.drawable.ic_dialog_info);
				break;
		}
		for (int i = 0; i < buttons.length; i++) {
			// Copied into a final local so each listener sends its own button id, not one shared
			// by the loop.
			final int button = buttons[i];
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainGarleRaClass.RespondFromPopupDlg(id, arg, button, responseType);
				}
			};
			String label = SystemHelper.getActivity().getString(popupButtonLabel(button));
			// First button positive, last negative, a middle one neutral.
			if (i == 0)
				builder.setPositiveButton(label, answer);
			else if (i == buttons.length - 1)
				builder.setNegativeButton(label, answer);
			else
				builder.setNeutralButton(label, answer);
		}
		// Back sends IDOK (1) only for a one-button popup, otherwise IDCANCEL (2). For MB_YESNO
		// cancelAnswer is 2, but that popup is not cancelable, so it is never sent.
		final int cancelAnswer = buttons.length == 1 ? 1 : 2;
		// MB_ABORTRETRYIGNORE and MB_YESNO have no Cancel button, so the user must press one of
		// their buttons.
		boolean cancelable = buttons.length == 1 || indexOf(buttons, 2) != -1;
		builder.setCancelable(cancelable);
		if (cancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					MainGarleRaClass.RespondFromPopupDlg(id, arg, cancelAnswer, responseType);
				}
			});
		}
		builder.create().show();
	}

	/**
	 * Maps a Win32 button id to its label; every id without its own case, IDCONTINUE (11)
	 * included, gets the Continue label.
	 */
	private static int popupButtonLabel(int button) {
		switch (button) {
			case 1: return android.R.string.ok;
			case 2: return android.R.string.cancel;
			case 3: return R.string.abort_button;
			case 4: return R.string.retry_button;
			case 5: return R.string.ignore_button;
			case 6: return R.string.yes_button;
			case 7: return R.string.no_button;
			case 10: return R.string.try_again_button;
			default: return R.string.continue_button;
		}
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	/**
	 * Andcomm request of command 53 (no answer expected): 0 = not ours, 2 = keep the request, 1 =
	 * done. The dictionary download dialog reports on its own with message 1040.
	 */
	public static int handleQueryCommand(int request) {
		// Returns 1 right after showing the dialog, so the engine considers the request finished
		// while the dialog is still open.
		if (request == 1040) {
			LanguageDownloadDialog.show();
			return 1;
		}
		return 0;
	}

	/**
	 * Andcomm request of command 57 (the engine waits for an answer): 0 = not ours, 2 = the answer
	 * comes later under the request's revision. The save-as type chooser answers request 1109 when
	 * a type is picked or Back is pressed.
	 */
	public static int handleSystemCommand(int request) {
		// Returns 2 so the engine keeps waiting for the dialog's later answer; every other request
		// returns 0.
		if (request == 1109) {
			TypeChooserDialog.show();
			return 2;
		}
		return 0;
	}

	/**
	 * Opens (true) or closes (false) the connection to the billing service; the bridge opens it when
	 * it is created and the activity closes it when it ends.
	 */
	public static void connectBilling(boolean connect) {
		// Repeated opens or closes do nothing, so the constructor and the activity need not track
		// whether the service is open.
		if (connect && billing == null) {
			billing = new BillingService(SystemHelper.getActivity());
		} else if (!connect && billing != null) {
			billing.close();
			billing = null;
		}
	}

	/**
	 * Licence request of command 67 (flag 1). The check runs now, or at the next resume when the app
	 * is suspended; a check already running is not started twice.
	 */
	public static void updateFromData(byte[] data) {
		// A request that arrives while a check runs is dropped, not remembered; only a suspended
		// app keeps one for later.
		if (busy)
			return;
		if (suspended) {
			reloadRequested = true;
			return;
		}
		// Set before the checker starts, so a second request arriving before the callback is
		// ignored.
		busy = true;
		if (licenseChecker == null)
			licenseChecker = new LicenseChecker(SystemHelper.getActivity());
		licenseChecker.checkAccess(new LicenseChecker.Callback() {
			public void onResult(int response) {
				sendLicenseResult(response);
			}
		});
	}

	/**
	 * Answers the licence request with INCOMMAND_DIRECT_LICENSE_RESULT: dword 0 the licence
	 * service's response code, dword 4 the purchased products as bits over the command 30 table
	 * (bit i for stringTable[i], the same form as command 63's purchasedAddOnsFlags).
	 */
	private static void sendLicenseResult(int response) {
		// Bit i is set when stringTable[i] is paid. With three products and only the third paid,
		// purchased is 0b100 = 4.
		int purchased = 0;
		if (billing != null && stringTable != null) {
			// Stops at 32 because an int has 32 bits; products past index 31 are never reported.
			for (int i = 0; i < stringTable.length && i < 32; i++) {
				if (billing.queryPurchase(stringTable[i]) == BillingService.PAID)
					purchased |= 1 << i;
			}
		}
		byte[] result = new byte[8];
		MainGarleRaClass.putDword(result, 0, response);
		MainGarleRaClass.putDword(result, 4, purchased);
		// Cleared before the answer goes out, so the next request is accepted as soon as the
		// result is on its way.
		busy = false;
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_LICENSE_RESULT, result.length, result);
	}

	public static void setReloadRequested(boolean requested) {
		reloadRequested = requested;
	}

	/**
	 * These setters change the flags directly, without the checks of updateFromData and
	 * setSuspended.
	 */
	public static void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	/**
	 * Resuming (false) runs a licence check the engine asked for in the meantime.
	 */
	public static void setSuspended(boolean isSuspended) {
		suspended = isSuspended;
		// The pending check runs only when none is running; while busy is true the request stays
		// flagged for a later resume.
		if (!suspended && reloadRequested && !busy) {
			reloadRequested = false;
			// updateFromData never reads its data, so null is enough.
			updateFromData(null);
		}
	}
}
