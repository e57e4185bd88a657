package garlera.applications.allmakers;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;
import app.cloud.drive.GoogleDriveFileSystem;
import app.filemanager.FileBrowserFragment;
import app.filemanager.PackedStringList;
import app.ui.AppSpecificsBase;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * This fragment keeps its state in statics shared with the native side, so only the first instance
 * initializes it (see onCreate).
 */
public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener {

    //--------------------------------------------

    public static boolean crashed, javaQuitRequest, paused;

    /**
     * Only the value 0 makes onCreateView take startUpFile from the launching intent.
     */
    public static int howToOpenGarleRa;

    public static BillingBridge guiClass;

    public static AppSpecificsBase apc;

    public static ClipboardManager clipBoard;
    public static ClipboardListener cbListener; //for Clipboard synchronization with the Android OS
    public static int wasKeyDownFixes;

    public static MainGarleRaClass.MainLoopRunnable javaRefreshRun;

    /**
     * Set by the first onCreate only; a later instance that finds it non-null skips all
     * initialization.
     */
    public static MainGarleRaClass thisClass;

    public static ClipboardStore smIdle;
    public static Handler mainLoopHandler;
    public static MainGarleRaClass.IdleQueueHandler realIdle;

    public static OpenGlLayerClass openGlLayer;
    public static FrameGarleRaClass frameView;

    public static int androidOsVersion;

    /**
     * A 5 dp distance in pixels, truncated; for example density 2.625 gives 13.125, stored as 13.
     */
    private static int mmDpTol;

    /**
     * Holds 2, 1 or 0 as set by updateExternalStorageState.
     */
    static int esStatus;

    public MainGarleRaClass.IntCallback mCallback;
    private String mResponsePath;
    private FileBrowserFragment mFileManager;

    /**
     * The camera result (request 16) is read back from this path, not from the returned intent.
     */
    private static String mCurrentCameraImage;

    //variables to remember the pending SD card access request
    private static int sdcClientDataBlockLo, sdcClientDataBlockHi;
    /**
     * The pending SD card request stays here until HandleSdCardAccess consumes it when the access
     * dialog returns.
     */
    private static int sdcAccessMode;
    private static String sdcFilePath;
    private static String sdcExtRenDelName;

    //---------------------------

    private static String startUpFile;

    public static String mDropboxToken;
    public static String mDropboxUId;

    public static String mEvernoteAuthToken;
    public static String mEvernoteWebApiUrlPrefix;
    public static String mEvernoteNoteStoreUrl;
    /**
     * Parsed as a long and then narrowed to int in writeLoginInfo.
     */
    public static int mEvernoteUserId;

    public static String mMainTitle;

    //----------------------------------------

    private void startWatchingExternalStorage() {
        AndroidVersionClass.writeDebugLog(null, false, 16, "startWatchingExternalStorage1");

        //the filter is built, but no receiver gets registered with it
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction("android.intent.action.UDISK_MOUNTED");
        filter.addAction("android.intent.action.UDISK_REMOVED");
        filter.addAction("android.intent.action.UDISK_UNMOUNTED");

        filter.addDataScheme("file");

        AndroidVersionClass.writeDebugLog(null, false, 16, "startWatchingExternalStorage2");
    }

    //2 = mounted writable, 1 = mounted read only, 0 = not available
    public static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            esStatus = 2;
            return;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            esStatus = 1;
            return;
        }
        // Every other state, such as removed, shared or checking, counts as not available.
        esStatus = 0;
    }

    //---------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d("MainGarleRaClass", "onAttach():");

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallback = (MainGarleRaClass.IntCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs the pending commands at once so the new configuration is handled without waiting
        // for the idle queue.
        smIdle.processCommands(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidVersionClass.writeDebugLog(null, false, 16, "MainGarleRaClassOnCreate");

        super.onCreate(savedInstanceState);

        // This runs before the duplicate check, so even an instance that returns early becomes the
        // main fragment.
        apc.setMainFragment(this);

        //an older object of this class is still alive: never initialize twice
        if (thisClass != null) {
            // If no quit was requested, the native side is paused and ended before this new
            // instance returns.
            if (!javaQuitRequest) {
                PauseKernel(false);
                endit(0, 0);
            }
            return;
        }

        thisClass = this;

        // The flags are reset only on the first initialization.
        javaQuitRequest = false;

        crashed = false;
        paused = false;

        InitAndroidOsVersion();

        smIdle = new ClipboardStore();
        realIdle = new IdleQueueHandler();
        mainLoopHandler = new Handler();
        javaRefreshRun = new MainLoopRunnable();
        guiClass = new BillingBridge();

        cbListener = new ClipboardListener();
        // This syncs the clipboard once at start; the listener itself is hooked up later in
        // onCreateView.
        ClipboardStore.syncClipboard();
    }

    //----------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView1");

        final View view = inflater.inflate(ActivityCallback.mainFragmentLayout, container, false);

        openGlLayer = (OpenGlLayerClass) view.findViewById(ViewIds.openGlLayer);

        frameView = (FrameGarleRaClass) view.findViewById(ViewIds.frameView);
        frameView.setOnTouchListener(this);

        Looper.myQueue().addIdleHandler(realIdle); //the idle handler is added once and never removed

        // Starts the main loop runnable 10 ms after the view is built.
        mainLoopHandler.postDelayed(javaRefreshRun, 10L);

        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView2");

        apc.onViewAttached(view);

        class GenericMotionForwarder implements View.OnGenericMotionListener {

            MainGarleRaClass owner;

            public GenericMotionForwarder(MainGarleRaClass m) {
                owner = m;
            }

            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // A null owner makes the forwarder report the event as not consumed.
                if (owner != null)
                    return owner.onGenericMotion(v, event);
                else
                    return false;
            }

        }

        frameView.setOnGenericMotionListener(new GenericMotionForwarder(this));

        // The frame must be able to take focus in touch mode, or the key listener set below gets
        // no key events.
        frameView.setFocusableInTouchMode(true);

        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView4");
        frameView.setOnKeyListener(this);

        if (cbListener != null) {

            Context ctx = SystemHelper.getActivity();
            ctx = SystemHelper.getActivity();
            clipBoard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipBoard != null) {
                cbListener.onPrimaryClipChanged(); //call it the first time to trigger this for init
                clipBoard.addPrimaryClipChangedListener(cbListener);
            } else {
                cbListener = null; //no clipboard manager available => no clipboard listener
            }
        }

        // sends locale changes to the native side
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        // Only the locale change action is handled; any other intent is ignored.
                        if (action.compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {

                            String newLocaleAsString = null;

                            //get the language identifiers from the Android locale class
                            Locale l = Locale.getDefault();
                            if (l != null) {
                                String a1 = l.getLanguage();
                                if (a1 != null) {
                                    String a2 = l.getCountry();
                                    if (a2 != null) {
                                        // The four placeholder chars take up 8 bytes in UTF-16LE,
                                        // which the two header dwords overwrite. Example:
                                        // "XXXXde_DE" is 9 chars, 18 bytes.
                                        newLocaleAsString = "XXXX" + a1 + "_" + a2;
                                    }
                                }
                            }

                            if (newLocaleAsString != null) {
                                try {
                                    byte[] loc16bytes = newLocaleAsString.getBytes("UTF-16LE");

                                    if (loc16bytes != null) {
                                        int u = loc16bytes.length;
                                        // At least 16 bytes are needed: 8 for the header plus 4
                                        // chars of locale. An empty country gives "XXXXen_", which
                                        // is 14 bytes and is dropped.
                                        if (u >= (4 * 4)) {
                                            // The block is sent only when it holds exactly two
                                            // bytes per char.
                                            if (u == (newLocaleAsString.length() << 1)) {

                                                //the first 4 chars are overwritten by the header
                                                MainGarleRaClass.putDword(loc16bytes, 0, 9); //subfunction id for language change
                                                // For "de_DE" this is 18 - 8 = 10 bytes.
                                                MainGarleRaClass.putDword(loc16bytes, 4, u - (4 * 2)); //byte length of the data block without the first 2x4 bytes
                                                libIO(6, loc16bytes.length, loc16bytes);
                                            }
                                        }
                                    }

                                } catch (UnsupportedEncodingException e) {

                                }
                            }
                        }
                    }
                }
            }
        };

        SystemHelper.getActivity().registerReceiver(receiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));

        // Example: density 2.0 gives 10 px.
        mmDpTol = (int) (getResources().getDisplayMetrics().density * 5.0f);
        getResources();

        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView5");

        if (howToOpenGarleRa == 0)
            startUpFile = GetOrPrepareStartUp(SystemHelper.getActivity().getIntent(), false);

        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView6");

        startWatchingExternalStorage();

        AndroidVersionClass.writeDebugLog(null, false, 16, "onCreateView7");

        return (view);
    }

    //---------------------------

    @Override
    public void onDestroy() {
        AndroidVersionClass.writeDebugLog(null, false, 16, "Msc.onDestroy1");

        // The license checker is released before the native side is ended.
        if (BillingBridge.licenseChecker != null)
            BillingBridge.licenseChecker.onDestroy();

        boolean fi = SystemHelper.getActivity().isFinishing();
        // endit is called only when the activity is not finishing.
        if (!fi) {
            endit(0, 0xfff0);
        }

        AndroidVersionClass.writeDebugLog(null, false, 16, "Msc.onDestroy2");

        super.onDestroy();

        AndroidVersionClass.writeDebugLog(null, false, 16, "Msc.onDestroy3");
    }

    //---------------------------------------------
    //---------------------------------------------

    public int GetSimplifiedToolTypeFromMotionEvent(MotionEvent event) {
        // With several pointers the real tool type is ignored and the event is reported as a
        // finger.
        if (event.getPointerCount() == 1)
            return (event.getToolType(0));
        else
            return (MotionEvent.TOOL_TYPE_FINGER);
    }

    //---------------------------------------------

    //get hover and scroll events (in contrast to onTouch)
    public boolean onGenericMotion(View v, MotionEvent event) {
        int actionCode = event.getAction();
        switch (actionCode) {
            // Hover record, 20 bytes: type 2, x, y, event time, flags. Coordinates are truncated
            // to whole pixels.
            case MotionEvent.ACTION_HOVER_MOVE:

                byte[] bytesStructure;

                bytesStructure = new byte[20];
                putDword(bytesStructure, 0, (int) 2);
                float posX = event.getX();
                float posY = event.getY();
                putDword(bytesStructure, 4, (int) posX);
                putDword(bytesStructure, 8, (int) posY);
                // The event time in milliseconds is a long; the cast keeps only its low 32 bits.
                putDword(bytesStructure, 12, (int) event.getEventTime());
                // The base flag is 512; a mouse adds 256 and a stylus adds 128, so a mouse hover
                // sends 768.
                int flags = 512;

                int toolType = GetSimplifiedToolTypeFromMotionEvent(event);
                if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                    // Mouse hover counts as proof that a keyboard is present.
                    SystemHelper.markKeyboardPresent();
                    flags |= 256;
                }
                if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
                    flags |= 128;
                putDword(bytesStructure, 16, flags);
                libIO(6, bytesStructure.length, bytesStructure);
                return (true);
            case MotionEvent.ACTION_SCROLL:

                // The wheel delta is scaled by 100 and truncated; for example -1.0 gives -100 and
                // 0.25 gives 25.
                int scrollWheel = (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 100.0f);

                bytesStructure = new byte[16];
                // Scroll record, 16 bytes: type, x, y, scaled wheel delta.
                putDword(bytesStructure, 0, (int) 4); //mouse wheel event
                posX = event.getX();
                posY = event.getY();
                putDword(bytesStructure, 4, (int) posX);
                putDword(bytesStructure, 8, (int) posY);
                putDword(bytesStructure, 12, (int) scrollWheel);
                libIO(6, bytesStructure.length, bytesStructure);
                return (true);
        }
        return (false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        //a hardware key down for left/right/backspace clears its flag
        int action = event.getAction();
        // Only key down clears a bit; key up leaves wasKeyDownFixes alone. Left clears 0x10, right
        // clears 0x20, backspace clears 0x40.
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                wasKeyDownFixes &= ~0x10;
            else if (keyCode == KeyEvent.KEYCODE_DEL)
                wasKeyDownFixes &= ~0x40;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                wasKeyDownFixes &= ~0x20;
        }

        return (false); //true = process no further event
    }

    //----------------------------------

    class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
        public boolean checkClipContent;

        public ClipboardListener() {
            checkClipContent = false;
        }

        @Override
        public void onPrimaryClipChanged() {

            String[] clipBoardStringIfAny = new String[1];
            clipBoardStringIfAny[0] = "";
            // The formats reported by the native clipboard are always stored, even when the checks
            // below return early.
            availableClipBoardFormats = GetSmClipBoardData(0, 0, 0, clipBoardStringIfAny);

            // When checking is on, a clipboard whose text equals the app title is not reported to
            // the native side.
            if (checkClipContent) {
                String resultString = clipBoardStringIfAny[0];
                if (resultString != null) {
                    int r = resultString.compareTo(BillingBridge.getAppTitle());
                    if (r == 0)
                        return;
                }
            }

            clipBoardStringIfAny[0] = null;
            String s = GetClipBoardStringIfAny();
            // Any text on the clipboard adds format bits 1 and 2.
            if (s != null)
                availableClipBoardFormats |= 2 | 1;

            // Nothing is reported when no format is available.
            if (availableClipBoardFormats != 0)
                libIO(9, 0, null); //report clipboard changes to the native side
        }
    }

    //---------------------------------------------

    public enum CloudService {
        DROPBOX,
        EVERNOTE
    }

    public interface IntCallback {
        void onValue(int value);
    }

    //-------------------------------------------

    public static void writeKeyToken(MainGarleRaClass.CloudService cloudService, String s1, String s2) {
        switch (cloudService) {
            case DROPBOX: {
                mDropboxUId = s1;
                // The id and token go to the statics first, then to the stored preference.
                mDropboxToken = s2;

                PackedStringList st = new PackedStringList();
                st.add(s1);
                st.add(s2);
                // The stored record always has three entries: id, token, time.
                st.add(String.valueOf(System.currentTimeMillis())); //current time

                // This overwrites any earlier record stored under the same key.
                MainGarleRaClass.ClipboardStore.putPrefBytes("smdropboxToken131", st.toBytes());
            }
            break;

            // Evernote credentials are neither kept nor stored here.
            case EVERNOTE: {
            }
            break;
        }
    }

    /**
     * The caller's list gets the time appended, so it grows to 3 (Dropbox) or 5 (Evernote)
     * entries.
     */
    public static void writeLoginInfo(MainGarleRaClass.CloudService cloudService, PackedStringList st) {
        switch (cloudService) {
            case DROPBOX: {
                // A list of the wrong size is ignored and changes nothing.
                if (st.size() != 2)
                    return;

                mDropboxUId = st.get(0);
                mDropboxToken = st.get(1);

                st.add(String.valueOf(System.currentTimeMillis())); //current time

                MainGarleRaClass.ClipboardStore.putPrefBytes("smdropboxToken131", st.toBytes());
            }
            break;

            case EVERNOTE: {
                if (st.size() != 4)
                    return;

                mEvernoteAuthToken = st.get(0);
                mEvernoteNoteStoreUrl = st.get(1);
                mEvernoteWebApiUrlPrefix = st.get(2);
                // A non-numeric id throws NumberFormatException after the first three fields are
                // set and before anything is stored.
                mEvernoteUserId = (int) Long.parseLong(st.get(3));

                st.add(String.valueOf(System.currentTimeMillis())); //current time

                MainGarleRaClass.ClipboardStore.putPrefBytes("smEvernoteToken122", st.toBytes());
            }
            break;
        }
    }

    //------------

    public void ActivityResultHelper(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 15: { //file pick
                if (resultCode == Activity.RESULT_OK) {
                    // Only a URI that resolves to a file path through the media DATA column is
                    // accepted.
                    String path = getPath(data.getData());
                    if (path != null) {
                        File fileTo = new File(path);
                        SystemHelper.logDebug("file.canRead() = " + fileTo.canRead());
                        mResponsePath = fileTo.getAbsolutePath();
                    } else {
                        //not a File
                        cancelFileDialog(0);
                    }
                } else {
                    cancelFileDialog(0);
                }
            }
            break; //File select

            case 16: { //file from camera
                if (resultCode == Activity.RESULT_OK) {
                    mResponsePath = mCurrentCameraImage;
                } else {
                    // Even on a non-OK result, a non-empty file already at the camera path is
                    // still taken as the answer.
                    File file = new File(mCurrentCameraImage);
                    if (file.exists() && (file.length() > 0)) {
                        mResponsePath = mCurrentCameraImage;
                    } else {
                        Log.d("FROM_CAMERA", "no photo is taken.");
                        cancelFileDialog(0);
                    }
                }
            }
            break;

            case 10: {
                if (resultCode == Activity.RESULT_OK) {
                    // The pending request is always passed on to HandleSdCardAccess, whether the
                    // user allowed it or not.
                    HandleSdCardAccess(data, true); //true = user allowed the access
                } else {
                    HandleSdCardAccess(data, false);
                }
            }
            break; //SAF SD access

            case 1000:
            case 1002:
            case 1003:
            case 1005: {
                GarleRaActivity a = SystemHelper.getActivity();
                if (a != null) {
                    FileBrowserFragment x = a.getFileManagerFragment();
                    if (x != null && x.getEvernoteFileSystem() != null)
                        GoogleDriveFileSystem.pendingAuth.handleActivityResult(requestCode, resultCode, data);
                }
            }
            break; //Loginprocedure

            case 19: {
                GarleRaActivity a = SystemHelper.getActivity();
                if (a != null) {
                    FileBrowserFragment x = a.getFileManagerFragment();
                    if (x != null) {
                        GoogleDriveFileSystem g = x.getEvernoteFileSystem();
                        if (g != null) {
                            g.onActivityResult(data, resultCode);
                            if (resultCode != Activity.RESULT_OK || data == null)
                                Log.d("GoogleDrive", "Operation canceled!");
                        }
                    }
                }
            }
            break;

            case 1001:
                // Result 1001 is deliberately ignored.
                break;

            default: {
                // Unknown requests close the file dialog only when they did not succeed.
                if (resultCode != Activity.RESULT_OK)
                    cancelFileDialog(0);
            }
            break;
        }
    }

    public void HandleSdCardAccess(Intent intent, boolean allowed) {
        Uri uri = null;
        ContentResolver contentResolver = null;
        int takeFlags = 0;

        // allowed becomes true again only if write access was granted, the test file was found and
        // the permission was persisted.
        if (allowed) {
            allowed = false;
            takeFlags = intent.getFlags();
            if ((takeFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                // takePersistableUriPermission accepts only the read and write grant bits, so all
                // other intent flags are masked out.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                uri = intent.getData();
                if (uri != null) {
                    Context context = SystemHelper.getActivity();
                    if (context != null) {
                        g0.a_2 dir = g0.a_2.g(context, uri);
                        if (dir != null) {
                            //create a test file in the granted tree and look whether it appears
                            //directly below the storage root that holds sdcFilePath
                            boolean testFileVisible = false;
                            if (dir.e() && dir.a() && dir.j()) {
                                g0.a_2[] children = dir.l();
                                String testName = "~smRtk";
                                // One pass over the children appends an "X" for each clash it
                                // finds.
                                for (int n = 0; n < children.length; n++) {
                                    String childName = children[n].h();
                                    if (childName != null && childName.equals(testName))
                                        testName = testName + "X";
                                }

                                g0.a_2 testFile = dir.c("file/smofile", testName);
                                if (testFile != null) {
                                    if (testFile.e() && testFile.k()) {
                                        for (int n = 0; n < FileBrowserFragment.storageRootCount; n++) {
                                            // Only the first storage root that prefixes
                                            // sdcFilePath is checked.
                                            if (sdcFilePath.startsWith(FileBrowserFragment.storageRootPaths[n])) {
                                                testName = FileBrowserFragment.storageRootPaths[n] + testName;
                                                if (new File(testName).exists())
                                                    testFileVisible = true;
                                                break;
                                            }
                                        }
                                    }
                                    testFile.d();
                                }
                            }

                            if (testFileVisible) {
                                contentResolver = context.getContentResolver();
                                if (contentResolver != null) {
                                    contentResolver.takePersistableUriPermission(uri, takeFlags);
                                    allowed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // result stays 0 when access was refused.
        int result = 0;
        if (allowed) {
            result = TryToCreateSdCardHandle(sdcClientDataBlockLo, sdcClientDataBlockHi, sdcFilePath, sdcAccessMode, sdcExtRenDelName);
            // With result 3 the whole pending request is dropped after the delayed message box is
            // queued.
            if (result == 3) {
                DelayedJavaRequestMessageBox(true);
                sdcClientDataBlockHi = 0;
                sdcClientDataBlockLo = 0;
                sdcFilePath = null;
                sdcExtRenDelName = null;
                return;
            }
        }

        // The path names are cleared on every path from here on; the block ids are cleared only on
        // the paths that use them.
        sdcFilePath = null;
        sdcExtRenDelName = null;

        if (allowed) {
            // A result below 2 counts as success; the persisted permission is kept.
            if (result < 2) {
                int blockLo = sdcClientDataBlockLo;
                // If both block ids are zero, no client is waiting, so only the message box is
                // queued.
                if (blockLo == 0 && sdcClientDataBlockHi == 0) {
                    DelayedJavaRequestMessageBox(false);
                    return;
                }
                int blockHi = sdcClientDataBlockHi;
                sdcClientDataBlockHi = 0;
                sdcClientDataBlockLo = 0;
                // The ids are copied and cleared before they are handed to the native side.
                libSdCardHandle(blockLo, blockHi, -1, 0);
                DelayedJavaRequestMessageBoxClearGlobals();
                return;
            }
            // Any result of 2 or more gives the persisted permission back before the message box
            // is shown.
            contentResolver.releasePersistableUriPermission(uri, takeFlags);
        }

        // Refused access, and every failure that falls through, ends here.
        BillingBridge.showMessageBox(0, 0, 262192, BillingBridge.messageText, BillingBridge.messageCaption);
    }

    //0 == switch back to main window
    //1 == additionally report "uploadsuccess"
    public void cancelFileDialog(int showWelcomeScreen) {
        // A null result is always sent first, so whoever waits on the file dialog gets a reply.
        BillingBridge.responseBuilder.setResult(null, false);
        BillingBridge.responseBuilder.send();

        // With the value 1, a second response with code 1110 reports the upload success.
        if (showWelcomeScreen == 1) {
            BillingBridge.responseBuilder.reset();
            BillingBridge.responseBuilder.putInt("uploadsuccess", 1);
            BillingBridge.responseBuilder.setCode(1110);
            BillingBridge.responseBuilder.send();
        }

        GarleRaActivity a = SystemHelper.getActivity();
        if (a == null)
            return;

        // The file manager views are removed first, then the container is hidden and the main
        // frame shown.
        View v = a.findViewById(ViewIds.fileManagerContainer);
        if (v != null)
            ((ViewGroup) v).removeAllViews();

        if (mFileManager != null) {
            if (MainGarleRaClass.mMainTitle != null)
                mFileManager.setActionBarTitle(MainGarleRaClass.mMainTitle);
        }

        View mainView = a.findViewById(ViewIds.mainFrame); //the main gui frame
        if (mainView != null)
            mainView.setVisibility(View.VISIBLE);

        if (v != null)
            v.setVisibility(View.GONE);

        Window wd = a.getWindow();
        if (wd != null)
            wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        // The native side is told that the main window has focus again.
        onWindowFocusChangedKernel(true);

        a.invalidateOptionsMenu();
    }

    public String getPath(Uri uri) {
        if (uri != null) {

            String[] projection = {MediaStore.Images.Media.DATA};
            GarleRaActivity activity = SystemHelper.getActivity();
            if (activity != null) {
                Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
                if(cursor != null) {
                    try {
                        // A URI without a DATA column gives null instead of throwing.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        return cursor.getString(column_index);
                    } catch(IllegalArgumentException e) {
                        return null;
                    }
                }
            }

        }
        return null;
    }

    //----------

    void InitAndroidOsVersion() {
        // Parsed into a decimal number with two digits per part. Examples: "8.1.0" gives 80100,
        // "14" gives 140000, "7.1" gives 70100.
        String a = Build.VERSION.RELEASE;
        int p = a.indexOf('.');
        String v1, v2, v3;
        if (p != -1) {
            v1 = a.substring(0, p);
            a = a.substring(p + 1);

            p = a.indexOf('.');
            if (p != -1) {
                v2 = a.substring(0, p);
                a = a.substring(p + 1);
                p = a.indexOf('.');
                if (p != -1)
                    v3 = a.substring(0, p);
                else
                    v3 = a;
            } else {
                v2 = a;
                v3 = "0";
            }
        } else {
            v1 = a;
            v2 = "0";
            v3 = "0";
        }

        int subVersion1, subVersion2, subVersion3;
        subVersion1 = 0;
        subVersion2 = 0;
        subVersion3 = 0;

        try {
            subVersion1 = Integer.parseInt(v1);
            // Each part is capped at 99 so it cannot carry into the next part's digits.
            if (subVersion1 > 99)
                subVersion1 = 99;
        } catch (NumberFormatException nfe) {
        }
        try {
            subVersion2 = Integer.parseInt(v2);
            if (subVersion2 > 99)
                subVersion2 = 99;
        } catch (NumberFormatException nfe) {
        }
        try {
            subVersion3 = Integer.parseInt(v3);
            if (subVersion3 > 99)
                subVersion3 = 99;
        } catch (NumberFormatException nfe) {
        }

        androidOsVersion = ((subVersion1 * 10000) + (subVersion2 * 100) + subVersion3); //version as a comparable decimal integer
    }

}
