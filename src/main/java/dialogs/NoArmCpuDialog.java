/*
 * Warns that the device CPU is not ARM, in one of two modes chosen by show(fatal). In fatal mode
 * the warning text is the fatal one, the do-not-show checkbox is hidden, the activity's noArmCpu
 * flag is set, and pressing OK dismisses and then ends the app through MainGarleRaClass.endit. In
 * warning mode the checkbox writes the DO_NOT_SHOW_NO_ARM_CPU preference and OK only dismisses.
 * The fatal flag is kept in a field set between newInstance and showing, not in the arguments
 * Bundle.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import garlera.applications.allmakers.LayoutIds;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;

public class NoArmCpuDialog extends androidx.fragment.app.DialogFragment {

	public static NoArmCpuDialog newInstance() {
		NoArmCpuDialog f = new NoArmCpuDialog();

		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	private boolean fatal = false;

	public static void show(boolean fatal) {
		NoArmCpuDialog f = NoArmCpuDialog.newInstance();
		if (f != null) {
			f.fatal = fatal;
			f.show(SystemHelper.getActivity().getSupportFragmentManager(), "DialogNoneArmCpu");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * The system calls this when creating the dialog's view for the first time
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(StringIds.noArmCpuTitle);
		View v = inflater.inflate(LayoutIds.noArmCpuDialog,
				container, false);

		// A view is returned only if the warning text, the checkbox and the OK button are all
		// found; if any is missing this method returns null.
		if (v != null) {
			TextView txtWarning = (TextView) v.findViewById(ViewIds.noArmCpuText);
			if (txtWarning != null) {
				int noArmTxt = StringIds.noArmCpuFatal;
				if (!fatal) {
					noArmTxt = StringIds.noArmCpuWarning;
				}
				txtWarning.setText(noArmTxt);

				CheckBox chkWarning = (CheckBox) v.findViewById(ViewIds.noArmCpuDoNotShow);
				if(chkWarning != null){
					if (fatal) {
						chkWarning.setVisibility(View.GONE);
					} else {
						chkWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean checked) {
								if (checked) {
									SystemHelper.putBooleanPreference("DO_NOT_SHOW_NO_ARM_CPU",
											false);
								} else {
									SystemHelper.putBooleanPreference("DO_NOT_SHOW_NO_ARM_CPU",
											true);
								}
							}
						});
					}
				
					Button closeButton = (Button) v.findViewById(ViewIds.noArmCpuOkButton);
					if(closeButton != null){
						closeButton.setText(StringIds.noArmCpuOk);
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {

								NoArmCpuDialog.this.dismiss();

								if (fatal) {
									// When fatal, closing the dialog also ends the app, after
									// dismissing.
									MainGarleRaClass.endit(0, 75);
								}
							}
						});
					
						if (fatal) {
							// Set while the view is built, so the activity sees the flag before
							// the user presses OK.
							SystemHelper.getActivity().noArmCpu = true;
						}
					
						return v;
					}
					
				}
				
				
			}
		}
		return null;
	}
}
