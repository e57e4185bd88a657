package garlera.applications.allmakers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import app.filemanager.FileBrowserFragment;
import app.ui.AppSpecificsBase;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public abstract class MainGarleRaClass extends Fragment
    implements View.OnTouchListener, View.OnKeyListener
{
    public static int imeCommunicationDisabled;

    public static int APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS = 1;
    public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = 10;
    public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = 7;
    public static int appRunStatus;
    public static MainGarleRaClass thisClass;
    private static Intent sdcIntent;
    private static int sdcClientDataBlockLo;
    private static int sdcClientDataBlockHi;
    private static String sdcFilePath;
    private static String sdcExtRenDelName;
    private static String CAPTURED_IMAGE_NAME;

    public static int buildType;
    public static boolean paused;
    public static boolean smLtStartPending;
    public static int wDlgHidden;
    private static int mmDpTol;
    public static OpenGlLayerClass openGlLayer;
    public static AppSpecificsBase apc;
    public static CLoopThread smLt;
    public static FrameGarleRaClass frameView;
    public static int wasKeyDownFixes;
    public static int fullScreenFlags;

    public static BillingBridge guiClass;
    public static boolean javaQuitRequest;
    public static ProgressDialog waitDlg;

    public static void StartCLoopThread() {
        // Without window focus, or while permissions are missing, the start is only marked as
        // pending.
        if(!(SystemHelper.getActivity().hasWindowFocus() &&
            (GarleRaActivity.missingPermissionMask == 0)))
        {
            smLtStartPending = true;
            return;
        }
        smLtStartPending = false;
        smLt = new CLoopThread();
        smLt.start();

        // Wait until the native side has set up its critical sections.
        do {
            SleepIfNeeded();
        } while(libIO(7,
            0, null) < APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS);
    }

    public static void SleepIfNeeded() {}

    protected static class CLoopThread extends Thread {
        public boolean started = false;

        @Override
        public void run() {
            // Critical sections are set up first; the starting thread waits for this stage.
            MainGarleRaClass.libCritInit(0);
            while(SystemHelper.getActivity().startupBusy) {
                MainGarleRaClass.SleepIfNeeded();
            }
            if(!openGlLayer.initEgl(0))
            {
                MainGarleRaClass.endit(0, 67);
            }
            started = true;
            DisplayMetrics metrics = SystemHelper.getActivity().getResources().getDisplayMetrics();
            // Density scaled by 1000 and rounded, e.g. density 2.625 gives 2625.
            int active_dpi = ((int)(1000.0 * metrics.density + 0.5));
            Point screenSize = SystemHelper.getScreenSize();
            MainGarleRaClass.libLoop(androidOsVersion,
                SystemHelper.isLargeScreen() ? 1 : 0,
                screenSize.x, screenSize.y, active_dpi);
        }
    }

    public static void RespondFromPopupDlg(int dialogId, int buttonId, int dialogData, int responseType) {
        if(responseType == 0) {
            byte[] responseData = new byte[12];
            putDword(responseData, 0, dialogId);
            putDword(responseData, 4, buttonId);
            putDword(responseData, 8, dialogData);
            libIO(33, 12, responseData);
        } else if(responseType == 131072) {
            if(GarleRaActivity.permissionRequestMode == 2) {
                if(!SystemHelper.getActivity().resumeAfterPermissionRequest()) {
                    endit(0, 76);
                }
            } else if((GarleRaActivity.missingPermissionMask != 0) &&
                (GarleRaActivity.pendingPermissions != null))
            {
                // In mode 3 the first two pending permissions are dropped and the rest are
                // requested again. The mask stays set until the list runs empty.
                if(GarleRaActivity.permissionRequestMode == 3) {
                    // Drop the first two pending permissions.
                    String[] permissions = GarleRaActivity.pendingPermissions;
                    int remaining = permissions.length - 2;
                    if(remaining > 0) {
                        String[] rest = new String[remaining];
                        System.arraycopy(permissions, 2, rest, 0, remaining);
                        GarleRaActivity.pendingPermissions = rest;
                    } else {
                        GarleRaActivity.pendingPermissions = null;
                    }
                }
                if(GarleRaActivity.pendingPermissions != null) {
                    ActivityCompat.requestPermissions(SystemHelper.getActivity(),
                        GarleRaActivity.pendingPermissions, 1000);
                    return;
                }
                GarleRaActivity.missingPermissionMask = 0;
            }
        } else if(responseType == 196608) {
            // Start the storage access request prepared earlier.
            if(thisClass == null) {
                sdcClientDataBlockHi = 0;
                sdcClientDataBlockLo = 0;
                sdcFilePath = null;
                sdcExtRenDelName = null;
            } else {
                SystemHelper.getActivity().startActivityForResult(sdcIntent, 10);
            }
            sdcIntent = null;
        } else if(responseType == 262144) {
            // The stored client block is cleared before the answer is sent, so a second response
            // cannot answer the same client twice.
            int blockLo = sdcClientDataBlockLo;
            if((blockLo == 0) && (sdcClientDataBlockHi == 0)) {
                DelayedJavaRequestMessageBox(false);
                return;
            }
            int blockHi = sdcClientDataBlockHi;
            sdcClientDataBlockHi = 0;
            sdcClientDataBlockLo = 0;
            libSdCardHandle(blockLo, blockHi, -1, 101);
        } else if(responseType == 327680) {
            endit(0, 0);
        }
    }

    protected static void ResumeKernel() {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onResumeKernel");
        // Runs once per pause and never after a quit request. The key events bracket the native
        // resume call in this order.
        if(!javaQuitRequest && paused) {
            paused = false;
            BillingBridge.setSuspended(false);
            AndroidVersionClass.sendKeyEvent(2, true);
            libIO(22, 0, null);
            AndroidVersionClass.sendKeyEvent(0, false);
            AppController controller = apc;
            // Run state 3 returns to 2 only when a controller exists.
            if((controller != null) && (controller.getRunState() == 3)) {
                apc.setRunState(2);
            }
        }
    }

    static void SendAssetsHandle(String assetName, int clientDataBlockLo, int clientDataBlockHi) {
        AssetManager assets = SystemHelper.getActivity().getAssets();
        try {
            AssetFileDescriptor descriptor = assets.openFd(assetName + ".mp3");
            if(descriptor != null) {
                // The descriptor covers the whole package, so offset and length locate the asset
                // inside it. Both are cast to int. It is closed right after this call, so the
                // native side must use or duplicate it during the call.
                libResourceHandle(descriptor.getFileDescriptor(), clientDataBlockLo, clientDataBlockHi,
                    (int) descriptor.getStartOffset(), (int) descriptor.getLength());
                descriptor.close();
                return;
            }
            // The native side gets an answer on every path; a null descriptor means the asset
            // could not be opened.
            libResourceHandle(null, clientDataBlockLo, clientDataBlockHi, 0, 0);
        } catch(IOException e) {
            libResourceHandle(null, clientDataBlockLo, clientDataBlockHi, 0, 0);
        }
    }

    public static void SimpleDirectCommand(int command) {
        apc.onDataReceived(command, null);
    }

    public static void SetImeKeyboard(int mode) {
        apc.updateSoftInput(mode);
        // Mode 4 also clears bit 0x800 of wasKeyDownFixes.
        if(mode == 4) {
            wasKeyDownFixes &= ~0x800;
        }
    }

    /**
     * The tolerance is inclusive on each axis. With mmDpTol 3, a move from (10,10) to (13,7)
     * counts as too small.
     */
    public static boolean TooSmallMouseMove(int x1, int y1, int x2, int y2) {
        return (Math.abs(x1 - x2) <= mmDpTol) && (Math.abs(y1 - y2) <= mmDpTol);
    }

    /**
     * Returns 0 when this tree does not cover the path and 1 when it covers the path but no handle
     * is opened. Returns 2 when an operation or open failed, and 3 when it succeeded. The caller
     * stops searching on 1 or 3, keeps looking on 2, and asks for storage access on anything but 1
     * or 3.
     */
    static int TryToConstructFileDescriptorFromPermissionEntry(int smClientDataBlockLo, int smClientDataBlockHi,
        ContentResolver smc, String fileinfosCurrentPath, String storagePath, DocumentFile treeRoot,
        String treeName, int fileinfosOpenMode, String fileToCreate)
    {
        // The tree's name must be the last folder of the storage path. Example: storage
        // "/storage/card/Docs/" with tree "Docs" and path "/storage/card/Docs/a/b.txt" leaves
        // "a/b.txt" to resolve from the tree root.
        if((storagePath == null) || !storagePath.endsWith(treeName + "/") ||
            (fileinfosCurrentPath == null) || !fileinfosCurrentPath.startsWith(storagePath))
        {
            return 0;
        }
        String relativePath = fileinfosCurrentPath.substring(storagePath.length());
        DocumentFile folder = treeRoot;

        // Walk down the folders of the relative path.
        int slashPos;
        // Every folder name must match a child directory exactly, or the path is not covered. What
        // remains after the last slash is the file name.
        while((slashPos = relativePath.indexOf("/")) != -1) {
            String folderName = relativePath.substring(0, slashPos);
            DocumentFile[] children = folder.listFiles();
            folder = null;
            for(int i = 0; i < children.length; i++) {
                String childName = children[i].getName();
                if((childName != null) && childName.equals(folderName) && children[i].isDirectory()) {
                    folder = children[i];
                    break;
                }
            }
            if(folder == null) {
                return 0;
            }
            relativePath = relativePath.substring(slashPos + 1);
        }

        // The open mode holds its characters byte by byte, lowest byte first.
        String openMode = "";
        // Each byte becomes one character, e.g. 0x7772 unpacks to "rw". The loop stops once no
        // bits remain, so a zero mode gives "".
        for(int rest = fileinfosOpenMode; rest != 0; rest >>>= 8) {
            openMode = openMode + Character.toString((char) (rest & 0xff));
        }
        if((fileinfosOpenMode == 0) || openMode.equals("")) {
            return 0;
        }

        boolean hasClient = (smClientDataBlockLo != 0) || (smClientDataBlockHi != 0);
        DocumentFile target = folder.findFile(relativePath);
        int method;
        if(target != null) {
            if(openMode.equals("c")) {
                method = 1;
                target = null;
            } else if(openMode.equals("m")) {
                if(target.exists()) {
                    if(fileToCreate.equals("")) {
                        if(!target.delete() || target.exists()) {
                            method = 2;
                        } else {
                            method = 3;
                        }
                    } else {
                        DocumentFile existing = folder.findFile(fileToCreate);
                        if((existing != null) && existing.exists()) {
                            method = 1;
                        } else if(!target.renameTo(fileToCreate)) {
                            method = 2;
                        } else {
                            method = 3;
                        }
                    }
                } else {
                    method = 1;
                }
                if((method == 3) && hasClient) {
                    libSdCardHandle(smClientDataBlockLo, smClientDataBlockHi, -1, fileinfosOpenMode);
                }
                target = null;
            } else if(hasClient) {
                if(!openMode.equals("w") && !openMode.equals("rwt")) {
                    method = 1;
                } else {
                    // Replace the existing file.
                    target.delete();
                    target = folder.createFile("file/smofile", relativePath);
                    method = 2;
                }
            } else {
                method = 1;
                target = null;
            }
        } else if(openMode.equals("c")) {
            DocumentFile created = folder.createDirectory(fileToCreate);
            if((created != null) && created.exists()) {
                if(hasClient) {
                    libSdCardHandle(smClientDataBlockLo, smClientDataBlockHi, -1, fileinfosOpenMode);
                }
                method = 3;
            } else {
                method = 2;
            }
        } else if(hasClient && !openMode.equals("r") && !openMode.equals("m")) {
            target = folder.createFile("file/smofile", relativePath);
            method = 2;
        } else {
            method = 1;
        }

        if(target == null) {
            return method;
        }
        Uri targetUri = target.getUri();
        if(targetUri == null) {
            return 1;
        }
        ParcelFileDescriptor descriptor;
        try {
            if(openMode.equals("r") || openMode.equals("rw") || openMode.equals("rwt")) {
                descriptor = smc.openFileDescriptor(targetUri, openMode);
            } else if(openMode.equals("w") || openMode.equals("wa") || openMode.equals("rwa")) {
                descriptor = smc.openFileDescriptor(targetUri, "rw");
            } else {
                descriptor = null;
            }
        } catch(FileNotFoundException e) {
            descriptor = null;
        }
        int result = 3;
        if(descriptor != null) {
            // After detachFd the native side owns the descriptor. It is closed here only if no
            // usable fd came back.
            int fd = descriptor.detachFd();
            libSdCardHandle(smClientDataBlockLo, smClientDataBlockHi, fd, fileinfosOpenMode);
            if(fd == -1) {
                try {
                    descriptor.close();
                } catch(IOException e) {}
            }
        } else {
            result = 2;
        }
        return result;
    }

    static int TryToCreateSdCardHandle(int smClientDataBlockLo, int smClientDataBlockHi,
        String fileinfosCurrentPath, int fileinfosOpenMode, String fileToCreate)
    {
        Activity filecontextActivity = SystemHelper.getActivity();
        if(filecontextActivity == null) {
            return 0;
        }
        ContentResolver smc = filecontextActivity.getContentResolver();
        if(smc == null) {
            return 0;
        }
        int method = 0;

        // Loop through the permissions
        List<UriPermission> smUris = smc.getPersistedUriPermissions();
        if(smUris == null) {
            return 0;
        }

        int uriCount = smUris.size();
        for(int i = 0; i < uriCount; i++) {
            Uri smUri = smUris.get(i).getUri();
            if(smUri == null) {
                continue;
            }
            DocumentFile dFile = DocumentFile.fromTreeUri(
                filecontextActivity, smUri);
            if((dFile == null) || !dFile.canRead()) {
                continue;
            }
            String testParent = dFile.getName();
            if(testParent == null) {
                continue;
            }
            for(int j = 0; j < FileBrowserFragment.storageCount; j++)
            {
                int methodAddon = TryToConstructFileDescriptorFromPermissionEntry(
                    smClientDataBlockLo, smClientDataBlockHi, smc, fileinfosCurrentPath,
                    FileBrowserFragment.storagePaths[j], dFile, testParent, fileinfosOpenMode, fileToCreate);
                if(methodAddon < 1) {
                    continue;
                }
                if(methodAddon == 2) {
                    method = methodAddon;
                } else {
                    // Setting i past the end together with break leaves both loops. A later 1 or 3
                    // replaces an earlier 2.
                    i = uriCount;
                    method = methodAddon;
                    break;
                }
            }
        }
        return method;
    }

    public static int SendSdCardFileHandle(int smClientDataBlockLo, int smClientDataBlockHi,
        String fileinfosCurrentPath, int fileinfosOpenMode, String fileToCreate)
    {
        int method = 0;
        if(fileinfosCurrentPath != null) {
            // With the byte packing used below, 99 is the single-character mode "c". It needs a
            // name to create, taken from the last path part when none is given. Example:
            // "/a/b/new" yields "new", and a trailing slash yields no name.
            boolean successState =
                (fileinfosOpenMode == 99) ?
                (fileToCreate != null) : true;
            if(!successState) {
                // Get the file name
                int fileNamePosition = fileinfosCurrentPath.lastIndexOf('/');
                if(fileNamePosition != -1) {
                    fileToCreate = fileinfosCurrentPath.substring(fileNamePosition + 1);
                    if((fileToCreate != null) && fileToCreate.isEmpty()) fileToCreate = null;
                }
                if(fileToCreate != null) successState = true;
            }
            // Mode 109 ("m") needs the file to exist at its plain path.
            if(successState &&
                (fileinfosOpenMode == 109))
            {
                File locFile = new File(fileinfosCurrentPath);
                if(!locFile.exists()) successState = false;
            }
            if(successState)
            {
                method = TryToCreateSdCardHandle(
                    smClientDataBlockLo, smClientDataBlockHi, fileinfosCurrentPath,
                    fileinfosOpenMode, fileToCreate);
                if(method == 3) return method;
                if(method != 1)
                {
                    if(AskForSdCardAccess(smClientDataBlockLo, smClientDataBlockHi,
                        fileinfosCurrentPath, fileinfosOpenMode, fileToCreate))
                    {
                        // 4 means a storage access request is pending, so the client gets no
                        // answer yet.
                        return 4;
                    }
                }
            }
        }
        // Any other outcome but 3 still answers the client, with fd -1 and mode 0.
        if((smClientDataBlockLo != 0) || (smClientDataBlockHi != 0)) {
            libSdCardHandle(smClientDataBlockLo, smClientDataBlockHi,
                -1, 0);
        }
        return method;
    }

    public static String buildFilenameInCache(String fileName, boolean inCacheFolder) {
        String tempPath = getTempPath();
        if(tempPath != null) {
            AndroidVersionClass.writeDebugLog(null, false, 32,
                "GetOrPrepareStartUp temp path retrieved: " + tempPath);
            if((fileName != null) && !fileName.isEmpty()) {
                AndroidVersionClass.writeDebugLog(null, false, 32,
                    "GetOrPrepareStartUp valid intent file name retrieved: " + fileName);
                if(inCacheFolder) {
                    File tmpFolder = SystemHelper.getCacheFolder();
                    Log.d("SAF", "tmpFolder=" + tmpFolder.getAbsolutePath());
                    File tmpFile = new File(tmpFolder, fileName);
                    Log.d("SAF", "tmpFile=" + tmpFile.getAbsolutePath());
                    // An existing file gives null instead of a path.
                    if(!tmpFile.exists()) {
                        String finalPath = tmpFile.getAbsolutePath();
                        Log.d("SAF", "finalReturnString=" + finalPath);
                        return finalPath;
                    }
                } else {
                    File tmpFile = new File(tempPath, fileName);
                    // getName keeps only the last path part, e.g. "a/b.txt" becomes "b.txt".
                    // tempPath must end with a separator. Bit 8 of buildType adds the
                    // "aTmpCntFile_" prefix.
                    String finalPath = (((buildType & 8) != 0) ? tempPath + "aTmpCntFile_" : tempPath)
                        + tmpFile.getName();
                    if(!new File(finalPath).exists()) {
                        return finalPath;
                    }
                }
            }
        }
        return null;
    }

    public static void callCommandInCWithLock(int value) {
        byte[] callCommandInC_data = new byte[4];
        putDword(callCommandInC_data, 0, value);
        libIO(6,
            4, callCommandInC_data);
    }

    /**
     * Returns null if the file cannot be created. The result of mkdirs is not checked.
     */
    private static File createImageFile() {
        File imageFile = null;
        try {
            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + File.separator + CAPTURED_IMAGE_NAME;
            File folder = new File(folderPath);
            folder.mkdirs();
            imageFile = File.createTempFile(CAPTURED_IMAGE_NAME, ".jpg", folder);
            Log.e("Acme uses Camera", imageFile.getAbsolutePath());
            return imageFile;
        } catch(IOException e) {
            e.printStackTrace();
            return imageFile;
        }
    }

    public static void endit(int exitMode, int exitCode) {
        String logLine = new StringBuilder().append("Endit: ").append(exitMode).append(" ; ")
            .append(exitCode).append(" ; ").append(javaQuitRequest ? "1" : "0").toString();
        FileWriter writer = null;
        AndroidVersionClass.writeDebugLog(null, false, 8, logLine);
        // Bit 4 of buildType also appends the exit line to memlog.txt in the home path.
        if((buildType & 4) != 0) {
            try {
                writer = new FileWriter(getHomePath(null) + "memlog.txt", true);
            } catch(IOException e) {}
            if(writer != null) {
                PrintWriter printWriter = new PrintWriter(writer);
                printWriter.println(new StringBuilder().append("Endit called: ").append(exitMode).append(" ; ")
                    .append(exitCode).append(" ; ").append(javaQuitRequest ? "1" : "0").toString());
                printWriter.flush();
                printWriter.close();
            }
        }
        // Logging happens on every call, but the shutdown below runs only once.
        if(javaQuitRequest) {
            return;
        }
        javaQuitRequest = true;
        if(openGlLayer != null) {
            openGlLayer.releaseEgl(0);
        }
        DiskCleanUp();
        if(waitDlg != null) {
            wDlgHidden = 0;
            changeWaitDlg(2);
        }
        // Exit codes with a high byte of 0xff only pause the kernel and keep the activity.
        // Example: 0xff01 pauses, while 0xfff0 pauses and then finishes.
        if((exitCode & 0xff00) == 0xff00) {
            System.gc();
            PauseKernel(true);
            if(exitCode != 0xfff0) {
                if((guiClass != null) && (BillingBridge.pendingMessage != null)
                    && (BillingBridge.pendingMessageDetail != null))
                {
                    JavaMessage(true, 0, 0, BillingBridge.pendingMessage, BillingBridge.pendingMessageDetail);
                }
                return;
            }
        }
        Activity activity = SystemHelper.getActivity();
        if(activity != null) {
            if(frameView != null) {
                // The soft keyboard is hidden while the frame view still has a window token.
                InputMethodManager manager = SystemHelper.getInputMethodManager();
                if(manager != null) {
                    IBinder windowToken = frameView.getWindowToken();
                    if(windowToken != null) {
                        manager.getInputMethodList();
                        manager.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
            }
            activity.finish();
            // Mode 2 also ends the process after finishing the activity.
            if(exitMode == 2) {
                GarleRaActivity.exitProcess();
            }
        }
    }

    public static String getConfigPath(Context con) {
        // The home path must end with a separator.
        return getHomePath(con) + "Settings/";
    }

    /**
     * Reads four bytes at whichStart as a little-endian int, lowest byte first. The array must
     * hold at least whichStart + 4 bytes.
     */
    public static int getDword(byte[] arrayToInspect, int whichStart) {
        int numPart0;
        int numPart1;
        int numPart2;
        int numPart3;
        // Bytes are signed, so each part is made unsigned first.
        numPart0 = (int) arrayToInspect[whichStart];
        if(numPart0 < 0) {
            numPart0 += 256;
        }
        numPart1 = (int) arrayToInspect[whichStart + 1];
        if(numPart1 < 0) {
            numPart1 += 256;
        }
        numPart2 = (int) arrayToInspect[whichStart + 2];
        if(numPart2 < 0) {
            numPart2 += 256;
        }
        numPart3 = (int) arrayToInspect[whichStart + 3];
        if(numPart3 < 0) {
            numPart3 += 256;
        }
        int codeValue =
            numPart0 +
                (numPart1 << 8) +
                (numPart2 << 16) +
                ((numPart3 & 0x7F) << 24);
        if((numPart3 & 0x80) != 0) {
            // Integer.MIN_VALUE is -2^31, so subtracting it adds 2^31 and sets the sign bit
            // through int overflow. Example: bytes FF FF FF FF give 2147483647 before this step
            // and -1 after it.
            codeValue -= Integer.MIN_VALUE;
        }
        return codeValue;
    }

    public static String getFilenameInIntent(Intent androidIntent) {
        String fileName;
        String schemeValue;
        // Only content URIs yield a name. A null intent or any other scheme gives "".
        if(androidIntent != null) {
            schemeValue = androidIntent.getScheme();
        } else {
            schemeValue = null;
        }
        if("content".equals(schemeValue)) {
            Uri smUri = androidIntent.getData();
            fileName = MainGarleRaClass.getFilenameInUri(smUri);
        } else {
            fileName = "";
        }
        return fileName;
    }

    public static void SwapOpenGlBuffers() {
        openGlLayer.mainEgl.eglSwapBuffers(openGlLayer.mainDisplay, openGlLayer.mainSurface);
    }

    /**
     * Works only from stage 7 up to, but not including, stage 10. Bit 1 is the requested state and
     * bit 16 the current one, and bit 2 keeps the screen on while full screen. Returns true only
     * when the state changed.
     */
    public static boolean ToggleFullScreen() {
        if(
            (appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG) &&
                (appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST))
        {
            // Toggling fullscreen.
            int oldFlags = fullScreenFlags;
            // Bit 128 is cleared on every call within the allowed stages.
            fullScreenFlags &= ~128;
            if((oldFlags & 1) != 0) {
                if((oldFlags & 16) == 0) {
                    // Enter fullscreen.
                    fullScreenFlags |= 16;
                    if((fullScreenFlags & 2) != 0) {
                        SystemHelper.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        SystemHelper.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        SystemHelper.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        SystemHelper.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // Keep fullscreen and hide navigation bar.
                    SystemHelper.getActivity().getWindow().getDecorView().setSystemUiVisibility(SystemHelper.getActivity().getWindow().getDecorView().getSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    return true;
                }
            } else {
                if((oldFlags & 16) != 0) {
                    // Leave fullscreen and show navigation bar.
                    fullScreenFlags &= ~16;
                    SystemHelper.getActivity().getWindow().getDecorView().setSystemUiVisibility(SystemHelper.getActivity().getWindow().getDecorView().getSystemUiVisibility() &
                        ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
                    SystemHelper.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    SystemHelper.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return true;
                }
            }
        }
        return false;
    }

    public static String getClipBoardDataPath(Context con) {
        return getConfigPath(con) + "cbdata/";
    }

    /**
     * Slot 0 shows, 1 hides and 2 dismisses and forgets the dialog. Bit 2 of
     * imeCommunicationDisabled is set only while it is shown.
     */
    public static void changeWaitDlg(int slot) {
        if(waitDlg != null) {
            switch(slot) {
                case 0:
                    imeCommunicationDisabled |= 2;
                    waitDlg.show();
                    break;
                case 1:
                    imeCommunicationDisabled &= ~2;
                    waitDlg.hide();
                    break;
                case 2:
                    waitDlg.dismiss();
                    waitDlg = null;
                    imeCommunicationDisabled &= ~2;
                    break;
            }
        } else {
            // Without a dialog the bit is still cleared so it cannot stay set.
            imeCommunicationDisabled &= ~2;
        }
    }
}
