package garlera.applications.allmakers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.Fragment;

import app.ui.AppSpecificsBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener {
    public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = 7;
    public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = 10;

    public static int appRunStatus;

    public static int openGlInitialized;
    public static int wasKeyDownFixes;
    public static long lastPreImeKeyTime;

    public static CLoopThread smLt;
    public static FrameGarleRaClass frameView;
    public static OpenGlLayerClass openGlLayer;
    public static boolean pausingFlag;
    public static boolean nonHackedPausingFlag;
    public static long lastBusyJavaTime;
    public static boolean javaQuitRequest;
    public static boolean bLateResume;
    public static boolean paused;
    private static String startUpFile;
    static boolean bCloseOnPause;
    public static int consumeBackKeyFlag;
    public static int buildType;
    public static long setFocusDelayed;
    private static int lastMouseMoveX;
    private static int lastMouseMoveY;
    public static AppSpecificsBase apc;
    private String mResponsePath;

    public static class ClipboardStore {

        public static void syncClipboard() {
            // 0: nothing found, 1: ".0" file found, 2: valid ".e" file found
            int $nSource = 0;
            File $dir = new File(getClipBoardDataPath(null));
            if (!$dir.exists())
                $dir.mkdirs();
            String $packageName = SystemHelper.getActivity().getPackageName();
            // readClipFile takes the full name with the package prefix, while writeClipFile adds
            // the prefix itself. So "<pkg>.smclip.0" read here is the same file that
            // writeClipFile("0") deletes below.
            byte[] $rawOld = ($packageName != null) ? readClipFile($packageName + ".smclip.0") : null;
            if ($rawOld != null)
                $nSource = 1;
            if ($rawOld == null) {
                $rawOld = ($packageName != null) ? readClipFile($packageName + ".smclip.e") : null;
                if ($rawOld != null) {
                    // A ".e" file counts only if its first three dwords match this header. A file
                    // that fails the check is deleted at once and treated as absent.
                    if (getDword($rawOld, 0) == 1193046 &&  // magic number
                            getDword($rawOld, 4) == 7903932 &&  // magic number
                            getDword($rawOld, 8) == 3567 // magic number
                            )
                        $nSource = 2;
                    else {
                        writeClipFile("e", null);
                        $rawOld = null;
                    }
                }
            }
            if ($rawOld != null) {
                // The dword at offset 12 is the number of numbered entry files. Entries 1..n are
                // deleted, and a count of 0 deletes none.
                int $nIdx = getDword($rawOld, 12);
                for (int $i = 1; $i <= $nIdx; $i++)
                    writeClipFile(""+$i, null);
            }
            // The source file is deleted last, after its entry count has been used. Both paths
            // therefore end with every clipboard file for this package removed.
            if ($nSource == 1) {
                writeClipFile("0", null);
            } else if ($nSource == 2)
                writeClipFile("e", null);
        }

        public static int getCountryCode() {
            String $country = Locale.getDefault().getCountry();
            String $code = null;
            if ($country != null) {
                $country.toUpperCase();
                // entries are "code,country"
                String[] $entries = SystemHelper.getActivity().getResources().getStringArray(ArrayResources.countryCodes);
                for (int $i = 0; $i < $entries.length; $i++) {
                    String[] $parts = $entries[$i].split(",");
                    if ($parts[1].trim().equals($country.trim())) {
                        $code = $parts[0];
                        // Setting the index to the length stops the loop at the first match.
                        $i = $entries.length;
                    }
                }
            }
            // Returns 0 when the locale country is not in the table or its code is not numeric.
            if ($code != null) {
                try {
                    return Integer.parseInt($code);
                } catch (NumberFormatException $nfe) {
                    return 0;
                }
            }
            return 0;
        }

        private String readCpuInfo() {
            File $file = new File("/proc/cpuinfo");
            if ($file.exists()) {
                StringBuilder $info = new StringBuilder();
                try {
                    BufferedReader $reader = new BufferedReader(new FileReader($file));
                    String $line;
                    while (($line = $reader.readLine()) != null) {
                        $info.append($line);
                        $info.append("\n");
                    }
                } catch (IOException $ioe) {
                    $info = null;
                }
                if ($info != null && $info.toString() != null)
                    return $info.toString();
            }
            return "Unknown";
        }

        static String buildDeviceSignature() {
            String $signature = "";
            String[] $abis = Build.SUPPORTED_ABIS;
            if ($abis != null && $abis.length > 0 && $abis[0] != null)
                $signature += $abis[0];
            if (Build.BOARD != null)
                $signature += ";" + Build.BOARD;
            if (Build.DISPLAY != null)
                $signature += ";" + Build.DISPLAY;
            if (Build.ID != null)
                $signature += ";" + Build.ID;
            if (Build.MODEL != null)
                $signature += ";" + Build.MODEL;
            if (Build.USER != null)
                $signature += ";" + Build.USER;

            byte[] $byteSign = new byte[30];
            int $i;
            for ($i = 0; $i < 30; $i++)
                $byteSign[$i] = 'A';
            $i = 0;
            for (int $j = 0; $j < $signature.length(); $j++) {
                // Every cell stays in 'A'..'Z' (65 + 0..25). Example: a first character 'a' (97)
                // gives (65 + 97) % 26 + 65 = 71, which is 'G'.
                $byteSign[$i] = (byte)(((int)$byteSign[$i] + (int)$signature.charAt($j)) % 26 + 65);
                $i++;
                // Signatures longer than 30 characters wrap around and fold into the earlier
                // cells, so the result is always "S8" plus 30 letters.
                $i = $i % 30;
            }
            try {
                // Every Java platform must support UTF-8, so the catch branch is not reached in
                // practice.
                return "S8" + new String($byteSign, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException $eee) {
                endit(0, 74);
            }
            return "S8";
        }

        static byte[] readClipFile(String $textId) {
            File $file = new File(getClipBoardDataPath(null) + $textId);
            // A missing or zero-length file gives null, never an empty array.
            if ($file.exists() && (int)$file.length() > 0) {
                byte[] $data = new byte[(int)$file.length()];
                try {
                    BufferedInputStream $is = new BufferedInputStream(new FileInputStream($file));
                    $is.read($data);
                    $is.close();
                } catch (IOException $destFile) {}
                return $data;
            }
            return null;
        }

        static void writeClipFile(String $textId, byte[] $byteData) {
            String $packageName = SystemHelper.getActivity().getPackageName();
            if ($packageName != null) {
                File $file = new File(getClipBoardDataPath(null) + $packageName + ".smclip." + $textId);
                // Passing null data deletes the file instead of writing it. Write errors are
                // ignored.
                if ($byteData != null) {
                    try {
                        BufferedOutputStream $bs = new BufferedOutputStream(new FileOutputStream($file));
                        $bs.write($byteData);
                        $bs.flush();
                        $bs.close();
                    } catch (IOException $destFile) {}
                } else if ($file.exists())
                    $file.delete();
            }
        }

        public static int getReservedValue(int $val) { return 0; }

        public static int getReservedOption(int $val) { return 0; }

        public static byte[] readPreferenceBytes(String $key) {
            String $packageName = SystemHelper.getActivity().getPackageName();
            if ($packageName != null) {
                // Mode 4 is Context.MODE_MULTI_PROCESS.
                SharedPreferences $prefs = SystemHelper.getActivity().getSharedPreferences($packageName, 4);
                if ($prefs != null) {
                    String $value = $prefs.getString($key, "");
                    // An empty stored string is treated the same as a missing key.
                    if ($value != null && $value.compareTo("") != 0)
                        return AndroidVersionClass.decodeBytes($value);
                }
            }
            return null;
        }

        public static void writePreferenceBytes(String $key, byte[] $data) {
            String $packageName = SystemHelper.getActivity().getPackageName();
            if ($packageName != null) {
                SharedPreferences $prefs = SystemHelper.getActivity().getSharedPreferences($packageName, 4);
                if ($prefs != null) {
                    SharedPreferences.Editor $editor = $prefs.edit();
                    String $value = ($data != null) ? AndroidVersionClass.encodeBytes($data) : null;
                    // Null data removes the key, so a later read returns null.
                    if ($value != null)
                        $editor.putString($key, $value);
                    else
                        $editor.remove($key);
                    // commit() writes synchronously, so the value is stored before this method
                    // returns.
                    $editor.commit();
                    System.gc();
                }
            }
        }
    }

    public boolean onKeyDown(int key, KeyEvent event) {
        AndroidVersionClass.writeDebugLog(null, false, 2, "OnKeyDown: " + key + " [" + KeyEvent.KEYCODE_ENTER + " ; " + KeyEvent.KEYCODE_DEL + "]");
        // wasKeyDownFixes records which keys were already handled on key down, so that onKeyUp
        // replays a key only when its down event never arrived.
        if ((AVCoreTextView.featureFlags & 0x1) != 0 && key == KeyEvent.KEYCODE_ENTER)
            wasKeyDownFixes |= 0x1;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT)
            wasKeyDownFixes |= 0x2;
        else if (key == KeyEvent.KEYCODE_DEL)
            wasKeyDownFixes |= 0x8;
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
            wasKeyDownFixes |= 0x4;
        else if ((AVCoreTextView.featureFlags & 0x4) != 0) {
            if (key == KeyEvent.KEYCODE_DPAD_UP)
                wasKeyDownFixes |= 0x100;
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN)
                wasKeyDownFixes |= 0x200;
        }

        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            // When consumeBackKeyFlag is 1, Back/Escape goes to apc instead of requesting quit.
            if (consumeBackKeyFlag != 1) {
                consumeBackKeyFlag = 0;
                if (BillingBridge.toast != null) {
                    // The toast appears on the first press. A second press while it is shown, or
                    // within 3500 ms of it, cancels the toast and falls through to the quit
                    // request.
                    if ((BillingBridge.toast.getView() != null && BillingBridge.toast.getView().isShown())
                            || (BillingBridge.lastCheckTime != 0 && SystemClock.uptimeMillis() - BillingBridge.lastCheckTime < 3500)) {
                        BillingBridge.lastCheckTime = 0;
                        BillingBridge.toast.cancel();
                    } else if (libIO(75, 0, null) == 0) {
                        BillingBridge.toast.show();
                        BillingBridge.lastCheckTime = SystemClock.uptimeMillis();
                        return true;
                    }
                }
                byte[] $toMsg = new byte[4];
                putDword($toMsg, 0, 11);  // Ausstieg anfordern
                libIO(6, 4, $toMsg);
                return true;
            }
            if (apc.onKeyPressed(key, event))
                return true;
        }

        if ((AVCoreTextView.featureFlags & 0x8) != 0) {
            // While the edit buffer holds text, only navigation, Enter, Escape and Back reach the
            // kernel. Other keys are left to the text view.
            if (frameView.editBuffer.active && !frameView.getText().toString().equals("")) {
                switch (key) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                        if (onKeyKernel(6, key, event, false))
                            return true;
                        break;
                    default:
                        break;
                }
            }
            else
            if (onKeyKernel(6, key, event, false))
                return true;
        } else
        if (onKeyKernel(6, key, event, false))
            return true;

        if ((AVCoreTextView.featureFlags & 0x4) != 0 && event.isShiftPressed() ) {
            // Bit 0x80 marks a shift that did not come from a hardware keyboard. onKeyUp clears it
            // once shift is released.
            if (!SystemHelper.checkKeyboardPresent())
                wasKeyDownFixes |= 0x80;
            AVCoreTextView.selectionState = 0;
            AndroidVersionClass.sharedState = 9;
        }

        // Tab is consumed only while the frame view has focus.
        if (key == KeyEvent.KEYCODE_TAB)
            return (frameView.hasFocus());

        return false;
    }

    public boolean onKeyUp(int key, KeyEvent event) {
        if ((AVCoreTextView.featureFlags & 0x4) != 0 &&
                (wasKeyDownFixes & 0x80) != 0 && !event.isShiftPressed()) {
            wasKeyDownFixes &= ~0x80;
            if (frameView.length() != 0)
                AndroidVersionClass.sharedState = 0;
        }

        AndroidVersionClass.writeDebugLog(null, false, 2, "OnKeyUp: " + key + " [" + KeyEvent.KEYCODE_ENTER + " ; " + KeyEvent.KEYCODE_DEL + "] + (" + wasKeyDownFixes + ")");

        // respond to "Enter" (like "ACTION_DOWN") - only if it was not already being processed by onKeyDown
        if ((AVCoreTextView.featureFlags & 0x1) != 0 && (key == KeyEvent.KEYCODE_ENTER)) {
            if ((wasKeyDownFixes & 0x1) == 0)
                onKeyDown(key, event);
            wasKeyDownFixes &= ~0x1;
        }


        if ((AVCoreTextView.featureFlags & 0x40) != 0 && (key == KeyEvent.KEYCODE_ENTER)) {
            if ((wasKeyDownFixes & 0x2000) == 0) {
                wasKeyDownFixes |= 0x800;
                wasKeyDownFixes &= ~0x1000;
            }
        }

        if ((AVCoreTextView.featureFlags & 0x100) != 0) {
            wasKeyDownFixes &= ~0x400;
            lastPreImeKeyTime = 0;
        }

        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left is replayed through onKeyDown only if a selection or soft-shift is active and
            // neither 0x2 nor 0x10 shows it was already handled. The selection bit is cleared
            // first, so the replay happens once.
            if (((AVCoreTextView.selectionState & 0x1) != 0 || (wasKeyDownFixes & 0x80) != 0) && ((wasKeyDownFixes & 0x12) == 0)) {
                AVCoreTextView.selectionState &= ~0x1;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~0x12;
        }
        else if (key == KeyEvent.KEYCODE_DEL) {
            // Delete is also replayed when the text is empty, so the kernel still sees the key.
            if (((AVCoreTextView.selectionState & 0x1) != 0 || frameView.getText().toString().length() == 0) && ((wasKeyDownFixes & 0x48) == 0)) {
                AVCoreTextView.selectionState &= ~0x1;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~0x48;
        }
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (((AVCoreTextView.selectionState & 0x2) != 0 || (wasKeyDownFixes & 0x80) != 0) && ((wasKeyDownFixes & 0x24) == 0)) {
                AVCoreTextView.selectionState &= ~0x2;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~0x24;
        }

        if ((AVCoreTextView.featureFlags & 0x4) != 0)
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (event.isShiftPressed() &&
                        (((AVCoreTextView.selectionState & 0x1) != 0) || (wasKeyDownFixes & 0x80) != 0)) {
                    // Shift+Up and Shift+Down go to the kernel on key up only if onKeyDown did not
                    // already set their bit.
                    if ((wasKeyDownFixes & 0x100) == 0)
                        onKeyKernel(6, key, event, false);
                }
                wasKeyDownFixes &= ~0x100;
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.isShiftPressed() &&
                        (((AVCoreTextView.selectionState & 0x2) != 0) || (wasKeyDownFixes & 0x80) != 0)) {
                    if ((wasKeyDownFixes & 0x200) == 0)
                        onKeyKernel(6, key, event, false);
                }
                wasKeyDownFixes &= ~0x200;
            }

        // Key down paths pass 6 to onKeyKernel, and key up passes 7.
        if (onKeyKernel(7, key, event, false))
            return true;

        if (key == KeyEvent.KEYCODE_TAB) {
            return (frameView.hasFocus());
        }

        return false;
    }

    @Override
    public boolean onTouch(View $cb, MotionEvent $evt) {

        // After a quit request, touches are left unhandled.
        if (javaQuitRequest) {
            return false;
        }

        lastBusyJavaTime = SystemClock.uptimeMillis();
        int $nSpecialTool = GetSimplifiedToolTypeFromMotionEvent($evt);
        if ($nSpecialTool == 3)
            SystemHelper.markKeyboardPresent();
        int $nMode = $evt.getAction();

        if ($nMode == MotionEvent.ACTION_MOVE) {
            // lastMouseMoveX = -1 means no previous move, so the first move after any other action
            // is always forwarded.
            if (lastMouseMoveX != -1 && TooSmallMouseMove((int)$evt.getX(), (int)$evt.getY(), lastMouseMoveX, lastMouseMoveY))
                return true;
        } else
            lastMouseMoveX = -1;

        // If the multi-touch handler takes the event, the single-pointer record below is not sent.
        if (AndroidVersionClass.handleMultiTouch($evt, $nMode, new byte[24]))
            return true;

        int $nStatus = $evt.getButtonState();

        int $nModifier = $evt.getMetaState();
        int $nFlags = 0;
        // Shift meta bits map to flag 4, and ctrl/sym bits (0x7004) map to flag 8.
        if (($nModifier & 0xc1) != 0)
            $nFlags |= 4;
        if (($nModifier & 0xc2) != 0)
            $nFlags |= 0x2000;
        if (($nModifier & 0x7004) != 0)
            $nFlags |= 8;

        if (($nStatus & MotionEvent.BUTTON_PRIMARY) != 0)
            $nFlags |= 1;
        if (($nStatus & MotionEvent.BUTTON_TERTIARY) != 0)
            $nFlags |= 16;
        if (($nStatus & MotionEvent.BUTTON_SECONDARY) != 0)
            $nFlags |= 2;
        if ($nSpecialTool == 3)
            $nFlags |= 256;
        if ($nSpecialTool == 2)
            $nFlags |= 128;

        // A touch has no button state, so down and move with no other flag are reported as primary
        // button (1).
        if ($nMode == MotionEvent.ACTION_DOWN || $nMode == MotionEvent.ACTION_MOVE) {
            if ($nFlags == 0)
                $nFlags |= 1;
        }

        // The record has five dwords: action (1 down, 2 move, 3 up), x, y, event time truncated to
        // int, and flags. Coordinates are truncated to whole pixels.
        byte[] $mouseInfo = new byte[20];

        switch ($nMode) {
            case MotionEvent.ACTION_UP:
                putDword($mouseInfo, 0, 3);
                break;
            case MotionEvent.ACTION_DOWN:
                putDword($mouseInfo, 0, 1);
                break;
            case MotionEvent.ACTION_MOVE:
                putDword($mouseInfo, 0, 2);
                lastMouseMoveX = (int)$evt.getX();
                lastMouseMoveY = (int)$evt.getY();
                break;
            default:
                // Other actions, including cancel and pointer-index actions, are consumed without
                // being forwarded.
                return true;
        }
        putDword($mouseInfo, 4, (int)$evt.getX());
        putDword($mouseInfo, 8, (int)$evt.getY());
        putDword($mouseInfo, 12, (int)$evt.getEventTime());
        putDword($mouseInfo, 16, $nFlags);

        libIO(6, 20, $mouseInfo);

        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // While the first bar is visible, a focus gain is deferred. The kernel is told "no focus"
        // and the time is kept in setFocusDelayed.
        if (hasFocus && apc.isFirstBarVisible()) {
            setFocusDelayed = SystemClock.uptimeMillis();
            hasFocus = false;
        } else
            setFocusDelayed = 0;
        onWindowFocusChangedKernel(hasFocus);
        if (mResponsePath != null) {
            String $path = mResponsePath;
            // The path is cleared before it is submitted, so each response is sent only once.
            mResponsePath = null;
            BillingBridge.responseBuilder.begin();
            BillingBridge.responseBuilder.putValue("filename", $path);
            BillingBridge.responseBuilder.submit(null, false);
            BillingBridge.responseBuilder.finish();
        }
    }

    public static native int libCritInit(int which);

    public static native int libSdCardHandle(int nType, int ptrParm1, int ptrParm2, int ptrParm3);

    public static native int libResourceHandle(FileDescriptor fd, int offset, int size, int prot, int flags);

    public static native int libGetDirectCData(int which);

    public static native int libIO(int which, int parm1, byte[] parm2);

    public static native int libLoop(int which, int parm1, int parm2, int parm3, int parm4);

    @Override
    public void onPause() {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onPause");

        pausingFlag = true;
        nonHackedPausingFlag = true;
        if (! javaQuitRequest) {
            if (MainGarleRaClass.smLt != null) {
                // Pause handling applies only from stage 7 up to, but not including, stage 10.
                if (appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG &&
                        appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
                    boolean $bKeepGlPur = false;
                    if (!bCloseOnPause) {
                        if ((openGlInitialized & 0x4) != 0) {
                            $bKeepGlPur = true;
                            if ((buildType & 0x20) != 0) {
                                // For 0x20 builds the GL layer stays visible and the kernel is not
                                // paused. Only the keyboard is hidden, and not while a late resume
                                // is pending.
                                if (!bLateResume)
                                    HideSipKeyboard();
                                if (MainGarleRaClass.apc != null && MainGarleRaClass.apc.getFourthValue() == 3) {
                                    MainGarleRaClass.apc.getLayoutId(1);
                                }
                            } else {
                                MainGarleRaClass.openGlLayer.setVisibility(View.INVISIBLE);
                                // A pending late resume means the kernel was never resumed, so it
                                // is not paused again. Only the flag is cleared.
                                if (bLateResume)
                                    bLateResume = false;
                                else {
                                    PauseKernel(false);
                                    HideSipKeyboard();
                                }
                            }
                        }
                    }
                    if (!$bKeepGlPur) {
                        PauseKernel(false);
                        HideSipKeyboard();
                    }
                    // Without an initialized GL layer, pausing ends the app. bCloseOnPause is
                    // never reset here, so once it is set every later pause in this stage range
                    // ends the app too.
                    if ((openGlInitialized & 0x4) == 0)
                        bCloseOnPause = true;
                    if (bCloseOnPause)
                        endit(0, 60);
                }
            }
        }
        Runtime.getRuntime().gc();
        super.onPause();
        // For 0x20 builds pausingFlag is cleared again after pausing. nonHackedPausingFlag stays
        // set until onResume.
        if ((buildType & 0x20) != 0)
            pausingFlag = false;
    }

    @Override
    public void onResume() {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onResume");

        nonHackedPausingFlag = false;
        pausingFlag = false;
        if (! javaQuitRequest) {
            if (MainGarleRaClass.smLt != null) {
                if ((openGlInitialized & 0x4) != 0) {
                    if (paused) {
                        // If the GL layer is not ready yet, the resume is deferred through
                        // bLateResume instead of being run now.
                        if ((openGlInitialized & 0x2) != 0)
                            ResumeKernel();
                        else
                            bLateResume = true;
                    }
                    if ((buildType & 0x20) == 0)
                        MainGarleRaClass.openGlLayer.setVisibility(View.VISIBLE);
                } else
                    ResumeKernel();
            }
        }

        try {
            super.onResume();
        }
        catch (IllegalArgumentException $iae) {
        }
    }

    public void onNewIntent(Intent intent) {
        AndroidVersionClass.writeDebugLog(null, false, 16, "onNewIntent");
        final String searchFileName = GetOrPrepareStartUp(intent, false);
        if (searchFileName != null) {
            byte[] searchName;
            try {
                // The name is sent as UTF-16LE, two bytes per character, so "a.txt" is 10 bytes.
                // The length passed to libIO is the byte count.
                searchName = searchFileName.getBytes("UTF-16LE");
                if (searchName.length != 0) {
                    // startUpFile is cleared so the new name replaces any pending startup file.
                    startUpFile = null;
                    libIO(39, searchName.length, searchName);
                }
            } catch (UnsupportedEncodingException e) {
                endit(0, 53);
            }
        }
    }

}
