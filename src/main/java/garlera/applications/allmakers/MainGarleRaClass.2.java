package garlera.applications.allmakers;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;
import androidx.fragment.app.Fragment;
import app.ui.AppSpecificsBase;
import app.filemanager.FileBrowserFragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import java.io.UnsupportedEncodingException;

public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener {

	public static final int OUTCOMMAND_QUEUE_SMCLIPBOARDCLEAR=0x12;
	public static final int OUTCOMMAND_QUEUE_SMCLIPBOARDSETDATA=0x13;
	public static final int OUTCOMMAND_QUEUE_SMCLIPBOARDACTIVATE=0x14;
	public static final int OUTCOMMAND_QUEUE_TERMINATE=0x16;
	public static final int OUTCOMMAND_QUEUE_SETSIPMODE=0x17;
	public static final int OUTCOMMAND_QUEUE_RENDELSDCARDFILE=0x1d;
	public static final int OUTCOMMAND_QUEUE_PASSSKUIDS=0x1e;
	public static final int OUTCOMMAND_QUEUE_QUERYSIPOPEN=0x22;
	public static final int OUTCOMMAND_QUEUE_SETSYSTEMCURSOR=0x25;
	public static final int OUTCOMMAND_QUEUE_SETCUSTOMCURSOR=0x26;
	public static final int OUTCOMMAND_QUEUE_SETMAINTITLE=0x27;
	public static final int OUTCOMMAND_QUEUE_SHOWMESSAGEBOX=0x32;
	public static final int OUTCOMMAND_QUEUE_SETWAIT=0x36;
	public static final int OUTCOMMAND_QUEUE_SETSIPKEYBOARD=0x3c;
	public static final int OUTCOMMAND_QUEUE_REGISTERNOTIFICATION=0x3d;
	public static final int OUTCOMMAND_QUEUE_SETNOTIFICATIONSADDONSINFO=0x3f;
	public static final int OUTCOMMAND_QUEUE_SENDEXTERNALDIR=0x4e;
	public static final int OUTCOMMAND_QUEUE_UPDATEWINDOWCAPCOLOR=0x57;

	public static final int PAINTWAITTIMEOUT=500;

	public static ClipboardManager clipBoard;

	public interface IntCallback {
		void onValue(int value);
	}

	public IntCallback mCallback;

	public static MainGarleRaClass thisClass;
	public static ProgressDialog waitDlg;
	public static Uri szTrialPlayStoreUrl;
	public static AppSpecificsBase apc;
	public static BillingBridge guiClass;
	public static Handler mainLoopHandler;

	public MainGarleRaClass() {
		super();

		Log.d("MainGarleRaClass", "MainGarleRaClass()");
	}

	public static final int WAITDLG_SHOW=0;
	public static final int WAITDLG_HIDE=1;
	public static final int WAITDLG_DISMISS=2;
	public static int wDlgHidden=0;

	public static final int UPLOAD_SUCCESS=1;

	public final String SHAREDPREFS_FILE="smshare";
	private String mResponsePath=null;
	private FileBrowserFragment mFileManager=null;

	public static final String SKYDRIVETOKEN="skyDrive";

	public static String mGoogleAccessToken="";
	public static String mGoogleRefreshToken="";
	
	public static String mDropboxToken="";
	public static String mDropboxUId="";
	
	public static String mEvernoteAuthToken="";
	public static String mEvernoteNoteStoreUrl="";
	public static String mEvernoteWebApiUrlPrefix="";
	public static int mEvernoteUserId=0;

	private static int sdcAccessMode;
	private static int sdcClientDataBlockLo;
	private static int sdcClientDataBlockHi;
	private static String sdcFilePath;
	private static String sdcExtRenDelName;

	protected static byte[] smDataGlobal;

	public static String extPaths[];
	public static int nExtPaths;
	public static boolean crashed=false;

	public static boolean allowSleep = true;
	private static int lastMouseMoveX=-1;
	private static int lastMouseMoveY=-1;

	static void DiskCleanUp() {
		Context smActivity = SystemHelper.getActivity();

		// Without an activity nothing is deleted.
		if (smActivity != null) {
			SystemHelper.deleteRecursively(smActivity.getCacheDir());
		}
	}

	// meta key handling
	public static int metaKeyState=0;

	public static int androidOsVersion;
	public static int buildType;
	public static int appRunStatus;
	public static long appStartTime;
	public static String cachedBasePathReal;
	public static String cachedBasePathUsed;

	public static boolean bLateResume=false;
	static int esStatus=0;

	public static boolean bUpdateHwConfig=false;
	public static boolean bNotificationsAlarmCreated;
    
    /**
     * Values for sdcJavaAction.
     */
    public static final int SDCJA_NONE=0;
	public static final int SDCJA_DELETE=1;
	public static final int SDCJA_RENAME=2;
	public static final int SDCJA_MKDIR=3;
	
	public static FileBrowserFragment sdcJavaManager;
	public static View sdcJavaView;
	public static String sdcJavaString;
	public static int sdcJavaAction; // 0, 1 = delete, 2=rename, 3 = mkdir

	/**
	 * Applies the user's answer to the pending file-browser request held in the sdcJava fields.
	 * Delete forwards both answers. Rename and mkdir act only on a yes, and a declined mkdir shows
	 * a message instead.
	 */
	public static void DelayedJavaRequestMessageBox(boolean bChoice) {
		if (sdcJavaManager!=null)
			if (sdcJavaAction==SDCJA_DELETE)
				sdcJavaManager.onFolderActionResult(bChoice,sdcJavaView); // Delete
			else if (sdcJavaAction==SDCJA_RENAME) {
				if (bChoice)      // Rename
					sdcJavaManager.onFolderActionResult(bChoice,sdcJavaView);
			}
			else if (sdcJavaAction==SDCJA_MKDIR) {
				if (bChoice)
					sdcJavaManager.createFolder(sdcJavaString);
				else SystemHelper.showMessageDialog(FileBrowserFragment.getString2(StringIds2.mkdirDeclinedMessage));
			}
		// Runs whether or not a request was pending, so a recorded request is handled at most once
		// and a repeated call does nothing.
		DelayedJavaRequestMessageBoxClearGlobals();
	}

	public static int wasKeyDownFixes=0;

	/**
	 * Each is a distinct single bit, so they can be OR-ed together. UP (256) lies below DOWN (512)
	 * despite the listing order.
	 */
	public static final int WASKEYDOWNDFIXES_ENTERFLAG=1;
	public static final int WASKEYDOWNDFIXES_LEFTFLAG=2;
	public static final int WASKEYDOWNDFIXES_RIGHTFLAG=4;
	public static final int WASKEYDOWNDFIXES_BKSPFLAG=8;
	public static final int WASKEYDOWNDFIXES_LEFTFLAG_EMULATED=16;
	public static final int WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED=32;
	public static final int WASKEYDOWNDFIXES_BKSPFLAG_EMULATED=64;
	public static final int WASKEYDOWNDFIXES_DOWNFLAG=512;
	public static final int WASKEYDOWNDFIXES_UPFLAG=256;
	public static final int WASKEYDOWNDFIXES_SHIFTSELECTION=128;
	public static final int WASKEYDOWNDFIXES_IMEBACKFLAG=1024;
	public static final int WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED=2048;
	public static final int WASKEYDOWNDFIXES_SONYKEYUPENTERPENDING=4096;
	public static final int WASKEYDOWNDFIXES_KEYUPWASHANDLED=8192;
	
	static Scroller aScroller;
	
	public static boolean nonHackedPausingFlag;

	public static int debugFlags = 0;	// various debug flags

	private int menuEntries;
	private int[] menuCmd;
	private int[] menuSub;
	
	
	public static boolean bMainFocus=false;

	private static String startUpFile=null;


	public static boolean paused;

	public static int openGlInitialized;
	public static OpenGlLayerClass openGlLayer;

	public static int fullScreenFlags=0;
	
	private static final int VK_BACK_PLACEHOLDER_UNUSED = 0;

	private static final int VK_TAB = 0x09;
	public static final int VK_RETURN = 0x0d;
	private static final int VK_SHIFT = 0x10;
	private static final int VK_CONTROL = 0x11;
	private static final int VK_MENU = 0x12;
	private static final int VK_ESCAPE = 0x1b;

	private static final int VK_PRIOR = 0x21;
	private static final int VK_NEXT = 0x22;
	private static final int VK_END = 0x23;
	private static final int VK_HOME = 0x24;
	
	public static final int VK_LEFT = 0x25;
	public static final int VK_UP = 0x26;
	public static final int VK_RIGHT = 0x27;
	public static final int VK_DOWN = 0x28;
	private static final int VK_DELETE = 0x2e;
	
	private static final int VK_MULTIPLY = 0x6a;
	private static final int VK_SUBSTRACT = 0x6d;
	private static final int VK_ADD = 0x6b;
	private static final int VK_DECIMAL = 0x6e;
	private static final int VK_DIVIDE = 0x6f;
	
	private static final int VK_F1 = 0x70;
	private static final int VK_F2 = 0x71;
	private static final int VK_F3 = 0x72;
	private static final int VK_F4 = 0x73;
	private static final int VK_F5 = 0x74;
	private static final int VK_F6 = 0x75;
	private static final int VK_F7 = 0x76;
	private static final int VK_F8 = 0x77;
	private static final int VK_F9 = 0x78;
	private static final int VK_F10 = 0x79;
	private static final int VK_F11 = 0x7a;
	private static final int VK_F12 = 0x7b;
	
	private static final int VK_COLON = 0x58;
	private static final int VK_SEMICOLON = 0x59;
	public static final int VK_BACK = 0x08;

	private static int mmDpTol;

	public static final int SIPMODE_DISABLED=0;
	public static final int SIPMODE_TEXT=1;
	public static final int SIPMODE_NUMPOSITIVE=2;
	public static final int SIPMODE_NUMINTEGER=3;
	public static final int SIPMODE_NUMFLOAT=4;
	public static final int SIPMODE_NUMALPHA=5;
	/**
	 * The low three bits hold the mode and the flags sit above them. For example, SIPMODE_NUMFLOAT
	 * | SIPMODE_FLAG_PASSWORD is 0x14, and masking with SIPMODE_TYPEMASK gives 4.
	 */
	public static final int SIPMODE_TYPEMASK=0x07;
	public static final int SIPMODE_FLAG_CAPSENTENCES=0x08;
	public static final int SIPMODE_FLAG_PASSWORD=0x10;
	


	// basic clipboard interchange
	public static final int VKC=0x0200;
	public static final int VKA=0x0400;
	public static final int VKS=0x0100;
	public static int availableClipBoardFormats=0;
	
	static boolean bCloseOnPause;
	public static int consumeBackKeyFlag=0;


	// pause related

	public static boolean pausingFlag = false;

	public static final int SDCARDWRITE_SUCCESSLEVEL_NONE=0;
	public static final int SDCARDWRITE_SUCCESSLEVEL_PARSER=1;
	public static final int SDCARDWRITE_SUCCESSLEVEL_ACCESS=2;
	public static final int SDCARDWRITE_SUCCESSLEVEL_FULL=3;
	public static final int SDCARDWRITE_SUCCESSLEVEL_DELAYED=4;

	private static String mCurrentCameraImage;
	private static String CAPTURED_IMAGE_NAME="GarleRaCapturedImage";
	private static int mImageCount;

	@SuppressWarnings("deprecation")
	private static void GetExtPathsFromData(byte[] smData) {
		// The entry count sits at offset 4. A count of zero or less leaves extPaths null.
		nExtPaths=MainGarleRaClass.getDword(smData,4);
		if (nExtPaths>0) {
			extPaths=new String[nExtPaths];
			// Entries start after the 8-byte header. An entry whose text cannot be decoded is
			// dropped and later entries move up, so decoded paths fill the front of the array and
			// any trailing slots stay null.
			int i,ofs=8,skippedEntries=0;
			for (i = 0; i < nExtPaths; i++) {
				// each entry: 4-byte length followed by UTF-16LE text
				int iLen=MainGarleRaClass.getDword(smData,ofs);
				byte piece[]=new byte[iLen];
				System.arraycopy(smData,ofs+4,piece,0,iLen);
				try {
					extPaths[i-skippedEntries]=new String(piece,"UTF-16LE");
				}
				catch (UnsupportedEncodingException e) {
					skippedEntries++;
				}
				// The offset also moves past a skipped entry. For example, an entry at offset 8
				// with length 10 puts the next one at 22.
				ofs+=iLen+4;
			}
			// From here on nExtPaths counts only the filled slots, which may be fewer than
			// extPaths.length.
			nExtPaths-=skippedEntries;
		}
		else
			extPaths=null;
	}
	
	public static final String RESEXT=".mp3";
	

	public static final String A_TMP_CNT_FILE="aTmpCntFile_";

	private static Intent sdcIntent;
	

	public static ClipboardStore smIdle=null;
	public static IdleQueueHandler realIdle;
	public static CLoopThread smLt;
	public static boolean smLtStartPending;
	public static JavaRefreshRunnable javaRefreshRun;

	// quit request
	public static boolean javaQuitRequest=false;



	public static String mMainTitle;

	public static FrameGarleRaClass frameView;
	public static byte[] fslSmd;

	public static boolean fsv0=false;
	public static boolean fsv1=false;
	public static boolean fsv2=false;
	public static boolean fsv3=false;
	public static String sLaterOpenIFilenameDownloading=null;

	public static boolean bTrialOpenPlayStore=false;

	public static int imeCommunicationDisabled=0;
	public static long setFocusDelayed;

	public static long lastBusyJavaTime;

	public static long lastPreImeKeyTime=0;

	protected static class CLoopThread extends java.lang.Thread {
		public boolean started=false;

		@Override
		public void run() {
			libCritInit(0);

			// Busy-waits, calling SleepIfNeeded each round, until the activity clears
			// overflowEnabled. The EGL context is created only after that.
			while (SystemHelper.getActivity().overflowEnabled) {
				SleepIfNeeded();
			}

			if (openGlLayer.initEgl(0)==false) {
				endit(0,67);
			}

			// Set only after EGL initialisation has been attempted, so code polling it cannot see
			// the thread as started earlier.
			started=true;

			// Density is scaled by 1000 and rounded, e.g. a density of 2.625 passes 2625.
			int dpi = (int)(SystemHelper.getActivity().getResources().getDisplayMetrics().density*1000.0+0.5);
			boolean largeScreen = SystemHelper.isLargeScreen();
			Point dimensions = SystemHelper.getScreenSize();
			libLoop(androidOsVersion, largeScreen?1:0, dimensions.x, dimensions.y, dpi);
		}
	}

	public static int delayedSip=0;

	class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
		
		public boolean checkClipContent=false;
		
		@Override
		public void onPrimaryClipChanged() {
			// GetSmClipBoardData hands its text back through this one-element array.
			String szClip[]=new String[1];
			szClip[0]="";
			
			availableClipBoardFormats=GetSmClipBoardData(0,0,0,szClip);
			if (checkClipContent) {
				String actualClip = szClip[0];
				// ignore clipboard content placed there by the application itself
				if (actualClip!=null)
					if (actualClip.compareTo(BillingBridge.getAppTitle())==0)
						return;
			}
			szClip[0]=null;
			// Plain or HTML text on the system clipboard adds the low two format bits, even when
			// GetSmClipBoardData reported none.
			if (GetClipBoardStringIfAny()!=null) availableClipBoardFormats|=0x3;
			// libIO is called only when at least one format is available, so an empty clipboard
			// sends nothing.
			if (availableClipBoardFormats!=0)
				libIO(9,0,null);
		}
	}

	@SuppressWarnings("deprecation")
	public static String GetClipBoardStringIfAny() {
		// clipBoard must be assigned before this is called. Only the first item is read, and
		// coerceToText covers items that carry no direct text. Returns null when there is no clip
		// or it is neither plain text nor HTML.
		ClipData clipData = clipBoard.getPrimaryClip();
		if (clipData != null && (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
				clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
			ClipData.Item item = clipData.getItemAt(0);
			if (item != null) {
				CharSequence text = item.getText();
				if (text != null)
					return text.toString();
				text = item.coerceToText(SystemHelper.getActivity());
				if (text != null)
					return text.toString();
			}
		}
		return null;
	}

	public static final int OUTCOMMAND_QUEUE_SETCLIPBOARDDATA=0x2e;
	public static final int OUTCOMMAND_QUEUE_SETCLOSEONPAUSE=0x45;
	public static final int OUTCOMMAND_QUEUE_RENEWIMMERSIVE=0x3a;
	public static final int OUTCOMMAND_QUEUE_SETFULLSCREEN=0x37;

	public static int clientControlFlags = 0;
	
	public static int howToOpenGarleRa;

	public static ClipboardListener cbListener;

	public static final int SENDFLAGS_NONE = 0x0;
	public static final int SENDFLAGS_PDF = 0x1;

	private static int totalDeviceMemory=-1;

	// Acquire a new Egl context and 'assign' it to this object
	public static boolean AllocateOpenGlContext() {
		return openGlLayer.initEgl(0);
	}

	public static void AskForReview() {
		final ReviewManager reviewManager = ReviewManagerFactory.create(SystemHelper.getActivity());
		if (reviewManager != null) {
			// Failures of the request or the launch are ignored, and the flow reports nothing
			// about whether a review was left.
			Task<ReviewInfo> requestTask = reviewManager.requestReviewFlow();
			if (requestTask != null) {
				requestTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(Task<ReviewInfo> completedTask) {
						if (completedTask.isSuccessful()) {
							ReviewInfo reviewInfo = completedTask.getResult();
							Task<Void> launchTask = reviewManager.launchReviewFlow(SystemHelper.getActivity(), reviewInfo);
							if (launchTask != null) {
								launchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
									@Override
									public void onComplete(Task<Void> finishedTask) {
									}
								});
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns false and records nothing when there is no activity or no instance yet. The request
	 * is kept in static fields, so only one can be pending and a second call overwrites the first.
	 */
	public static boolean AskForSdCardAccess(int sdcClientDataBlockLo, int sdcClientDataBlockHi, String sdcFilePath,
			int sdcAccessMode, String sdcExtRenDelName) {
		if (SystemHelper.getActivity() != null) {
			Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
			if (thisClass != null) {
				// remember the request until the document tree has been picked
				sdcIntent = intent;
				MainGarleRaClass.sdcClientDataBlockLo = sdcClientDataBlockLo;
				MainGarleRaClass.sdcClientDataBlockHi = sdcClientDataBlockHi;
				MainGarleRaClass.sdcFilePath = sdcFilePath;
				MainGarleRaClass.sdcAccessMode = sdcAccessMode;
				MainGarleRaClass.sdcExtRenDelName = sdcExtRenDelName;
				BillingBridge.sendRequest(0, 0, 196672, BillingBridge.requestOwner, BillingBridge.requestHandler);
				return true;
			}
		}
		return false;
	}

	public static int ComplexDirectCommand(int command, int value) {
		// Layout is the command at offset 0 and the value at offset 4, 8 bytes in all.
		byte[] data = new byte[8];
		putDword(data, 0, command);
		putDword(data, 4, value);
		apc.runDirectCommand(command, data);
		// The reply is read back from offset 4, so runDirectCommand has to write its answer over
		// the value it received. If it leaves the buffer alone, the caller gets value back
		// unchanged.
		return getDword(data, 4);
	}

	static void DelayedJavaRequestMessageBoxClearGlobals() {
		sdcJavaManager=null;
		sdcJavaView=null;
		sdcJavaString=null;
		sdcJavaAction=0;
	}

	/**
	 * Returned levels: 0 no activity, 1 no availability object, 2 or 3 Play services unavailable,
	 * 15 no package manager, 31 Play Store package absent, 47 Play Store present but its enabled
	 * setting unreadable, 63 present but disabled, 255 present and default or enabled. A null
	 * argument falls back to the current activity.
	 */
	public static int GetGooglePlayAvailabilityLevel(GarleRaActivity activity) {
		if (activity == null) {
			activity = SystemHelper.getActivity();
		}
		if (activity == null)
			return 0;
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		if (availability == null)
			return 1;
		int playServicesStatus = availability.isGooglePlayServicesAvailable(activity);
		// Any status other than ConnectionResult.SUCCESS (0) ends here: 3 if the user can resolve
		// it, 2 otherwise.
		if (playServicesStatus != 0) {
			if (availability.isUserResolvableError(playServicesStatus))
				return 3;
			return 2;
		}
		PackageManager packageManager = activity.getPackageManager();
		int level;
		if (packageManager != null) {
			// Stays 31 when the Play Store package is not installed, because the exception returns
			// at once.
			level = 31;
			try {
				packageManager.getPackageInfo("com.android.vending", 0);
				level = 47;
			} catch (PackageManager.NameNotFoundException e) {
				return level;
			}
			try {
				int enabledSetting = packageManager.getApplicationEnabledSetting("com.android.vending");
				// default or explicitly enabled Play Store gives the full level
				level = enabledSetting != 0 && enabledSetting != 1 ? 63 : 255;
			} catch (IllegalArgumentException e) {
			}
		} else {
			level = 15;
		}
		return level;
	}

	/**
	 * Lowercase letters become their uppercase codes, e.g. 'a' (97) becomes 65. Anything from '0'
	 * to 'Z', including ':' and '@', passes through unchanged, as do space, backspace, tab and
	 * return. '.', '+', '-', '*' and '/' map to VK_DECIMAL, VK_ADD, VK_SUBSTRACT, VK_MULTIPLY and
	 * VK_DIVIDE, and every other character yields 0.
	 */
	static int GetKeyCodeFromUniCode(int uniCode) {
		if (uniCode >= 'a' && uniCode <= 'z') {
			return uniCode - 32;
		}
		if ((uniCode < '0' || uniCode > 'Z') && uniCode != ' ' && uniCode != VK_BACK && uniCode != VK_TAB
				&& uniCode != VK_RETURN && uniCode != VK_COLON && uniCode != VK_SEMICOLON) {
			if (uniCode == '.')
				return VK_DECIMAL;
			if (uniCode == '+')
				return VK_ADD;
			if (uniCode == '-')
				return VK_SUBSTRACT;
			if (uniCode == '*')
				return VK_MULTIPLY;
			if (uniCode == '/')
				return VK_DIVIDE;
			uniCode = 0;
		}
		return uniCode;
	}

	/**
	 * Returns null for a missing intent, scheme or data URI, and for schemes other than file and
	 * content.
	 */
	public static String GetOrPrepareStartUp(Intent intent, boolean bPrepare) {
		AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp called [log version 21-02-12].");
		String result = null;
		if (intent != null) {
			String scheme = intent.getScheme();
			if (scheme != null) {
				AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp scheme string detected: " + scheme);
				Uri iUri = intent.getData();
				if (iUri != null) {
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp iUri successfuly retrieved.");
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp intent handling entered.");
					if (scheme.equals("file")) {
						Log.d("SAF_OPEN", "scheme file");
						AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp file handling entered.");
						String iUriPath = iUri.getPath();
						Log.d("SAF_OPEN iUriPath=", iUriPath);
						if (iUriPath != null) {
							AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp file handling succesful.");
							// "0" prefix, path, then '*' and the display name
							String prefixed = "0" + iUriPath;
							if (intent.hasExtra("iFileName"))
								result = prefixed + "*" + intent.getExtras().getString("iFileName");
							else
								result = prefixed + "*" + iUriPath;
						}
					} else if (scheme.equals("content")) {
						Log.d("SAF_OPEN", "scheme content");
						result = prepareContentStartUp(iUri,
								intent.hasExtra("iFileName") ? intent.getExtras().getString("iFileName") : null,
								getFilenameInIntent(intent), bPrepare);
					}
				}
			}
		}
		if (result != null) {
			AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp file final response: " + result);
			return result;
		}
		AndroidVersionClass.writeDebugLog(null, false, 32,
				"GetOrPrepareStartUp fails to retrieve a valid information (finalReturnString is null).");
		return result;
	}

}
