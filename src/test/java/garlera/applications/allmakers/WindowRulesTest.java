/*
 * Tests three rules by calling the static code directly, with no script: how
 * checkStoragePermissions turns the device's grants into storageMode, missingPermissionMask and
 * permissionsToRequest, how the last argument of RespondFromPopupDlg chooses between a plain
 * answer, a settings screen and finishing, and how long a second Back press still closes. setUp
 * gives each test a prepared device and a fresh activity as GarleRaActivity.current, which the
 * static code reads. The shadowed libIO keeps only the last command and record sent, so each
 * assertion checks the most recent call.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;
import garlera.applications.presentations.Presentations;
import java.io.File;
import launch.AppLauncher;
import main.PresentationsMainClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules under A3/A4/A5 (API 35): permission bit masks and storageMode, the popup response
 * types of RespondFromPopupDlg, and the Back key's "press again" timing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResponseBuilderTest.ShadowLibIO.class, instrumentedPackages = "garlera.applications.allmakers")
public class WindowRulesTest {
	/**
	 * MANAGE goes through grant's app-op branch, while NET is an ordinary runtime permission that
	 * the shadow application grants or denies.
	 */
	private static final String MANAGE = "android.permission.MANAGE_EXTERNAL_STORAGE", NET = "android.permission.INTERNET";

	private Activity activity;

	@Before
	public void setUp() {
		// prepareDevice grants INTERNET with the other normal permissions, so a test that needs it
		// missing has to deny it again.
		AppLauncher.prepareDevice(); // shared storage, as on the device
		// The activity is only built with get(), not set up, so none of its lifecycle methods run
		// before the statics are checked.
		GarleRaActivity.current = Robolectric.buildActivity(Presentations.class).get();
		activity = GarleRaActivity.current;
	}

	@Test
	public void storageModeAndPermissionMasks() throws Exception {
		// Worked mask: with both permissions refused the mask is 7, and with all-files access
		// granted it drops to 4, so the storage bits account for 3 and INTERNET for 4.
		AppLauncher.grant(false, MANAGE, NET);
		GarleRaActivity.checkStoragePermissions();
		assertEquals(2, GarleRaActivity.storageMode); // no all-files access: both storage bits missing
		assertEquals(7, GarleRaActivity.missingPermissionMask);
		assertArrayEquals(GarleRaActivity.requiredPermissions, GarleRaActivity.permissionsToRequest);
		// The refusal also opens an alert, and its message must be the all-files-access string.
		assertEquals(activity.getString(StringIds.allFilesAccessMessage),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		AppLauncher.grant(true, MANAGE);
		GarleRaActivity.checkStoragePermissions();
		assertEquals(3, GarleRaActivity.storageMode);
		assertEquals(4, GarleRaActivity.missingPermissionMask); // only INTERNET
		AppLauncher.grant(true, NET);
		GarleRaActivity.checkStoragePermissions();
		assertEquals(0, GarleRaActivity.missingPermissionMask);

		// once the marker file is there, only the storage bits count
		AppLauncher.grant(false, MANAGE, NET);
		// createNewFile returns false when the file already exists, so this assertion needs the
		// marker to be new in the program path.
		assertTrue(new File(MainGarleRaClass.getProgPath(), "smif_nepam.dat").createNewFile());
		GarleRaActivity.checkStoragePermissions();
		// With the marker present INTERNET no longer counts: the mask is 3 against 7 before, and
		// only the two storage permissions are requested.
		assertEquals(3, GarleRaActivity.missingPermissionMask);
		assertEquals(2, GarleRaActivity.permissionsToRequest.length);
	}

	@Test
	public void popupResponseTypes() {
		// The three ints go out as a 12-byte little-endian record under command 33, and the last
		// argument 0 selects this kind of answer.
		MainGarleRaClass.RespondFromPopupDlg(7, 3, 6, 0); // plain answer to the engine
		assertEquals(33, ResponseBuilderTest.ShadowLibIO.command);
		assertArrayEquals(new byte[] {7, 0, 0, 0, 3, 0, 0, 0, 6, 0, 0, 0}, ResponseBuilderTest.ShadowLibIO.record);

		GarleRaActivity.storageMode = 2; // 0x20000: the permission popup's OK opens the all-files screen
		MainGarleRaClass.RespondFromPopupDlg(0, 0, 1, 0x20000);
		// The next activity the shadow saw started for result must be the all-files settings
		// screen, with request code 99.
		ShadowActivity.IntentForResult screen = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(99, screen.requestCode);
		assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", screen.intent.getAction());

		MainGarleRaClass.RespondFromPopupDlg(0, 0, 1, 0x50000); // refusal popup: endit
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTwiceWithinTheToastTimeClosesLaterShowsTheToastAgain() {
		// The toast has to be in place before the first press, because the first Back shows it.
		BillingBridge.toast = Toast.makeText(activity, "Press Back again", Toast.LENGTH_LONG);
		MainGarleRaClass main = new PresentationsMainClass();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first press only sends command 75 and shows the toast, and nothing is closed yet.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(75, ResponseBuilderTest.ShadowLibIO.command);
		assertEquals("Press Back again", ShadowToast.getTextOfLatestToast());
		// The looper's clock moves on 3000 ms, so the second press still falls inside the window
		// and sends command 6 with the close record.
		ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(6, ResponseBuilderTest.ShadowLibIO.command); // close request (11)
		assertArrayEquals(new byte[] {11, 0, 0, 0}, ResponseBuilderTest.ShadowLibIO.record);

		// This press starts a new round. 3600 ms later the window has passed, so the next press
		// sends 75 and shows the toast instead of closing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowLooper.idleMainLooper(3600, java.util.concurrent.TimeUnit.MILLISECONDS);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back); // too late: the toast again, no close
		assertEquals(75, ResponseBuilderTest.ShadowLibIO.command);
	}
}
