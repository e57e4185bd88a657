/*
 * Supplies app-specific UI hooks on top of MakerCounters: most methods are defaults that do
 * nothing or return false or 0, and the abstract ones must be implemented by each app.
 * updateSoftInput drives the soft keyboard through the InputMethodManager, deferring requests into
 * MainGarleRaClass.delayedSip while the frame view lacks focus. The bar checks and toggleActionBar
 * read views by ViewIds from the activity that SystemHelper returns. handleOptionsItem routes menu
 * ids to that activity's file manager fragment.
 */
package app.ui;

import app.filemanager.FileBrowserFragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import garlera.applications.allmakers.AndroidVersionClass;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.MakerCounters;
import garlera.applications.allmakers.NotificationAlarmClass;
import garlera.applications.allmakers.ViewIds;
import garlera.applications.allmakers.SystemHelper;

public abstract class AppSpecificsBase extends MakerCounters {
	/**
	 * Assigned only through setMain in this class.
	 */
	public MainGarleRaClass main;

	public AppSpecificsBase() {
	}

	public void onViewAttached(View view) {
	}

	/**
	 * flags picks the action: 1 hides the keyboard, 2 shows it, 3 toggles it, 4 opens the input
	 * method picker, and any other value resets IME state. A null InputMethodManager makes cases 1
	 * to 4 do nothing.
	 */
	public void updateSoftInput(int flags) {
		InputMethodManager imm = SystemHelper.getInputMethodManager();
		switch (flags) {
		case 1: {
			// Cases 1 to 3 need both the main focus flag and focus on frameView; otherwise the
			// request number is stored in delayedSip and no IME call is made.
			if (!MainGarleRaClass.bMainFocus || !MainGarleRaClass.frameView.hasFocus()) {
				MainGarleRaClass.delayedSip = 1;
				return;
			}
			if (imm != null) {
				imm.hideSoftInputFromWindow(MainGarleRaClass.frameView.getWindowToken(),
						0);
			}
			break;
		}
		case 2: {
			if (!MainGarleRaClass.bMainFocus || !MainGarleRaClass.frameView.hasFocus()) {
				MainGarleRaClass.delayedSip = 2;
				return;
			}
			if (imm != null) {
				imm.showSoftInput(MainGarleRaClass.frameView,
						0);
			}
			break;
		}
		case 3: {
			if (!MainGarleRaClass.bMainFocus || !MainGarleRaClass.frameView.hasFocus()) {
				MainGarleRaClass.delayedSip = 3;
				return;
			}
			if (imm!=null) {
				// The toggle shows with SHOW_FORCED and hides with no flags.
				imm.toggleSoftInputFromWindow(
						MainGarleRaClass.frameView.getWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
			}
			break;
		}
		case 4:
			if (imm != null) {
				imm.showInputMethodPicker();
			}
			break;
		// Reached for 0, negatives and anything above 4: no IME call, only
		// imeCommunicationDisabled is set to IMCDF_NONE and AndroidVersionClass.sharedState to 1.
		default:
			MainGarleRaClass.imeCommunicationDisabled = MainGarleRaClass.IMCDF_NONE;
			AndroidVersionClass.sharedState = 1;
		}
	}

	public void onResumeUi() {
	}
	/**
	 * A null activity or a missing firstBarId view both give false, as does any visibility other
	 * than VISIBLE.
	 */
	public boolean isFirstBarVisible() {
		Activity activity = SystemHelper.getActivity();
		if(activity!=null) {
			View no_actionbar_view = activity.findViewById(ViewIds.firstBarId);
			if(no_actionbar_view!=null) {
				if(no_actionbar_view.getVisibility()==View.VISIBLE) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * True while the activity's file manager container is VISIBLE, which is how showFragment leaves
	 * it while the file manager is shown.
	 */
	public boolean isManagerShown() {
		Activity activity = SystemHelper.getActivity();
		if (activity != null) {
			View fileManager = activity.findViewById(ViewIds.fileManagerContainer);
			return fileManager != null && fileManager.getVisibility() == View.VISIBLE;
		}
		return false;
	}
	public boolean isSecondBarVisible() {
		Activity activity = SystemHelper.getActivity();
		if(activity!=null) {
			View actionbar_view = activity.findViewById(ViewIds.secondBarId);
			if(actionbar_view!=null) {
				if(actionbar_view.getVisibility()==View.VISIBLE) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A visible first bar wins and shows the action bar; the action bar is hidden only when the
	 * first bar is not visible and the second is. With neither visible nothing changes.
	 */
	public void toggleActionBar() {
		Activity activity = SystemHelper.getActivity();				
		if (activity != null) {
			if (isFirstBarVisible()) {
				activity.getActionBar().show();
			} else {
				if (isSecondBarVisible()) {
					activity.getActionBar().hide();
				}
			}
		}				
	}	
	/**
	 * Ids are tested in a fixed order, and each match calls the file manager fragment and returns
	 * true. For example gridMiddleItem calls setViewMode with VIEW_MODE_GRID_MIDDLE and true. An
	 * unmatched id returns false and leaves the fragment untouched.
	 */
	public boolean handleOptionsItem(MenuItem item) {
		Log.d("AppSpecificsBase", "onOptionsItemSelected" + item);
		int itemId = item.getItemId();
		if (itemId == ViewIds.newFolderItem) {
			SystemHelper.getActivity().getFileManagerFragment().createNewFolder();
			return true;
		}
		if (itemId == ViewIds.rootItem) {
			SystemHelper.getActivity().getFileManagerFragment().navigateToRoot();
			return true;
		}
		if (itemId == ViewIds.reloadItem) {
			SystemHelper.getActivity().getFileManagerFragment().reloadCurrentPath();
			return true;
		}
		if (itemId == ViewIds.listModeItem) {
			SystemHelper.getActivity().getFileManagerFragment().setViewMode(FileBrowserFragment.ViewMode.VIEW_MODE_LIST,true);
			return true;
		}
		if (itemId == ViewIds.gridSmallItem) {
			SystemHelper.getActivity().getFileManagerFragment().setViewMode(FileBrowserFragment.ViewMode.VIEW_MODE_GRID_SMALL,true);
			return true;
		}
		if (itemId == ViewIds.gridMiddleItem) {
			SystemHelper.getActivity().getFileManagerFragment().setViewMode(FileBrowserFragment.ViewMode.VIEW_MODE_GRID_MIDDLE,true);
			return true;
		}
		if (itemId == ViewIds.gridBigItem) {
			SystemHelper.getActivity().getFileManagerFragment().setViewMode(FileBrowserFragment.ViewMode.VIEW_MODE_GRID_BIG,true);
			return true;
		}
		return false;
	}

	/**
	 * The default reports every key as not handled.
	 */
	public boolean onKeyPressed(int keyCode, final KeyEvent kevent) {
		return false;
	}

	/**
	 * The default reports every menu item as not handled.
	 */
	public boolean onMenuItemClicked(final MenuItem item) {
		return false;
	}

	public void setMain(final MainGarleRaClass main1) {
		main = main1;
	}

	
	public abstract int getInputMode(int sipMode);

	/**
	 * The default has no layout and returns 0 for any argument.
	 */
	public int getLayoutId(int p1) {
		return 0;
	}

	/**
	 * The default returns 0 for any argument.
	 */
	public int getSipState(int p1) {
		return 0;
	}

	public abstract boolean openFile(Context context,
			String path, String pathWithoutHome, String suffix,
			int mainProductCode, int type);

	public abstract void onDataReceived(int command, byte[] data);

	/**
	 * Runs a direct command from the native side. data holds the command at offset 0 and the value
	 * at offset 4; the answer is written over the value.
	 */
	public abstract void runDirectCommand(int command, byte[] data);

	/**
	 * Sets the run state that getRunState reports (ResumeKernel turns 3 back into 2).
	 */
	public abstract void setRunState(int state);

	/**
	 * The app's alarm receiver, the NotificationAlarmClass subclass declared in the manifest.
	 */
	public abstract NotificationAlarmClass getNotificationAlarm();

	/**
	 * Starts the notification alarm loop through the app's alarm receiver. True when the loop's
	 * intent was built.
	 */
	public boolean createNotificationsAlarm(Context context, String channelId, String ntInfoFolder,
			String ntServerUrl, int timeShiftInSeconds, int flags) {
		return getNotificationAlarm().beginAlarmLoop(context, channelId, ntInfoFolder, ntServerUrl,
				timeShiftInSeconds, flags) != null;
	}

	/**
	 * The default returns false.
	 */
	public boolean supportsFeature() {
		return false;
	}
}
