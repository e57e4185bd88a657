/*
 * Lists the menu labels as "label (second entry)" choices and reports the picked index through
 * BillingBridge's response builder. Choosing an item sets GarleRaActivity.activeFragmentId, then
 * either creates a temp file and sends its path with command 1109 when a pending intent is set, or
 * sends a plain answer. Back or escape with no pending intent sends a cancel answer. The
 * pendingIntent is static, so every instance shares it, and show() clears it before the dialog
 * appears; it also picks the dialog title.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

public class TypeChooserDialog extends androidx.fragment.app.DialogFragment {

	public static TypeChooserDialog newInstance() {
		TypeChooserDialog f = new TypeChooserDialog();

		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	private static Intent pendingIntent = null;
	static Intent getPendingIntent(){
		return pendingIntent;
	}
	public static void show() {
		TypeChooserDialog f = TypeChooserDialog.newInstance();
		pendingIntent = null;
		f.show(SystemHelper.getActivity().getSupportFragmentManager(), "DialogTypeChooser");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String[][] menus = SystemHelper.getActivity().getMenuLabels();
		Vector<String> vec = new Vector<String>();
		for (String[] menu : menus) {
			// Each menu row needs at least two entries: {"Text", "txt"} becomes "Text (txt)".
			vec.add(String.format("%s (%s)", menu[0], menu[1]));
		}

		String[] items = vec.toArray(new String[vec.size()]);

		Dialog dialog = SystemHelper.createDialogBuilder(false)
				.setIcon(AppConstants.typeChooserIcon)
				.setTitle(pendingIntent == null ? StringIds.typeChooserTitle : StringIds.typeChooserSafTitle)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {

						// Set before either branch runs, so it is updated even if temp file
						// creation fails.
						GarleRaActivity.activeFragmentId = which;

						if (getPendingIntent() != null) {
							Log.d("SAF",
									"ask c part to save file. type="
											+ which);
							try {
								BillingBridge.responseBuilder
										.clearPrimary();

								// Creates the temp file first. Its path is passed as "SAFFilename"
								// before "typeindex" and command 1109. If creation fails, none of
								// these calls are made after clearPrimary.
								File f = SystemHelper.createTempFile(null,
										"tempfilename");
								BillingBridge.responseBuilder.setString(
										"SAFFilename", f.getAbsolutePath());
								BillingBridge.responseBuilder.setInt("typeindex",
										which);
								BillingBridge.responseBuilder
										.sendWithRevision(1109);
								// Cleared again after sending, so these fields do not carry over
								// into the next message.
								BillingBridge.responseBuilder.clearPrimary();
							} catch (IOException e) {
								SystemHelper.showMessageDialog("failed to create tempfile.");
							}

						} else {
							BillingBridge.responseBuilder.clearPrimary();
							BillingBridge.responseBuilder.setInt("typeindex",
									which);
							BillingBridge.responseBuilder.sendAnswer(
									null, false);
							BillingBridge.responseBuilder.clearPrimary();
						}
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								|| keyCode == KeyEvent.KEYCODE_ESCAPE) {

							// With a pending intent, back sends nothing and falls through to the
							// default key handling.
							if (getPendingIntent() != null) {
								return false;
							}

							BillingBridge.responseBuilder
									.clearPrimary();

							BillingBridge.responseBuilder.sendAnswer(
									dialogInterface, true);

							BillingBridge.responseBuilder.clearPrimary();

						}

						// The key is never consumed, so the dialog's own back handling still runs
						// after the cancel answer is sent.
						return false;
					}
				}).create();

		// Taps outside do not close it, so it closes only through an item choice or a key.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

}
