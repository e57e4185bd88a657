/*
 * Bridges an Android fragment to a native engine reached through the static native lib* methods,
 * keeping its state in static fields shared by every instance and nested class. Key, touch, hover,
 * wheel and locale events are packed into little-endian dword frames with putDword and passed to
 * libIO with INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND. In the other direction, MainLoopRunnable and
 * IdleQueueHandler call ClipboardStore.runIdleWork, whose processKernelCommands pulls queued
 * frames and hands them to dispatch, which mostly replies with the request dwords from offsets 8
 * and 12. onCreate must run before onCreateView, because it creates smIdle, realIdle,
 * mainLoopHandler and javaRefreshRun, and only the first instance runs it fully.
 */
package garlera.applications.allmakers;

import androidx.core.view.WindowInsetsCompat;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import app.cloud.drive.GoogleDriveFileSystem;
import app.filemanager.FileBrowserFragment;
import app.filemanager.PackedStringList;
import app.ui.AppSpecificsBase;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Abstract fragment that also acts as a View touch and key listener.
 *
 * Fragment base whose state is all static, so every instance shares the clipboard, frame, layer
 * and run flags.
 *
 * This fragment keeps its state in statics shared with the native side, so only the first instance
 * initializes it (see onCreate).
 */
public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener
{
  /*----------------------------------------------------------------------------
   * D E F I N E
   ----------------------------------------------------------------------------*/

  public static final String A_TMP_URI_FILE = "aTmpUriFile_";

  public static final int ASIPKBD_NONE=0x0000; // <- bez zmian

  public static final int ASIPKBD_OFF=0x0001; // <- brak klawiatury

  public static final int ASIPKBD_ON=0x0002; // <- jest klawiatura   

  public static final int ASIPKBD_TOGGLE=0x0003; // <- zmienia na przeciwny stan

  public static final int ASIPKBD_PICK=0x0004; // <- pick instruction flag 

  /**
   * onKeyKernel always passes this value as sipMode to ResetImeKeyCode, which calls SetImeKeyboard
   * only for modes of at least 10. When dialogs are not handled, the
   * OUTCOMMAND_QUEUE_SETSIPKEYBOARD case likewise ignores any byte below this threshold, so values
   * 0 to 4 above are only applied when dialogs are handled.
   */
  public static final int ASIPKBD_RESETOFFSET=0x000A; // <- resetuje offset listy

  /**
   * Subcommands read from the dword at offset 4 of an OUTCOMMAND_QUEUE_AFLING frame. The chain of
   * +1 definitions gives FINALIZE 3, CANCEL 4 and STATUS 5. dispatch handles START, UPDATE, STATUS
   * and CANCEL; PREPARE and FINALIZE match no case there and get no reply.
   */
  public static final int ASCROLL_CMD_PREPARE = 0;

  public static final int ASCROLL_CMD_START = 1;

  public static final int ASCROLL_CMD_UPDATE = 2;

  public static final int ASCROLL_CMD_FINALIZE = ASCROLL_CMD_UPDATE + 1;

  public static final int ASCROLL_CMD_CANCEL = ASCROLL_CMD_FINALIZE + 1;

  public static final int ASCROLL_CMD_STATUS = ASCROLL_CMD_CANCEL + 1;

  public static final int EXTAPP_BROWSER = 0;

  public static final int EXTAPP_WORDPROCESSOR = 1;

  public static final int EXTAPP_SPREADSHEET = 2;

  public static final int EXTAPP_PRESENTER = 3;

  public static final int EXTAPP_PDFPSVIEWER = 4;

  public static final int EXTAPP_IMAGER = 5;

  public static final int EXTAPP_EPUB = 6;

  public static final int APPSPECIFIC_PR_MEDIAPAUSE = 1;

  public static final int APPSPECIFIC_PR_MEDIARESUME = 2;

  public static final int ENGINETYPE_UNINITIALIZED = 0;

  public static final int ENGINETYPE_FAILED = 1;

  public static final int ENGINETYPE_MULTISAMPLE = 3;

  public static final int ENGINETYPE_SIMPLE = 2;

  /**
   * These stages are plain ints, each defined as the previous one plus 1, so they run from 0 up to
   * 13 in declaration order. appRunStatus is compared with them using >= and <, so reordering them
   * changes behaviour. The span from BEFOREFIRSTDIALOG (7) up to but excluding AFTERQUITREQUEST
   * (10) is the window in which HoldBlink, ToggleFullScreen, onPause and the configuration resend
   * in runIdleWork act.
   */
  public static int APPINITSTAGE_GENERIC_UNINITIALIZED = 0;

  public static int APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS = APPINITSTAGE_GENERIC_UNINITIALIZED + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERMEMORYINIT = APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS + 1;

  public static int APPINITSTAGE_GENERIC_AFTERDWINIT = APPINITSTAGE_ANDMACIP_AFTERMEMORYINIT + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREMAINSHOW = APPINITSTAGE_GENERIC_AFTERDWINIT + 1;

  public static int APPINITSTAGE_DWX11_AFTERMAINXMAP = APPINITSTAGE_GENERIC_BEFOREMAINSHOW + 1;

  public static int APPINITSTAGE_GENERIC_AFTERMAINSHOW = APPINITSTAGE_DWX11_AFTERMAINXMAP + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = APPINITSTAGE_GENERIC_AFTERMAINSHOW + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREMAINDISPATCHER = APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG + 1;

  /**
   * Value 9. When OUTCOMMAND_QUEUE_PASSEDCTHREADSTAGE reports this stage, dispatch regains focus
   * and, if howToOpenGarleRa is 1, delivers the intent held in GarleRaActivity.pendingIntent.
   */
  public static int APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE = APPINITSTAGE_GENERIC_BEFOREMAINDISPATCHER + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERENGEXITCALL = APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST + 1;

  public static int APPINITSTAGE_ANDMACIP_BEFOREMEMORYKILL = APPINITSTAGE_ANDMACIP_AFTERENGEXITCALL + 1;

  /**
   * Value 13, the highest stage. The OUTCOMMAND_QUEUE_TERMINATE case spins on
   * INCOMMAND_DIRECT_GETVOLATILE_RUNSTATUS until the native side reports at least this stage, and
   * only then calls endit.
   */
  public static int APPINITSTAGE_ANDMACIP_AFTERCFINISH = APPINITSTAGE_ANDMACIP_BEFOREMEMORYKILL + 1;

  /**
   * Bit values kept in imeCommunicationDisabled. changeWaitDlg sets IMCDF_WAITDIALOG only while
   * the progress dialog is shown; it clears the bit on hide, on dismiss, or when no dialog exists.
   */
  public static final int IMCDF_NONE = 0;

  public static final int IMCDF_FILEMANAGER = 1;

  public static final int IMCDF_WAITDIALOG = 2;

  public static final int FSFM_SETFULLSCREEN = 1;

  public static final int FSFM_KEEPSCREENON = 2;

  /**
   * 4 << 2 is 16 and 32 << 2 below is 128, so the four FSFM bits are 1, 2, 16 and 128 and never
   * overlap in fullScreenFlags. SET and KEEPSCREENON come from OUTCOMMAND_QUEUE_SETFULLSCREEN;
   * ACTIVE records what ToggleFullScreen last applied to the window.
   */
  public static final int FSFM_ACTIVEFULLSCREEN = 4 << 2;

  public static final int FSFM_FORBIDRESIZE = 32 << 2;

  public static final int DW_TRANSPARENT = -1;

  public static final int DWF_PITCH_NORMAL = 50;

  public static final int DWF_WEIGHT_NORMAL = 4;

  public static final float MTZMOVEMENTTOLINDP=5.0f;

  public static final int DWPROGRESS_INIT = 0;

  public static final int DWPROGRESS_UPDATE = DWPROGRESS_INIT + 1;

  public static final int DWPROGRESS_END = DWPROGRESS_UPDATE + 1;

  /**
   * END + 2 makes HIDE 4 and SHOW 5, so value 3 has no case in the SETWAIT handler. These values
   * are matched against the byte at offset 4 of an OUTCOMMAND_QUEUE_SETWAIT frame.
   */
  public static final int DWPROGRESS_HIDE = DWPROGRESS_END + 2;

  public static final int DWPROGRESS_SHOW = DWPROGRESS_HIDE + 1;

  public static final int BUILDJAVAFLAG_NONE = 0x00000000;

  public static final int BUILDJAVAFLAG_RELEASE = 0x00000001;

  public static final int BUILDJAVAFLAG_ALICENSE = 0x00000002;

  public static final int BUILDJAVAFLAG_DEBUGOOM = 0x00000004;

  public static final int BUILDJAVAFLAG_SCOPEDFS = 0x00000008;

  public static final int BUILDJAVAFLAG_MTMOVE = 0x00000010;

  public static final int BUILDJAVAFLAG_FS28064 = 0x00000020;

  public static final int BUILDJAVAFLAG_NEWOSIME = 0x00000080;

  public static final int BUILDJAVAFLAG_DXOGL = 0x00000100;

  public static final int BUILDJAVAFLAG_OGL3PLUS = 0x00000200;

  public static final int BUILDJAVAFLAG_ARABICFONT = 0x00000400; 

  public static final int BUILDJAVAFLAG_NOINTEL = 0x00000800;

  public static final int BUILDJAVAFLAG_ARESUMEVIEWPORTWAIT = 0x00001000;

  public static final int BUILDJAVAFLAG_NIGHTLYFEATURE = 0x00004000;

  public static final int BUILDJAVAFLAG_RUAN = 0x00008000; 

  public static final int DEBUGJAVAFLAG_NONE = 0;

  public static final int DEBUGJAVAFLAG_CLEAROUTPUT = 0x00000001;

  public static final int DEBUGJAVAFLAG_KEYBOARD = 0x00000002;

  public static final int DEBUGJAVAFLAG_MESSAGES = 0x00000004;

  public static final int DEBUGJAVAFLAG_ACTIVITYFLOW = 0x00000010;

  public static final int DEBUGJAVAFLAG_ENDIT = 0x00000008;

  public static final int DEBUGJAVAFLAG_INTENTFLOW = 0x00000020;

  public static final int DEBUGJAVAFLAG_NOTIFICATIONSFLOW = 0x00000040;

  public static final int DEBUGJAVAFLAG_MEDIAFLOW = 0x000000080;

  public static final int DEBUGJAVAFLAG_BENCA = 0x00010000;

  public static final int DEBUGJAVAFLAG_RUAN = 0x00020000;

  public static final int DEBUGJAVAFLAG_PLACETOERRAND = 0x01000000;

  public static final int LF_FACESIZE = 32;

  public static final int NOT_SPECIFIED = 0;

  public static final int EIF_NONE = 0x0000;

  public static final int EIF_INITIALIZED = 0x80000000;

  public static final int EIF_SCACTIVE = 0x0001;

  public static final int EIF_GOOGLEPLAY = 0x0002;

  public static final int DWMK_LBUTTON = 0x0001;

  public static final int DWMK_RBUTTON = 0x0002;

  public static final int DWMK_MBUTTON = 0x0010;

  public static final int DWMK_SHIFT = 0x0004;

  public static final int DWMK_CONTROL = 0x0008;

  public static final int DWMK_MOUSE = 0x0100;

  public static final int DWMK_STYLUS = 0x0080;

  public static final int DWMK_AHANDLE = 0x0200;

  public static final int DWMK_ALT = 0x2000;

  private static final int DWMF_CHECKED = 0x0001;

  private static final int DWMF_HASCHECKBOX = 0x1000;

  private static final int IDI_SYS_ARROW = 8400;

  private static final int IDI_SYS_WAIT = 8401;

  private static final int IDI_SYS_CROSS = 8402;

  private static final int IDI_SYS_WE = 8403;

  private static final int IDI_SYS_NS = 8404;

  private static final int IDI_SYS_NWSE = 8405;

  private static final int IDI_SYS_NESW = 8406;

  private static final int IDI_SYS_IBEAM00 = 8407;

  private static final int IDI_SYS_IBEAM90 = 8408;

  private static final int DWCF_TEXT = 0x0001;

  private static final int DWCF_UNICODETEXT = 0x0002;

  private static final int DWCF_TARGETS = 0x4000;

  public static final int ONLA_NOTHING = 0; // <- nothing done

  public static final int ONLA_RELEASE = 1; // <- Java released

  public static final int ONLA_ALLOCATE = 2; // <- Java allocated

  public static final int ONLA_KILLED = 3; // <- Java killed

  public static final int OGI_NONE = 0;

  public static final int OGI_CPART = 1;

  public static final int OGI_JPART = 2;

  public static final int OGI_FULL = 3;

  public static final int OGI_FIRSTFULLWASMADE = 4;

  public static final int OGLCONTEXT_2D_MAIN=0;    

  public static final int OGLCONTEXT_3D_MAIN=1;

  public static final int OGLCONTEXT_3D_BACKGROUND=2; 

  public static final int JAVASLEEPPAUSE=0;

  public static final int JAVA_SWITCHTOLAZYDELAY=3000;

  public static final int JAVA_LAZYREFRESH=100;

  public static final int JAVA_REFRESH=10;

  public static final int INCOMMAND_QUEUE_MOUSEDOWN=0x00000001;

  public static final int INCOMMAND_QUEUE_MOUSEMOVE=0x00000002;

  public static final int INCOMMAND_QUEUE_MOUSEUP=0x00000003;

  public static final int INCOMMAND_QUEUE_MOUSEWHEEL=0x00000004;

  public static final int INCOMMAND_QUEUE_TRACKBALL=0x00000005;

  public static final int INCOMMAND_QUEUE_KEYDOWN=0x00000006;

  public static final int INCOMMAND_QUEUE_KEYUP=0x00000007;

  public static final int INCOMMAND_QUEUE_AUI_EXECUTE_COMMAND=0x00000008;

  public static final int INCOMMAND_QUEUE_SYSTEMLOCALECHANGE=0x00000009;

  public static final int INCOMMAND_QUEUE_ANDCOMM=0x0000000A;

  public static final int INCOMMAND_QUEUE_CLOSEAPP=0x0000000B;

  public static final int INCOMMAND_QUEUE_CLOSE_DOC=0x0000000C;

  public static final int INCOMMAND_QUEUE_IMECLOSEDBYBACKBUTTON=0x0000000D;

  public static final int INCOMMAND_QUEUE_MULTITOUCH_START=0x0000000E;

  public static final int INCOMMAND_QUEUE_MULTITOUCH_MOVE=0x0000000F;

  public static final int INCOMMAND_QUEUE_MULTITOUCH_END=0x00000010;

  public static final int INCOMMAND_QUEUE_MULTIMOUSEDOWN=0x00000011;

  public static final int INCOMMAND_QUEUE_MULTIMOUSEMOVE=0x00000012;

  public static final int INCOMMAND_QUEUE_MULTIMOUSEUP=0x00000013;

  public static final int INCOMMAND_QUEUE_SETSTYLEBYSYSTEM=0x00000014;

  public static final int INCOMMAND_QUEUE_BGRENDER=0x00000015;

  public static final int INCOMMAND_QUEUE_EXIT=0x00000020;

  public static final int INCOMMAND_DIRECT_SYSTEM_DATASAVED_QUERY=0x00000015;

  public static final int INCOMMAND_DIRECT_MESSAGE_OPENGL_VIEWPORTSIZEVALID=0x00000052;

  public static final int INCOMMAND_DIRECT_MESSAGE_OPENGL_FINALOGLEXECUTED=0x00000053;

  public static final int INCOMMAND_DIRECT_QUERY_DOCUMENT_MODIFIED=0x0000004B;

  public static final int INCOMMAND_DIRECT_RESET_IME_IN_MAIN=0x0000004C;

  public static final int INCOMMAND_DIRECT_NEWKBD_GETTEXTLEN=0x00000048;

  public static final int INCOMMAND_DIRECT_NEWKBD_GETTEXTDATA=0x00000049;

  public static final int INCOMMAND_DIRECT_NEWKBD_SELECTREPLACEANDSETCARET=0x0000004A;

  public static final int INCOMMAND_DIRECT_STREAMS_HAS_OUTSTREAM_MSG=0x0000000A;

  public static final int INCOMMAND_DIRECT_DATA_ASSETS_PASS=0x0000000C;

  public static final int INCOMMAND_DIRECT_DATA_CFGPATH_PASS=0x0000000D;

  public static final int INCOMMAND_DIRECT_STREAMS_HAS_INSTREAM_MSG=0x00000047;

  public static final int INCOMMAND_DIRECT_OUTSTREAM_GETCOMMAND_LENGTH=0x00000012;

  public static final int INCOMMAND_DIRECT_CFT_FRAME_SIZE=0x00000011;

  public static final int INCOMMAND_DIRECT_DATA_DATPATH_PASS=0x00000010;

  public static final int INCOMMAND_DIRECT_DATA_TMPPATH_PASS=0x0000000F;

  public static final int LIBLOOP_STARTFLAG_TABLET=0x01;

  public static final int DWEXEC_UNDEFINED=0x00000000;

  public static final int DWEXEC_MAIL=0x00000001;

  public static final int DWEXEC_PDFVIEW=0x00000002;

  public static final int DWEXEC_BROWSER=0x00000003;

  public static final int DWEXEC_EXPLORER=0x00000004;

  public static final int COPYBLOCKSIZE=0x00008000;

  public static final String EVERNOTETOKEN="smEvernoteToken122";

  public static final String DROPBOXTOKEN="smdropboxToken131";

  public static final String GOOGLETOKEN = "googleToken";

  public static final String KEY_DLL = "dllinfo";

  public static final int INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND=0x00000006;

  public static final int INCOMMAND_DIRECT_OUTSTREAM_GETCOMMAND=0x00000005;

  public static final int INCOMMAND_DIRECT_GETVOLATILE_RUNSTATUS=0x00000007;

  public static final int INCOMMAND_DIRECT_DATA_SIMPLEDIRECTCALL_PASS=0x00000001;

  public static final int INCOMMAND_DIRECT_DATA_VALUEDIRECTCALL_PASS=0x00000002;

  public static final int INCOMMAND_DIRECT_DATA_CANCELOPERATION=0x00000023;

  public static final int INCOMMAND_DIRECT_EXTERNAL_CARDS_PREPARE=0x0000003F; // flag

  public static final int INCOMMAND_DIRECT_EXTERNAL_CARDS_OBTAIN=0x00000040; // card

  public static final int INCOMMAND_DIRECT_HOLDBLINK_SET=0x00000024;

  public static final int INCOMMAND_DIRECT_HOLDBLINK_CLEAR=0x00000025;

  public static final int INCOMMAND_DIRECT_SYSTEM_OGLEXT_RELEASE=0x0000002F;

  public static final int INCOMMAND_DIRECT_SYSTEM_OGLEXT_STATUS=0x00000030;

  public static final int INCOMMAND_DIRECT_SYSTEM_OGLEXT_ALLOCATE=0x00000031;

  public static final int INCOMMAND_DIRECT_SYSTEM_OPENGL_RELEASE=0x00000042;

  public static final int INCOMMAND_DIRECT_SYSTEM_OPENGL_STATUS=0x00000043;

  public static final int INCOMMAND_DIRECT_SYSTEM_OPENGL_ALLOCATE=0x00000044;

  public static final int INCOMMAND_DIRECT_DATA_HWCONFIG_INIT=0x00000013;

  public static final int INCOMMAND_DIRECT_DATA_SYSVERSION_PASS=0x00000046;

  public static final int INCOMMAND_DIRECT_DATA_PROGPATH_PASS=0x0000003A;

  public static final int INCOMMAND_DIRECT_DATA_NUMINFO_F_PASS=0x0000003B;

  public static final int INCOMMAND_DIRECT_DATA_CURINFO_G_PASS=0x0000003C;

  public static final int INCOMMAND_DIRECT_DATA_CURINFO_F_PASS=0x0000003D;

  public static final int INCOMMAND_DIRECT_DATA_EXTRAINFO_PASS=0x00000058;

  public static final int INCOMMAND_DIRECT_DATA_DEVICENAME_PASS=0x00000056;

  public static final int INCOMMAND_DIRECT_DATA_DEVICEID_PASS=0x00000057;

  public static final int INCOMMAND_DIRECT_DATA_HWCONFIG_CHANGE=0x0000001B;

  public static final int INCOMMAND_DIRECT_DATA_ANDCOMM_EXECUTE=0x0000001C;

  public static final int INCOMMAND_DIRECT_DATA_LOCDATA_PASS=0x00000034;

  public static final int INCOMMAND_DIRECT_DATA_LOCDATE_LONG_PASS=0x00000035;

  public static final int INCOMMAND_DIRECT_DATA_LOCDATE_SHORT_PASS=0x00000036;

  public static final int INCOMMAND_DIRECT_DATA_LOCSTRING_PASS=0x0000001D;

  public static final int INCOMMAND_DIRECT_DATA_ANDCOMM_GETDATA=0x0000001F;

  public static final int INCOMMAND_DIRECT_LICENSE_RESULT=0x00000028;

  public static final int INCOMMAND_DIRECT_SMCARDPATHS_HEADER=0x0000002A;

  public static final int INCOMMAND_DIRECT_SMCARDPATHS_DATA=0x0000002B;

  public static final int INCOMMAND_DIRECT_SYSTEM_SEMWAIT=0x0000002D;

  public static final int INCOMMAND_DIRECT_SYSTEM_SEMPOST=0x0000002E;

  public static final int INCOMMAND_DIRECT_SETJAVASIGNALTIMEOUT=0x00000008;

  public static final int INCOMMAND_DIRECT_SETJAVA_LOCKREQUESTLEVEL=0x0000000B;

  public static final int INCOMMAND_DIRECT_INSTREAM_CLIPBOARDCHANGED=0x00000009;

  public static final int INCOMMAND_DIRECT_SYSTEM_RESUMEDATA=0x00000016;

  public static final int INCOMMAND_DIRECT_SYSTEM_DATARESUMED_QUERY=0x00000017;

  public static final int INCOMMAND_DIRECT_SYSTEM_SAVEDATA_PAUSE=0x00000014;

  public static final int INCOMMAND_DIRECT_SYSTEM_SAVEDATA_CRASH=0x00000018;

  public static final int INCOMMAND_DIRECT_DATA_ASSETS_ALLOC=0x00000019;

  public static final int INCOMMAND_DIRECT_DATA_ASSETS_FILL=0x0000001A;

  public static final int INCOMMAND_DIRECT_DATA_STARTFILE_PASS=0x00000027;

  public static final int INCOMMAND_DIRECT_DATA_RESPONSEVALUE=0x00000021;

  public static final int INCOMMAND_DIRECT_DATA_ASSETS_RELEASE=0x00000029;

  public static final int INCOMMAND_DIRECT_DATA_ANDCOMM_PASS=0x00000020;

  public static final int INCOMMAND_DIRECT_DATA_DEVICEBRAND_PASS=0x00000055;

  public static final int LOCKREQUEST_HARDFLAG=0x80;

  public static final int LOCKREQUEST_DANGEROUS=0x00;

  public static final int LOCKREQUEST_SAVE=0x01;

  public static final int LOCKREQUEST_DIALOG=0x02;

  public static final int LOCKREQUEST_MAIN=0x03;

  private static final int BASEDATASIZE=0x0000006B;

  private static final int DWEXIT_RESTART=0x00000002;

  private static final float ANDROIDDPIKOEFMUL=1000.f;

  public static final int CARETBLINKINGMODE_NORMAL = 0;

  public static final int CARETBLINKINGMODE_HIDDEN = 1;

  public static final int CARETBLINKINGMODE_VISIBLE = 2;

  public static final int LIGHTMODE_TRESHOLD = 128;

  public static final float MOUSEMOVE_DP_TOLERANCE = 5.f; 

  public static final int OGL_CONFIG_LENOVOMAXPORT = 65536;

  public static final int OGL_CONFIG_PRECACHED = 0x40000000;

  public static final int GUITHREADSIGNALTIMEOUT = 2500;

  // -- output commands

  public static final int OUTCOMMAND_QUEUE_LICENSE_REQUEST=0x43;

  public static final int OUTCOMMAND_QUEUE_EXEC=0x33;

  public static final int OUTCOMMAND_QUEUE_BEEP=0x15;

  public static final int OUTCOMMAND_QUEUE_GETSTORAGESTATUS=0x2B;

  public static final int OUTCOMMAND_QUEUE_GETCLIPBOARDSTATUS=0x2C;

  public static final int OUTCOMMAND_QUEUE_GETCLIPBOARDDATA=0x2D;

  public static final int OUTCOMMAND_QUEUE_GETFREEMEMORY=0x11;

  public static final int OUTCOMMAND_QUEUE_GETTOTALMEMORY=0x10;

  public static final int OUTCOMMAND_QUEUE_DISPLAYNOTIFICATION=0x3E;

  public static final int OUTCOMMAND_QUEUE_GETRESOURCEHANDLE=0x19;

  public static final int OUTCOMMAND_QUEUE_GETENVIRONMENT=0x1A;

  public static final int OUTCOMMAND_QUEUE_GETRESOURCEFILES=0x1B;

  public static final int OUTCOMMAND_QUEUE_ASKFORREVIEW=0x2A;

  public static final int OUTCOMMAND_QUEUE_PASSLOCALIZEDSTRINGS=0x29;

  public static final int OUTCOMMAND_QUEUE_JAVAMESSAGE=0x2F;

  public static final int OUTCOMMAND_QUEUE_OOM=0x28;

  public static final int OUTCOMMAND_QUEUE_GRABBACKKEY=0x41;

  public static final int OUTCOMMAND_QUEUE_ASELECTIONMARKER=0x42;

  public static final int OUTCOMMAND_QUEUE_CHANGECASE=0x1F;

  public static final int OUTCOMMAND_QUEUE_COMPARESTRINGSWITHLOCALE=0x20;

  public static final int OUTCOMMAND_QUEUE_GETDARKMODESTATUS=0x56;

  public static final int OUTCOMMAND_QUEUE_FINALOPENGL=0x4D;

  public static final int OUTCOMMAND_QUEUE_CREATEOGL3DCONTEXT=0x53;

  public static final int OUTCOMMAND_QUEUE_DESTROYOGL3DCONTEXT=0x54;

  public static final int OUTCOMMAND_QUEUE_ACTIVATEOGL3DCONTEXT=0x55;

  public static final int OUTCOMMAND_QUEUE_GETCASEARRAYS=0x21;

  public static final int OUTCOMMAND_QUEUE_OPENSDCARDFILE=0x1C;

  public static final int OUTCOMMAND_QUEUE_CLIENT_OOM_P1=0x48;

  public static final int OUTCOMMAND_QUEUE_CLIENT_OOM_P2=0x49;

  public static final int OUTCOMMAND_QUEUE_ANDCOMM_SIMPLE=0x35;

  public static final int OUTCOMMAND_QUEUE_ANDCOMM_FEEDBACK=0x39;

  public static final int OUTCOMMAND_QUEUE_PASSEDCTHREADSTAGE=0x4A;

  public static final int OUTCOMMAND_QUEUE_AFLING=0x4F;

  public static final int OUTCOMMAND_QUEUE_GETCPUGPUINFO=0x58;

  /*-- INPUT FRAME SIZES --*/

  public static final int INCOMMAND_DIRECT_AFT_FRAME_SIZE=3;

  public static final int INCOMMAND_DIRECT_BFT_FRAME_SIZE=4;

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
	/**
	 * A handler to call functions in the main thread
	 */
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

	//variables to remember the pending SD card access request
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

		if (smActivity != null) {
			SystemHelper.deleteRecursively(smActivity.getCacheDir());
		}
	}

	// meta key handling
	public static int metaKeyState=0;

	/**
	 * Android version.
	 */
	public static int androidOsVersion;
	public static int buildType;
	/**
	 * The app's initialisation stage.
	 */
	public static int appRunStatus;
	public static long appStartTime;
	public static String cachedBasePathReal;
	public static String cachedBasePathUsed;

	public static boolean bLateResume=false;
	static int esStatus=0;

	public static boolean bUpdateHwConfig=false;
	public static boolean bNotificationsAlarmCreated;
    
    public static final int SDCJA_NONE=0;
	public static final int SDCJA_DELETE=1;
	public static final int SDCJA_RENAME=2;
	public static final int SDCJA_MKDIR=3;
	
	public static FileBrowserFragment sdcJavaManager;
	public static View sdcJavaView;
	public static String sdcJavaString;
	public static int sdcJavaAction; // 0, 1 = delete, 2=rename, 3 = mkdir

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
					sdcJavaManager.onFolderCreated(sdcJavaString);
				else SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.mkdirDeclinedMessage));
			}
		DelayedJavaRequestMessageBoxClearGlobals();
	}

	public static int wasKeyDownFixes=0;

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
	/**
	 * The opengl layer wherever present.
	 */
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
	public static final int SIPMODE_TYPEMASK=0x07;
	public static final int SIPMODE_FLAG_CAPSENTENCES=0x08;
	public static final int SIPMODE_FLAG_PASSWORD=0x10;
	
	// basic clipboard interchange
	public static final int VKC=0x0200;
	public static final int VKA=0x0400;
	public static final int VKS=0x0100;
	/**
	 * Bit mask of the clipboard formats available.
	 */
	public static int availableClipBoardFormats=0;
	
	static boolean bCloseOnPause;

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
		nExtPaths=MainGarleRaClass.getDword(smData,4);
		if (nExtPaths>0) {
			extPaths=new String[nExtPaths];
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
				ofs+=iLen+4;
			}
			nExtPaths-=skippedEntries;
		}
		else
			extPaths=null;
	}
	
	public static final String RESEXT=".mp3";
	
	public static final String A_TMP_CNT_FILE="aTmpCntFile_";

	private static Intent sdcIntent;
	
	/**
	 * Polls the kernel of the application.
	 */
	public static ClipboardStore smIdle=null;
	public static IdleQueueHandler realIdle;
	public static CLoopThread smLt;
	public static boolean smLtStartPending;

	// quit request
	/**
	 * Set once the app is quitting.
	 */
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
	/**
	 * Time at which a delayed focus change was requested, 0 if none.
	 */
	public static long setFocusDelayed;

	/**
	 * Last time the Java side had work to do.
	 */
	public static long lastBusyJavaTime;

	/**
	 * Time of the last pre-IME key event, 0 if none.
	 */
	public static long lastPreImeKeyTime=0;

	protected static class CLoopThread extends java.lang.Thread {
		public boolean started=false;

		@Override
		public void run() {
			libCritInit(0);

			// Busy-waits, calling SleepIfNeeded each round, until the activity clears
			// stateFlag. The EGL context is created only after that.
			while (SystemHelper.getActivity().stateFlag) {
				SleepIfNeeded();
			}

			if (openGlLayer.initEgl(OGLCONTEXT_2D_MAIN)==false) {
				endit(0,67);
			}

			started=true;

			int dpi = (int)(SystemHelper.getActivity().getResources().getDisplayMetrics().density*1000.0+0.5);
			boolean largeScreen = SystemHelper.isLargeScreen();
			Point dimensions = SystemHelper.getScreenSize();
			libLoop(androidOsVersion, largeScreen?1:0, dimensions.x, dimensions.y, dpi);
		}
	}

	public static int delayedSip=0;

	@SuppressWarnings("deprecation")
	public static String GetClipBoardStringIfAny() {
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

	public static final int SENDFLAGS_NONE = 0x0;
	public static final int SENDFLAGS_PDF = 0x1;

	private static int totalDeviceMemory=-1;

	// Acquire a new Egl context and 'assign' it to this object
	public static boolean AllocateOpenGlContext() {
		return openGlLayer.initEgl(OGLCONTEXT_2D_MAIN);
	}

	public static void AskForReview() {
		final ReviewManager reviewManager = ReviewManagerFactory.create(SystemHelper.getActivity());
		if (reviewManager != null) {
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

	public static boolean AskForSdCardAccess(int sdcClientDataBlockLo, int sdcClientDataBlockHi, String sdcFilePath,
			int sdcAccessMode, String sdcExtRenDelName) {
		if (SystemHelper.getActivity() != null) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			if (thisClass != null) {
				// remember the request until the document tree has been picked
				sdcIntent = intent;
				MainGarleRaClass.sdcClientDataBlockLo = sdcClientDataBlockLo;
				MainGarleRaClass.sdcClientDataBlockHi = sdcClientDataBlockHi;
				MainGarleRaClass.sdcFilePath = sdcFilePath;
				MainGarleRaClass.sdcAccessMode = sdcAccessMode;
				MainGarleRaClass.sdcExtRenDelName = sdcExtRenDelName;
				BillingBridge.showPopupDialog(0, 0, 196672, BillingBridge.requestTitle, BillingBridge.requestText);
				return true;
			}
		}
		return false;
	}

	public static int ComplexDirectCommand(int command, int value) {
		byte[] data = new byte[8];
		putDword(data, 0, command);
		putDword(data, 4, value);
		apc.runDirectCommand(command, data);
		return getDword(data, 4);
	}

	static void DelayedJavaRequestMessageBoxClearGlobals() {
		sdcJavaManager=null;
		sdcJavaView=null;
		sdcJavaString=null;
		sdcJavaAction=SDCJA_NONE;
	}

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
		if (playServicesStatus != 0) {
			if (availability.isUserResolvableError(playServicesStatus))
				return 3;
			return 2;
		}
		PackageManager packageManager = activity.getPackageManager();
		int level;
		if (packageManager != null) {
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

	public static String GetOrPrepareStartUp(Intent intent, boolean bPrepare) {
		AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp called [log version 21-02-12].");
		String result = null;
		if (intent != null) {
			String scheme = intent.getScheme();
			if (scheme != null) {
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp scheme string detected: " + scheme);
				Uri iUri = intent.getData();
				if (iUri != null) {
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp iUri successfuly retrieved.");
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp intent handling entered.");
					if (scheme.equals("file")) {
						Log.d("SAF_OPEN", "scheme file");
						AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp file handling entered.");
						String iUriPath = iUri.getPath();
						Log.d("SAF_OPEN iUriPath=", String.valueOf(iUriPath));
						if (iUriPath != null) {
							AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp file handling succesful.");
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
			AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp file final response: " + result);
			return result;
		}
		AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
				"GetOrPrepareStartUp fails to retrieve a valid information (finalReturnString is null).");
		return result;
	}

public static int MulDivLimit (int a, int b, int c, int x)
{
	int d;

	d = a * b / c;

	return ((d > x) ? x : d);
}

    /**
     * Returns true only for type 6 (key down) not from the IME, and only for back, escape, enter,
     * delete or the four arrow keys. A sipMode of 10 or more also switches the IME keyboard.
     */
    public static boolean ResetImeKeyCode(boolean fromIme, int typeCode, int keyCode, boolean noCommit, int sipMode) {
        if (fromIme || (typeCode != INCOMMAND_QUEUE_KEYDOWN))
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

		if (sipMode >= ASIPKBD_RESETOFFSET)
            SetImeKeyboard(sipMode);

        return true;
    } // End "ResetImeKeyCode"

    static int GetSmClipBoardData(int previousCount, int windowInstanceId, int ttSmDataRequest, String[] retLabel) {
        if (clipBoard == null
                || !clipBoard.hasPrimaryClip()
                || clipBoard.getPrimaryClip() == null
                || clipBoard.getPrimaryClip().getDescription() == null)
            return 0;
        // The label is copied out before the MIME check, so retLabel[0] can be set even
        // when 0 is returned.
        if (retLabel != null
                && clipBoard.getPrimaryClip().getDescription().getLabel() != null)
            retLabel[0] = clipBoard.getPrimaryClip().getDescription().getLabel().toString();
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
                            if (host != null && !host.equals(packageName)) {
                                if (!isPlainClipName(host)) continue;
                                byte[] header = ClipboardStore.readClipFile(host + ".smclip.0");
                                if (header == null) continue;
                                if (previousCount == 0)
                                    result = getDword(header, 4);
                                else {
                                    if (previousCount != getDword(header, 4)) continue;

                                    result = previousCount;
                                    int clipDataSize = getDword(header, 8);
                                    byte[] requestBuf = new byte[12];
                                    putDword(requestBuf, 0, windowInstanceId);
                                    putDword(requestBuf, 4, ttSmDataRequest);
                                    putDword(requestBuf, 8, clipDataSize);
                                    libIO(INCOMMAND_DIRECT_DATA_ASSETS_ALLOC, requestBuf.length, requestBuf);
                                    clipDataSize = 0;    // Incremental offset into clip data.
                                    int clipDataChunkCount = getDword(header, 12);
                                    for (int j = 1; j <= clipDataChunkCount; j++) {
                                        byte[] chunk = ClipboardStore.readClipFile(host + ".smclip." + j);
                                        if (chunk == null) continue;
                                        putDword(chunk, 0, windowInstanceId);
                                        putDword(chunk, 4, ttSmDataRequest);
                                        putDword(chunk, 8, clipDataSize);
                                        libIO(INCOMMAND_DIRECT_DATA_ASSETS_FILL, chunk.length, chunk);
                                        clipDataSize += chunk.length - 12;
                                    } // for
                                    libIO(INCOMMAND_DIRECT_DATA_ASSETS_RELEASE, 8, requestBuf);
                                } // if
                                i = itemCount;
                            } // if
                        } // if
                    } // if
                } // if
            } // if
        } // for

        return result;
    } // End "GetSmClipBoardData"

    private static boolean isPlainClipName(String name) {
        return !name.isEmpty()
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && name.indexOf(java.io.File.separatorChar) < 0;
    }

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
        if (!paused && frameView != null) {
            InputMethodManager inputMethodManager = SystemHelper.getInputMethodManager();
            if (inputMethodManager != null) {
                inputMethodManager.getInputMethodList();
                inputMethodManager.hideSoftInputFromWindow(frameView.getWindowToken(), 0);
            }
        }
    }

    static void HoldBlink(boolean start) {
        if (!javaQuitRequest && appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
                && appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
            if (start)
                libIO(INCOMMAND_DIRECT_HOLDBLINK_SET, 0, null);
            else
                libIO(INCOMMAND_DIRECT_HOLDBLINK_CLEAR, 0, null);
        }
    }

    public static void InstantResponse(byte[] smIdleResult) {
	int resultType = getDword(smIdleResult, 0);

        smIdle.dispatch(true, resultType, smIdleResult.length, smIdleResult, false);
	}

    public static void JavaMessage(boolean finished, int messageId, int messageParam, final String caption, String buttonText) {
        if (!paused && finished) {
            AlertDialog.Builder alert = SystemHelper.createDialogBuilder(false);
            if (messageId != 0 || messageParam != 0) {
                alert.setMessage(caption).setCancelable(true);
                alert.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        byte[] reply = new byte[8];    // no alloca() available in Java
                        putDword(reply, 0, messageId);
                        putDword(reply, 4, messageParam);
                        libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, reply.length, reply);
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                              public void onCancel(final DialogInterface dialog) {
                                                  dialog.dismiss();
                                                  byte[] reply = new byte[8];    // no alloca() available in Java
                                                  putDword(reply, 0, messageId);
                                                  putDword(reply, 4, messageParam);
                                                  libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, reply.length, reply);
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
            if (messageId != 0 || messageParam != 0) {
                byte[] reply = new byte[8];    // no alloca() available in Java
                putDword(reply, 0, messageId);
                putDword(reply, 4, messageParam);
                libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, reply.length, reply);
            }
        }
    }

	public static void OpenUrl (String urlOrig)
	{
		String scheme = "http://";
		String suffix;
		int docType = 0, dotIndex, strLength;

		strLength = urlOrig.length ();
		dotIndex = urlOrig.lastIndexOf ('.');

		do
		{
			if (dotIndex == -1)
				break;

			if (strLength - dotIndex > 5)
				break;

			suffix = urlOrig.substring (dotIndex + 1, strLength);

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

		if (!urlOrig.contains ("://"))
			urlOrig = scheme + urlOrig;

		// The length is taken again with the prefix. A known suffix makes the prefix "file://",
		// so an http address is accepted on its own.
		strLength = urlOrig.length ();

		if (strLength < 8 || !(urlOrig.substring (0, 8).compareToIgnoreCase ("https://") == 0 || urlOrig.substring (0, 7).compareToIgnoreCase (scheme) == 0 || urlOrig.substring (0, 7).compareToIgnoreCase ("http://") == 0 || urlOrig.regionMatches (true, 0, "market://", 0, 9)))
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
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onPauseKernel");
        // Runs once until paused or crashed is cleared. A quit request sets crashed instead of
        // paused, so later pause calls do nothing. The libIO call is wrapped between the two
        // setLockRequestLevel calls.
        if (!paused && !crashed) {
            if (quitRequest)
                crashed = quitRequest;
            else
                paused = true;

            AndroidVersionClass.setLockRequestLevel(LOCKREQUEST_DIALOG, true);

            if (quitRequest)
                libIO(INCOMMAND_DIRECT_SYSTEM_SAVEDATA_CRASH, 0, null);
            else
                libIO(INCOMMAND_DIRECT_SYSTEM_SAVEDATA_PAUSE, 0, null);
            AndroidVersionClass.setLockRequestLevel(LOCKREQUEST_DANGEROUS, false);
        }
    }

    public static boolean ReleaseOpenGlContext() {

        openGlLayer.releaseLayer(OGLCONTEXT_2D_MAIN);
        if ((buildType & BUILDJAVAFLAG_ARESUMEVIEWPORTWAIT) != 0) {
            openGlInitialized &= ~OGI_FULL;
            if (frameView != null) {
                FrameGarleRaClass.initSent = false;
                FrameGarleRaClass.lastHeight = 0;
                FrameGarleRaClass.lastWidth = 0;
            } // if

        } // End if
        return true;
    } // End "ReleaseOpenGlContext"

    public static void StartCLoopThread() {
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
        } while(libIO(INCOMMAND_DIRECT_GETVOLATILE_RUNSTATUS,
            0, null) < APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS);
    }

    public static void SleepIfNeeded() {}

    public static void RespondFromPopupDlg(int dialogId, int dialogArg, int buttonResult, int responseType) {
        if(responseType == 0) {
            byte[] responseData = new byte[12];
            putDword(responseData, 0, dialogId);
            putDword(responseData, 4, dialogArg);
            putDword(responseData, 8, buttonResult);
            libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, responseData);
        } else if(responseType == 131072) {
            if(GarleRaActivity.storageMode == 2) {
                if(!SystemHelper.getActivity().requestAllFilesAccess()) {
                    endit(0, 76);
                }
            } else if((GarleRaActivity.missingPermissionMask != 0) &&
                (GarleRaActivity.permissionsToRequest != null))
            {
                if(GarleRaActivity.storageMode == 3) {
                    // Drop the first two pending permissions.
                    String[] permissions = GarleRaActivity.permissionsToRequest;
                    int remaining = permissions.length - 2;
                    if(remaining > 0) {
                        String[] rest = new String[remaining];
                        System.arraycopy(permissions, 2, rest, 0, remaining);
                        GarleRaActivity.permissionsToRequest = rest;
                    } else {
                        GarleRaActivity.permissionsToRequest = null;
                    }
                }
                if(GarleRaActivity.permissionsToRequest != null) {
                    ActivityCompat.requestPermissions(SystemHelper.getActivity(),
                        GarleRaActivity.permissionsToRequest, GarleRaActivity.STOREPERM_REQ);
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
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onResumeKernel");
        if(!javaQuitRequest && paused) {
            paused = false;
            BillingBridge.setSuspended(false);
            AndroidVersionClass.setLockRequestLevel(LOCKREQUEST_DIALOG, true);
            libIO(INCOMMAND_DIRECT_SYSTEM_RESUMEDATA, 0, null);
            AndroidVersionClass.setLockRequestLevel(LOCKREQUEST_DANGEROUS, false);
            AppSpecificsBase controller = apc;
            if((controller != null) && (controller.getRunState() == 3)) {
                apc.setRunState(2);
            }
        }
    }

    static void SendAssetsHandle(String assetName, int clientDataBlockLo, int clientDataBlockHi) {
        AssetManager assets = SystemHelper.getActivity().getAssets();
        try {
            AssetFileDescriptor descriptor = assets.openFd(assetName + RESEXT);
            if(descriptor != null) {
                libResourceHandle(descriptor.getFileDescriptor(), clientDataBlockLo, clientDataBlockHi,
                    (int) descriptor.getStartOffset(), (int) descriptor.getLength());
                descriptor.close();
                return;
            }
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
        if(mode == ASIPKBD_PICK) {
            wasKeyDownFixes &= ~WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;
        }
    }

    public static boolean TooSmallMouseMove(int x1, int y1, int x2, int y2) {
        return (Math.abs(x1 - x2) <= mmDpTol) && (Math.abs(y1 - y2) <= mmDpTol);
    }

    static int TryToConstructFileDescriptorFromPermissionEntry(int smClientDataBlockLo, int smClientDataBlockHi,
        ContentResolver resolver, String fileinfosCurrentPath, String storagePath, DocumentFile treeRoot,
        String treeName, int fileinfosOpenMode, String fileToCreate)
    {
        if((storagePath == null) || !storagePath.endsWith(treeName + "/") ||
            (fileinfosCurrentPath == null) || !fileinfosCurrentPath.startsWith(storagePath))
        {
            return 0;
        }
        String relativePath = fileinfosCurrentPath.substring(storagePath.length());
        DocumentFile folder = treeRoot;

        // Walk down the folders of the relative path.
        int slashPos;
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
                descriptor = resolver.openFileDescriptor(targetUri, openMode);
            } else if(openMode.equals("w") || openMode.equals("wa") || openMode.equals("rwa")) {
                descriptor = resolver.openFileDescriptor(targetUri, "rw");
            } else {
                descriptor = null;
            }
        } catch(FileNotFoundException e) {
            descriptor = null;
        }
        int result = 3;
        if(descriptor != null) {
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
        Activity activity = SystemHelper.getActivity();
        if(activity == null) {
            return 0;
        }
        ContentResolver resolver = activity.getContentResolver();
        if(resolver == null) {
            return 0;
        }
        int method = 0;

        // Loop through the permissions
        List<UriPermission> smUris = resolver.getPersistedUriPermissions();
        if(smUris == null) {
            return 0;
        }

        int uriCount = smUris.size();
        for(int i = 0; i < uriCount; i++) {
            Uri smUri = smUris.get(i).getUri();
            if(smUri == null) {
                continue;
            }
            DocumentFile treeRoot = DocumentFile.fromTreeUri(
                activity, smUri);
            if((treeRoot == null) || !treeRoot.canRead()) {
                continue;
            }
            String treeName = treeRoot.getName();
            if(treeName == null) {
                continue;
            }
            for(int j = 0; j < FileBrowserFragment.storageCount; j++)
            {
                int methodAddon = TryToConstructFileDescriptorFromPermissionEntry(
                    smClientDataBlockLo, smClientDataBlockHi, resolver, fileinfosCurrentPath,
                    FileBrowserFragment.storagePaths[j], treeRoot, treeName, fileinfosOpenMode, fileToCreate);
                if(methodAddon < 1) {
                    continue;
                }
                if(methodAddon == 2) {
                    method = methodAddon;
                } else {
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
            if(successState &&
                (fileinfosOpenMode == 109))
            {
                if(!new File(fileinfosCurrentPath).exists()) successState = false;
            }
            if(successState)
            {
                method = TryToCreateSdCardHandle(
                    smClientDataBlockLo, smClientDataBlockHi, fileinfosCurrentPath,
                    fileinfosOpenMode, fileToCreate);
                if(method == SDCARDWRITE_SUCCESSLEVEL_FULL) return method;
                if(method != 1)
                {
                    if(AskForSdCardAccess(smClientDataBlockLo, smClientDataBlockHi,
                        fileinfosCurrentPath, fileinfosOpenMode, fileToCreate))
                    {
                        // Delayed: a storage access request is pending, so the client gets no
                        // answer yet.
                        return SDCARDWRITE_SUCCESSLEVEL_DELAYED;
                    }
                }
            }
        }
        if((smClientDataBlockLo != 0) || (smClientDataBlockHi != 0)) {
            libSdCardHandle(smClientDataBlockLo, smClientDataBlockHi,
                -1, 0);
        }
        return method;
    }

    public static String buildFilenameInCache(String fileName, boolean inCacheFolder) {
        String tempPath = getTempPath();
        if(tempPath != null) {
            AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                "GetOrPrepareStartUp temp path retrieved: " + tempPath);
            if((fileName != null) && !fileName.isEmpty()) {
                AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                    "GetOrPrepareStartUp valid intent file name retrieved: " + fileName);
                if(inCacheFolder) {
                    File tmpFolder = SystemHelper.getHomeCacheDir();
                    Log.d("SAF", "tmpFolder=" + tmpFolder.getAbsolutePath());
                    // Only the last path part is kept, as in the other branch.
                    File tmpFile = new File(tmpFolder, new File(fileName).getName());
                    Log.d("SAF", "tmpFile=" + tmpFile.getAbsolutePath());
                    if(!tmpFile.exists()) {
                        String finalPath = tmpFile.getAbsolutePath();
                        Log.d("SAF", "finalReturnString=" + finalPath);
                        return finalPath;
                    }
                } else {
                    File tmpFile = new File(tempPath, fileName);
                    String finalPath = (((buildType & BUILDJAVAFLAG_SCOPEDFS) != 0) ? tempPath + A_TMP_CNT_FILE : tempPath)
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
        byte[] commandData = new byte[4];
        putDword(commandData, 0, value);
        libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND,
            4, commandData);
    }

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
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ENDIT, logLine);
        if((buildType & BUILDJAVAFLAG_DEBUGOOM) != 0) {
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
        if(javaQuitRequest) {
            return;
        }
        javaQuitRequest = true;
        if(openGlLayer != null) {
            openGlLayer.releaseLayer(OGLCONTEXT_2D_MAIN);
        }
        DiskCleanUp();
        if(waitDlg != null) {
            wDlgHidden = 0;
            changeWaitDlg(WAITDLG_DISMISS);
        }
        if((exitCode & 0xff00) == 0xff00) {
            System.gc();
            PauseKernel(true);
            if(exitCode != 0xfff0) {
                if((guiClass != null) && (BillingBridge.outOfMemoryText != null)
                    && (BillingBridge.okText != null))
                {
                    JavaMessage(true, 0, 0, BillingBridge.outOfMemoryText, BillingBridge.okText);
                }
                return;
            }
        }
        Activity activity = SystemHelper.getActivity();
        if(activity != null) {
            if(frameView != null) {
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
            if(exitMode == DWEXIT_RESTART) {
                GarleRaActivity.restartApp();
            }
        }
    }

    public static String getConfigPath(Context con) {
        return getHomePath(con) + "Settings/";
    }

    public static int getDword(byte[] arrayToInspect, int whichStart) {
        int numPart0;
        int numPart1;
        int numPart2;
        int numPart3;
        // Bytes are signed, so each part is made unsigned first.
        numPart0 = arrayToInspect[whichStart];
        if(numPart0 < 0) {
            numPart0 += 256;
        }
        numPart1 = arrayToInspect[whichStart + 1];
        if(numPart1 < 0) {
            numPart1 += 256;
        }
        numPart2 = arrayToInspect[whichStart + 2];
        if(numPart2 < 0) {
            numPart2 += 256;
        }
        numPart3 = arrayToInspect[whichStart + 3];
        if(numPart3 < 0) {
            numPart3 += 256;
        }
        int codeValue =
            numPart0 +
                (numPart1 << 8) +
                (numPart2 << 16) +
                ((numPart3 & 0x7F) << 24);
        if((numPart3 & 0x80) != 0) {
            codeValue -= Integer.MIN_VALUE;
        }
        return codeValue;
    }

    public static String getFilenameInIntent(Intent androidIntent) {
        String fileName;
        String schemeValue;
        if(androidIntent != null) {
            schemeValue = androidIntent.getScheme();
        } else {
            schemeValue = null;
        }
        if("content".equals(schemeValue)) {
            fileName = MainGarleRaClass.getFilenameInUri(androidIntent.getData());
        } else {
            fileName = "";
        }
        return fileName;
    }

    public static void SwapOpenGlBuffers() {
        openGlLayer.globalEgl.eglSwapBuffers(openGlLayer.globalDisplay, openGlLayer.globalSurface);
    }

    public static boolean ToggleFullScreen() {
        if(
            (appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG) &&
                (appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST))
        {
            // Toggling fullscreen.
            int oldFlags = fullScreenFlags;
            fullScreenFlags &= ~FSFM_FORBIDRESIZE;
            if((oldFlags & FSFM_SETFULLSCREEN) != 0) {
                if((oldFlags & FSFM_ACTIVEFULLSCREEN) == 0) {
                    // Enter fullscreen.
                    fullScreenFlags |= FSFM_ACTIVEFULLSCREEN;
                    if((fullScreenFlags & FSFM_KEEPSCREENON) != 0) {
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
                if((oldFlags & FSFM_ACTIVEFULLSCREEN) != 0) {
                    // Leave fullscreen and show navigation bar.
                    fullScreenFlags &= ~FSFM_ACTIVEFULLSCREEN;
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
     * Action 0 shows, 1 hides and 2 dismisses and forgets the dialog. Bit 2 of
     * imeCommunicationDisabled is set only while it is shown.
     */
    public static void changeWaitDlg(int action) {
        if(waitDlg != null) {
            switch(action) {
                case WAITDLG_SHOW:
                    imeCommunicationDisabled |= IMCDF_WAITDIALOG;
                    waitDlg.show();
                    break;
                case WAITDLG_HIDE:
                    imeCommunicationDisabled &= ~IMCDF_WAITDIALOG;
                    waitDlg.hide();
                    break;
                case WAITDLG_DISMISS:
                    waitDlg.dismiss();
                    waitDlg = null;
                    imeCommunicationDisabled &= ~IMCDF_WAITDIALOG;
                    break;
            }
        } else {
            imeCommunicationDisabled &= ~IMCDF_WAITDIALOG;
        }
    }

    public static String getFilenameInUri(Uri uri) {
        String fileName = "";
        if (uri == null)
            return fileName;
        Context context = SystemHelper.getActivity();
        if (context == null)
            return fileName;

        Cursor cursor = null;
        int columnIndex;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null)
                return fileName;
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null)
                return fileName;
            cursor.moveToFirst();
            columnIndex = cursor.getColumnIndex("_display_name");
            if (columnIndex < 0 || columnIndex >= cursor.getColumnCount()) {
                cursor.close();
                return fileName;
            }
            if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_STRING) {
                cursor.close();
                return fileName;
            }
        } catch (SecurityException | CursorIndexOutOfBoundsException | IllegalStateException e) {
            if (cursor != null)
                cursor.close();
            return fileName;
        }
        try {
            fileName = cursor.getString(columnIndex);
        } catch (Exception e) {
            // keep the name found so far
        }
        cursor.close();
        return fileName;
    }

    static public String getHomePath(Context context) {
        return getRootPath(context, false) + "GarleRa/";
    }

    static public String getNotificationsDataPath(Context context) {
        return getConfigPath(context) + "ntdata/";
    }

    static public String getProgPath() {
        String absolutePath = SystemHelper.getActivity().getFilesDir().getAbsolutePath();
        if (!absolutePath.endsWith("/"))
            absolutePath += "/";
        return absolutePath;
    }

    public static String getRealPathFromContentUri(Uri uri) {
        String[] projection = {"_data"};
        String realPath = null;
        try {
            Context context = SystemHelper.getActivity();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint A: " + columnIndex);
                        String path = null;
                        if (columnIndex >= 0 && columnIndex < cursor.getColumnCount() && cursor.moveToFirst()) {
                            AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                    "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint P");
                            int type = cursor.getType(columnIndex);
                            AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                    "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint Q (FIELD_TYPE_STRING = 3) : "
                                    + type);
                            if (type == Cursor.FIELD_TYPE_STRING) {
                                AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                        "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint R");
                                try {
                                    path = cursor.getString(columnIndex);
                                } catch (Exception e) {
                                    AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                            "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint S");
                                    path = null;
                                }
                            }
                        }
                        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW,
                                "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint T");
                        realPath = path;
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint Z");
        }
        return realPath;
    }

    static public String getRootPath(Context context, boolean real) {
        File rootDir;
        if (real) {
            if (cachedBasePathReal != null)
                return cachedBasePathReal;
            rootDir = Environment.getExternalStorageDirectory();
        } else {
            if (cachedBasePathUsed != null)
                return cachedBasePathUsed;
            rootDir = Environment.getExternalStorageDirectory();
            if (isScopedAccessActive(rootDir)) {
                // With scoped storage only the app-specific external directory is usable
                if (context == null)
                    context = SystemHelper.getActivity();
                rootDir = null;
                if (context != null)
                    rootDir = context.getExternalFilesDir(null);
            }
        }

        String path = "/";
        if (rootDir != null) {
            String absolutePath = rootDir.getAbsolutePath();
            if (absolutePath != null) {
                if (!absolutePath.endsWith("/"))
                    path = absolutePath + "/";
                else
                    path = absolutePath;
            }
        }

        if (real)
            cachedBasePathReal = path;
        else
            cachedBasePathUsed = path;
        return path;
    }

    static public String getTempPath() {
        String absolutePath = SystemHelper.getActivity().getCacheDir().getAbsolutePath();
        if (!absolutePath.endsWith("/"))
            absolutePath += "/";
        return absolutePath;
    }

    public static void insertPicture(int request) {
        Intent pickerIntent;
        switch (request) {
            case 15: // image from the gallery
                pickerIntent = new Intent();
                pickerIntent.setType("image/*");
                pickerIntent.setAction(Intent.ACTION_PICK);
                break;

            case 21: // image through the document picker
                pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickerIntent.setType("image/*");
                break;

            case 16: // image from the camera
                pickerIntent = null;

                try {
                    pickerIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    if (pickerIntent.resolveActivity(SystemHelper.getActivity().getPackageManager()) != null) {
                        File outputFile = createImageFile();
                        mCurrentCameraImage = outputFile.getAbsolutePath();
                        pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(SystemHelper.getActivity(),
                                        SystemHelper.getActivity().getPackageName() + ".fileprovider",
                                        outputFile));
                    }
                }
                catch(Exception e) {
                    SystemHelper.logDebug(e.getMessage());
                    MainGarleRaClass.thisClass.cancelFileDialog(0);
                    pickerIntent = null;
                }
                break;

            default:
                pickerIntent = null;
                break;
        }
        if (pickerIntent!=null)
            SystemHelper.getActivity().startActivityForResult(
                    Intent.createChooser(pickerIntent, "Select Picture"), request);
    }

    static String getStartUpFile() {
        return startUpFile;
    }

    static void setStartUpFile(String startUpFile) {
        MainGarleRaClass.startUpFile = startUpFile;
    }

    static void loadExtPaths(byte[] data) {
        GetExtPathsFromData(data);
    }

    static public void nativePlatformPrint (final File tmpFile, final String docName, final int iCountPages) {
        PrintManager printManager = (PrintManager) SystemHelper.getActivity().getSystemService(Context.PRINT_SERVICE);
        String docFileName = new File(docName).getName();

        String pdfFileName = docFileName;
        int extensionPosition = pdfFileName.lastIndexOf('.');
        if (extensionPosition>-1)
            pdfFileName = pdfFileName.substring(0, extensionPosition);
        pdfFileName = pdfFileName + ".pdf";

        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder(pdfFileName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(iCountPages)
                .build();

        class PdfPrintAdapter extends PrintDocumentAdapter {

            final class WriteFileTask extends AsyncTask<Void, Void, Void> {

                private final ParcelFileDescriptor descriptor;
                private final WriteResultCallback   callback;
                private final CancellationSignal    cancellation;
                private File    file;
                private PageRange[]    ranges;

                public WriteFileTask(PageRange[] ranges, File file, ParcelFileDescriptor descriptor,
                                     CancellationSignal cancellation, WriteResultCallback callback) {
                    this.descriptor = descriptor;
                    this.callback = callback;
                    this.cancellation = cancellation;
                    this.ranges = ranges.clone();
                    this.file = file;
                    cancellation.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            WriteFileTask.this.cancel(true);
                        }
                    });
                }

                private Void writeFile(Void... params) {
                    Void result = null;
                    InputStream inputStream = null;
                    OutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                    byte[] buf;

                    // A null or missing source file writes nothing; the task is cancelled, so
                    // onCancelled reports the failure instead of onPostExecute a finished write.
                    if (null == file || null != file && !file.exists()) {
                        cancel(false);
                        return result;
                    }
                    try {
                        buf = new byte[8192];
                        inputStream = new FileInputStream(file);
                        int length;
                        while (!isCancelled()) {
                            length = inputStream.read(buf);
                            if (length < 0) {
                                break;
                            }
                            outputStream.write(buf, 0, length);
                        }

                        inputStream.close();
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("WriteFileAsyncTask", "Error writing PDF file", e);
                        // onCancelled reports the failure, and onPostExecute is skipped.
                        cancel(false);
                    }
                    return null;
                }

                public String rangesToString(PageRange[] aRanges) {
                    String sResult = "";

                    for (int i = 0; i < aRanges.length; i++) {
                        if (0 != i)
                            sResult += ", ";

                        int iCurrentStart = aRanges[i].getStart();
                        int iCurrentEnd = aRanges[i].getEnd();

                        if (iCurrentStart == 0 && iCurrentEnd == Integer.MAX_VALUE) {
                            if (0 < pageCount)
                                return ("1-" + pageCount);
                            else
                                return ("1");
                        }

                        sResult += (iCurrentStart + 1);
                        if (iCurrentStart != iCurrentEnd)
                            sResult += ("-" + (iCurrentEnd + 1));
                    }

                    return sResult;
                }

                protected void handleFailure(Void result) {
                    callback.onWriteFailed("Error writing PDF file");
                }

                protected void handleFinish(Void result) {
                    callback.onWriteFinished(ranges);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return writeFile(params);
                }

                protected void onCancelled(Void result) {
                    handleFailure(result);
                }

                protected void onPostExecute(Void result) {
                    handleFinish(result);
                }

                @Override
                protected void onPreExecute() {
                    if (null != file)
                        return;
                    byte[] tmpArray = new byte[1036];
                    byte[] dstArray;

                    String rangesToString = rangesToString(ranges);
                    try {
                        dstArray = rangesToString.getBytes("UTF-16LE");
                        System.arraycopy(dstArray, 0, tmpArray, 0, Math.min(dstArray.length, tmpArray.length));
                        String decodedBig = new String(tmpArray, "UTF-16LE");
                    }
                    catch (UnsupportedEncodingException uee) {
                        callback.onWriteFailed("Unsupported encoding exception");
                        return;
                    }

                    callback.onWriteFailed("Error generating PDF file");
                }
            }

            private int pageCount=0;
            private PageRange[] pageRanges = null;
            private PrintDocumentInfo docInfo = null;
            private File sourceFile = null;
            private WriteFileTask writeTask;

            PdfPrintAdapter (final int aPageCount, final PrintDocumentInfo oDocInfo, final File tempFile) {
                super();
                if ((aPageCount < 0)) {
                    throw new IllegalArgumentException("PDFPrintDocumentAdapter: incorrect amount of pages in the document");
                }
                if (null == oDocInfo) {
                    throw new IllegalArgumentException("PDFPrintDocumentAdapter: document info cannot be null");
                }

                pageCount = aPageCount;
                docInfo = oDocInfo;
                sourceFile = tempFile;
            }
            public void onLayout (PrintAttributes oldAttr, PrintAttributes newAttr, CancellationSignal signal, LayoutResultCallback callback, Bundle metaData) {
                if (signal.isCanceled())
                    callback.onLayoutCancelled();
                else
                    callback.onLayoutFinished(docInfo, true);
            }

            public void onWrite (final PageRange[] aPageRanges,
                                 final ParcelFileDescriptor outputFd,
                                 final CancellationSignal cancellationSignal,
                                 final WriteResultCallback callback)
            {
                if (!aPageRanges.equals(pageRanges)) {
                    pageRanges = aPageRanges.clone();
                    writeTask = new WriteFileTask(pageRanges, sourceFile, outputFd, cancellationSignal, callback);
                    writeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                };
            };
        }
        printManager.print(((docFileName.length() == 0)?"Document from GarleRa" : docFileName), new PdfPrintAdapter(iCountPages, info, tmpFile), null);
    }

    public static boolean isScopedAccessActive(File rootFile) {

        if ( (buildType & BUILDJAVAFLAG_SCOPEDFS) > 0) {
            // Android 10 and later
            if (null == rootFile)
                rootFile = Environment.getExternalStorageDirectory();
            if (null != rootFile && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !rootFile.canWrite())
                return true;
        }
        return false;
    }

	public static int consumeBackKeyFlag = 0;       // 2: consume the next Back KEY_UP once; any other non-zero value: consume Back keys
	
	public enum CloudService 
	{
        DROPBOX,
        EVERNOTE
    }
	
	public static void putDword(byte[] bData, int dwPos, int value)
	{
		bData[dwPos] = (byte) value;
		value >>>= 8;
		bData[dwPos + 1] = (byte) value;
		value >>>= 8;
		bData[dwPos + 2] = (byte) value;
		value >>>= 8;
		bData[dwPos + 3] = (byte) value;		
	}
	
	public static void readKeyToken(CloudService service)
	{
		String pref = null;
		int position = 0;
		
		switch(service)
		{
			case DROPBOX:
			{				
				pref = DROPBOXTOKEN;
				position = 2;
				break;
			}	
			
			case EVERNOTE:
			{				
				pref = EVERNOTETOKEN;
				position = 4;
				break;
			}
			
			default:
			{
				return;
			}
		}		
		
		PackedStringList data = new PackedStringList(ClipboardStore.readPreferenceBytes(pref));
		
		if (data.size() != 0)
		{
			try
			{
				long utc = Long.parseLong(data.get(position));
				
				if (utc > 0)
				{						
					switch(service)
					{
						case DROPBOX:
						{				
							if (data.size() != 3) return;						
							mDropboxUId = data.get(0);
							mDropboxToken  = data.get(1);						
							break;
						}	
						
						case EVERNOTE:
						{				
							if (data.size() != 5) return;														
							mEvernoteAuthToken = data.get(0);
							mEvernoteNoteStoreUrl = data.get(1);
							mEvernoteWebApiUrlPrefix = data.get(2);
							mEvernoteUserId = (int) Long.parseLong(data.get(3));
							break;
						}
					}					
				}
				
			}catch(NumberFormatException nfe)
			{
				SystemHelper.logDebug(nfe.getMessage());
			}
		}		

		if (mDropboxUId == null)
		{
			mDropboxToken = mDropboxUId = "";
		}
		
		SystemHelper.logDebug(mDropboxUId + " / " + mDropboxToken);
	}		
	
	// iTypeCode: 6 = key down, 7 = key up
	public static boolean onKeyKernel(final int iTypeCode, final int iEventKeyCode, final KeyEvent kev, final boolean bFromIme)
	{
		if (javaQuitRequest == true)
		{
			return false;
		}
		
		if (SystemHelper.isBuildFlagSet() == false)
		{
			if (kev != null)
			{
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "OnKeyKernel: " + iTypeCode + " ;w " + iEventKeyCode + " ;u " + kev.getFlags() + 
					 " ;x " + kev.getKeyCode() + " ;y " + kev.getUnicodeChar() + " ;z " + kev.getMetaState() + " ;a " + kev.describeContents() + 
					 " ;b " + kev.getAction() + " ;c " + kev.getCharacters() + " ;d " + kev.getDisplayLabel() + " ;e " + kev.getCharacters() + 
					 " ;f " + kev.isSystem() + " ;g " + kev.isAltPressed() + " ;h " + kev.isCanceled() + " ;i " + kev.isLongPress() + 
					 " ;k " + kev.isPrintingKey() + " ;l " + kev.isShiftPressed() + " ;m " + kev.isSymPressed() + " ;n " + kev.isTracking() + 
					 " ;p " + kev.getEventTime() + " ;q " + kev.getNumber()    + " ;r " + kev.getDownTime() + " ;s " + bFromIme);
				
				KeyCharacterMap.KeyData kd = new KeyCharacterMap.KeyData();				
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "DeprecatedA: " + kev.getKeyData(kd));				
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "DeprecatedB: " + kd.number + " ; " + kd.displayLabel + " ; " + kd.meta.toString());
			}
			else
			{						
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "NullCall: " + iEventKeyCode);
			}		
		}

		lastBusyJavaTime = SystemClock.uptimeMillis();
		
		if (bMainFocus == false) 
		{
			return false;
		}
		
		if (iEventKeyCode == KeyEvent.KEYCODE_MENU) 
		{
			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN)
			{
				SystemHelper.getActivity().openOptionsMenu();
			}
			
			return true;
		}
		
		ResetImeKeyCode(bFromIme, iTypeCode, iEventKeyCode, true, ASIPKBD_RESETOFFSET);	
		
		int      iKeyCode = 0;
		int		 iUniCode = 0;
		
		if (iEventKeyCode == KeyEvent.KEYCODE_CTRL_LEFT)
		{
			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN)							
			{
				metaKeyState |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
			}
			else
			{
				metaKeyState &= ~KeyEvent.META_CTRL_LEFT_ON;
				
				if ((metaKeyState & KeyEvent.META_CTRL_RIGHT_ON) == 0)
				{
					metaKeyState &= ~(KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON);
				}							
			}	
			
			iKeyCode = VK_CONTROL;
		}
		else if (iEventKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
		{
			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN)							
			{
				metaKeyState |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
			}
			else
			{
				metaKeyState &= ~KeyEvent.META_CTRL_RIGHT_ON;
				
				if ((metaKeyState & KeyEvent.META_CTRL_LEFT_ON) == 0)
				{
					metaKeyState &= ~(KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON);
				}							
			}		
			
			iKeyCode = VK_CONTROL;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeForwardDel())
		{
			iKeyCode = VK_DELETE;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodePageUp())
		{
			iKeyCode = VK_PRIOR;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodePageDown())
		{
			iKeyCode = VK_NEXT;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeMoveHome())
		{
			iKeyCode = VK_HOME;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeMoveEnd())
		{
			iKeyCode = VK_END;
		}
		else 
		{
			switch(iEventKeyCode)
			{
	    		case KeyEvent.KEYCODE_BACK:
	    		case KeyEvent.KEYCODE_ESCAPE:
	    		{
	    			iKeyCode = VK_ESCAPE;
	    			iUniCode = 27;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ENTER:
	    		{	    			
	    			iKeyCode = VK_RETURN;
	    			iUniCode = 13;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DEL:
	    		{	    			
	    			iKeyCode = VK_BACK;
	    			iUniCode = 8;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_UP:
	    		{
	    			iKeyCode = VK_UP;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_DOWN:
	    		{	    			
	    			iKeyCode = VK_DOWN;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_LEFT:
	    		{	    			
	    			iKeyCode = VK_LEFT;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_RIGHT:
	    		{	    			
	    			iKeyCode = VK_RIGHT;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_TAB:
	    		{
	    			iKeyCode = VK_TAB;
	    			iUniCode = 9;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F1:
	    		{
	    			iKeyCode = VK_F1;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F2:
	    		{
	    			iKeyCode = VK_F2;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F3:
	    		{
	    			iKeyCode = VK_F3;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F4:
	    		{
	    			iKeyCode = VK_F4;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F5:
	    		{
	    			iKeyCode = VK_F5;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F6:
	    		{
	    			iKeyCode = VK_F6;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F7:
	    		{
	    			iKeyCode = VK_F7;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F8:
	    		{	    			
	    			iKeyCode = VK_F8;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F9:
	    		{	    			
	    			iKeyCode = VK_F9;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F10:
	    		{	    			
	    			iKeyCode = VK_F10;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F11:
	    		{	    			
	    			iKeyCode = VK_F11;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F12:
	    		{	    			
	    			iKeyCode = VK_F12;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SYM:
	    		{
	    			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SYM_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SYM_ON;	    					
	    			}	
	    			
	    			iKeyCode = 0;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ALT_LEFT:
	    		{
	    			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN) 							
	    			{
	    				metaKeyState |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_ALT_LEFT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_ALT_RIGHT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = VK_MENU;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ALT_RIGHT:
	    		{
	    			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN) 							
	    			{
	    				metaKeyState |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_ALT_RIGHT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_ALT_LEFT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = VK_MENU;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SHIFT_LEFT:
	    		{
	    			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SHIFT_LEFT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_SHIFT_RIGHT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = VK_SHIFT;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    		{
	    			if (iTypeCode == INCOMMAND_QUEUE_KEYDOWN) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SHIFT_RIGHT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_SHIFT_LEFT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = VK_SHIFT;
	    			break;
	    		}
	    		
	    		default:
	    		{
	    			if ((AVCoreTextView.featureFlags & 2) != 0)
	    			{
	    				iUniCode = kev.getUnicodeChar(metaKeyState | kev.getMetaState());	    				
	    			}
	    			else
	    			{
	    				iUniCode = kev.getUnicodeChar(kev.getMetaState());
	    			}
	    			
	    			if (iUniCode == 0) 
	    			{
	    				iUniCode = kev.getUnicodeChar(0);
	    			}
	    			
	    			AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "UniChar: " + iUniCode);
	    			iKeyCode = GetKeyCodeFromUniCode(iUniCode);	    			
	    		}
			}    	
		}
		
		AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "OnKeyKernel-Send: " + iKeyCode + " ; " + iUniCode);
		
		int iModifiers = 0;
						
		if ((AVCoreTextView.featureFlags & 2) != 0)
		{			
			if ((metaKeyState & KeyEvent.META_SHIFT_ON) != 0 || kev.isShiftPressed() == true)  	    
			{
				iModifiers = VKS;
			}	
			
			if ((metaKeyState & KeyEvent.META_ALT_ON) != 0 || kev.isAltPressed() == true)  	    
			{
				iModifiers |= VKA;
			}
			
			if (kev.isCtrlPressed() == true || (SystemHelper.checkKeyboardPresent() && (metaKeyState & KeyEvent.META_CTRL_ON) != 0))
			{
				iModifiers |= VKC;
			}	
			
			if (kev.isSymPressed() == true || (metaKeyState & KeyEvent.META_SYM_ON) != 0)
			{
				iModifiers |= VKC;
			}
		}
		else
		{			
			if (kev.isShiftPressed() == true)  	    
			{
				iModifiers = VKS;
			}	
			
			if (kev.isAltPressed() == true)  	    
			{
				iModifiers |= VKA;
			}
			
			if (kev.isCtrlPressed() == true || kev.isSymPressed() == true)
			{
				iModifiers |= VKC;
			}	
		}
		
		if (((iModifiers & VKC) == 0) || (AVCoreTextView.featureFlags & 0x10) == 0 || iKeyCode == VK_RETURN || iKeyCode == VK_ESCAPE)
		{
			byte[] bData = new byte[20];
		
			putDword(bData,  0, iTypeCode);
			putDword(bData,  4, iKeyCode);
			putDword(bData,  8, iModifiers);
			putDword(bData, 12, iUniCode);
			putDword(bData, 16, kev.getRepeatCount() + 1);
			libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 20, bData);
		}
		
		if (iKeyCode == VK_ESCAPE)
		{
			if (consumeBackKeyFlag == 2)
			{
				consumeBackKeyFlag = 0;
				
				if (iTypeCode == INCOMMAND_QUEUE_KEYUP)
				{
					return true;
				}
			}
			
			if (consumeBackKeyFlag != 0)
			{
				return true;
			}
		}	
		
		return false;		
	}
	
	public static void onWindowFocusChangedKernel(final boolean hasFocus)
	{			
		HoldBlink(!hasFocus);
				
		bMainFocus = hasFocus;
		
		if (frameView != null && hasFocus)
		{
			frameView.requestFocus();
		}					
	}
	
	public static String prepareContentStartUp(final Uri uri, String cacheFileType, String fileName, boolean bAllowCreate)
	{
		AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp content handling entered.");
				
		String filePath = null;
		
		try
		{		
			boolean bFileCheckDoneAndOk = false;
			
			String iUriPath = uri.getPath();			
			
			if (iUriPath != null)
			{
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp direct iUriPath retrieved: " + iUriPath);
				
				int iFilePathIndex = iUriPath.indexOf("file://");
				
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp index of result: " + iFilePathIndex);
				
				if (iFilePathIndex != -1)
				{				
					filePath = iUriPath.substring(iFilePathIndex + 7);
					
					if (filePath != null)
					{
						File file = new File(filePath);
						
						if (file.exists() && file.canWrite())							
						{
							bFileCheckDoneAndOk = true;
							Log.d("SAF", "bFileCheckDoneAndOk filePath=" + filePath);
						}
						else
						{
							filePath = getRealPathFromContentUri(uri);
							AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp direct filePath access failure. Trying alternative.");							
						}
					}
					else
					{
						AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp direct filePath substring failure. Trying alternative.");
					}
				}
				else
				{
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp getRealPathFromContentUri going in");
					filePath = getRealPathFromContentUri(uri);
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp getRealPathFromContentUri going out");
					
					if (filePath == null)
					{						
						AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp getRealPathFromContentUri failure. Trying hack.");
						
						final int prefixLength = 14;
						
						if (iUriPath.startsWith("/external_dir/"))
						{
							filePath = iUriPath.substring(prefixLength);
							
							if (filePath != null)
							{
								filePath = MainGarleRaClass.getRootPath(null, true) + filePath;
								AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp hack A successful: " + filePath);
							}							
						}
						else if (iUriPath.startsWith("/document/primary:"))
						{
							filePath = iUriPath.substring(prefixLength + 4);
							
							if (filePath != null)
							{
								filePath = MainGarleRaClass.getRootPath(null, true) + filePath;
								AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp hack B successful: " + filePath);
							}							
						}						
					}
					
					Log.d("SAF", "filepath=" + filePath);
					
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp direct filePath format failure. Trying alternative if any.");
				}
				
				if (filePath != null)
				{
					AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp final filePath candidate: " + filePath);
					
					if (bFileCheckDoneAndOk == false)
					{
						File file = new File(filePath);
						
						if (file.exists() && file.canWrite())							
						{							
							AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp alternative file name access successful:" + filePath);
							bFileCheckDoneAndOk = true;
						}
						else
						{
							AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp alternative file name access failure:" + filePath);
						}
					}
					
					if (bFileCheckDoneAndOk)
					{
						boolean bContentDetectedAsFile = true;
						
						String iInternalPath = getRootPath(null, true);
						
						if (iInternalPath != null)
						{
							iInternalPath += "Android/data/";
							
							if (filePath.startsWith(iInternalPath) == true)
							{
								AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp file name detected as internal:" + iInternalPath);
								
								Context context;
								String packageName;
								
								// under scoped storage only files outside the own app folder are used directly
								if (isScopedAccessActive(null) == true
										&& (context = SystemHelper.getActivity()) != null
										&& (packageName = context.getPackageName()) != null
										&& filePath.startsWith(iInternalPath + packageName + "/") == false)
								{
									AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp file name detected as internal exception.");
								}
								else
								{
									bContentDetectedAsFile = false;
								}								
							}
						}
						
						if (bContentDetectedAsFile)
						{
							AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp content as file successful.");
							filePath = "0" + filePath + "*" + filePath;
						}
						else
						{
							filePath = null;
						}
					}
					else
					{
						filePath = null;
					}
				}
			}
			
			if (filePath == null)
			{
				AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp content retrieval.");
				filePath = buildFilenameInCache(fileName, bAllowCreate);
				
				Log.d("SAF", "finalReturnString=" + (filePath != null ? filePath : "null"));
				
				if (filePath != null)
				{
		        	AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp content data copy.");
					
					final int  iBlockSize  	 	  = COPYBLOCKSIZE;
					final byte[] bData 	   		  = new byte[iBlockSize];
					final Context context = SystemHelper.getActivity();
					
					if (context != null)
					{					
						final ContentResolver contentResolver = context.getContentResolver();
									
						if (contentResolver != null)
						{
							InputStream iStream = contentResolver.openInputStream(uri);
							
							if (iStream != null)
							{
								FileOutputStream oStream = new FileOutputStream(filePath);
								int           count;
								
								while ((count = iStream.read(bData)) != -1) 
								{
									oStream.write(bData, 0, count);
								}
								
								oStream.close();
								iStream.close();
							
								filePath = "1" + filePath;
								
								Log.d("SAF", "file " + filePath.toString() + " created.");							
							}
						}
					}								
				}				
			}		
		}
		catch (IOException e) 
		{
			AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_INTENTFLOW, "GetOrPrepareStartUp io exception triggered.");
		}
		
		return filePath;		
	}
	
	// bit 0 of iFlags: view as PDF, otherwise share
	public static void sendDocument(final int iFlags, final File file, final String title)
	{	
		if (file.exists() == true)
		{
			final Context context = SystemHelper.getActivity();
			
			if (context != null)
			{				
				Intent shareIntent = new Intent();				
				
				Uri fileUri = null;
				final String authority = context.getPackageName();
				
				if (authority != null)
				{
					try
					{							
						fileUri = FileProvider.getUriForFile(context, authority + ".fileprovider", file);
					}
					catch (IllegalArgumentException e)
					{
						fileUri = Uri.fromFile(file);
					}						
				}
				else
				{
					fileUri = Uri.fromFile(file);
				}
				
				if (fileUri != null)
				{		
					if ((iFlags & SENDFLAGS_PDF) != 0)
					{
						shareIntent.setAction(Intent.ACTION_VIEW);
						shareIntent.setDataAndType(fileUri, "application/pdf");
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					else
					{
						shareIntent.setAction(Intent.ACTION_SEND);
					    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		                shareIntent.setType("application/*");
					}
					
					final Intent intent = Intent.createChooser(shareIntent, file.getName());
					      
					if (intent != null)
					{
						context.startActivity(intent);
					}
				}
			}
		}
		else
		{
			SystemHelper.showMessageDialog("failed to save file.");
		}
	}
	
	public static void openCacheFile(final String name, final Uri uri)
	{		
		if (name != null)
		{
			try
			{
				String startUpString = name.substring(1);		
						
				startUpString = name + "*" + startUpString;
				
				byte[] startUpBytes = startUpString.getBytes("UTF-16LE");
				
				if (startUpBytes.length != 0)
				{					
					startUpFile = null;						
					libIO(INCOMMAND_DIRECT_DATA_STARTFILE_PASS, startUpBytes.length, startUpBytes);
				}
			} 
			catch (UnsupportedEncodingException e) 
			{			
				SystemHelper.showMessageDialog("Open file error.\r\n " + e.getMessage());
			}
		}
	}

    //--------------------------------------------

    public static ClipboardListener cbListener; //for Clipboard synchronization with the Android OS

    //---------------------------

    //----------------------------------------

    private void startWatchingExternalStorage() {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "startWatchingExternalStorage1");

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

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "startWatchingExternalStorage2");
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

        smIdle.processKernelCommands(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "MainGarleRaClassOnCreate");

        super.onCreate(savedInstanceState);

        apc.setMain(this);

        //an older object of this class is still alive: never initialize twice
        if (thisClass != null) {
            if (!javaQuitRequest) {
                PauseKernel(false);
                endit(0, 0);
            }
            return;
        }

        thisClass = this;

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
        ClipboardStore.syncClipboard();
    }

    //----------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView1");

        final View view = inflater.inflate(LayoutIds.mainFragmentLayout, container, false);

        openGlLayer = view.findViewById(ViewIds.openGlLayer);

        frameView = view.findViewById(ViewIds.frameView);
        frameView.setOnTouchListener(this);

        Looper.myQueue().addIdleHandler(realIdle); //the idle handler is added once and never removed

        mainLoopHandler.postDelayed(javaRefreshRun, JAVA_REFRESH);

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView2");

        apc.onViewAttached(view);

        class GenericMotionForwarder implements View.OnGenericMotionListener {

            MainGarleRaClass owner;

            public GenericMotionForwarder(MainGarleRaClass m) {
                owner = m;
            }

            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if (owner != null)
                    return owner.onGenericMotion(v, event);
                else
                    return false;
            }

        }

        frameView.setOnGenericMotionListener(new GenericMotionForwarder(this));

        frameView.setFocusableInTouchMode(true);

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView4");
        frameView.setOnKeyListener(this);

        if (cbListener != null) {

            Context ctx = SystemHelper.getActivity();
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
                        if (action.compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {

                            String newLocaleAsString = null;

                            //get the language identifiers from the Android locale class
                            Locale locale = Locale.getDefault();
                            if (locale != null) {
                                String language = locale.getLanguage();
                                if (language != null) {
                                    String country = locale.getCountry();
                                    if (country != null) {
                                        newLocaleAsString = "XXXX" + language + "_" + country;
                                    }
                                }
                            }

                            if (newLocaleAsString != null) {
                                try {
                                    byte[] loc16bytes = newLocaleAsString.getBytes("UTF-16LE");

                                    if (loc16bytes != null) {
                                        int byteLength = loc16bytes.length;
                                        if (byteLength >= (4 * 4)) {
                                            if (byteLength == (newLocaleAsString.length() << 1)) {

                                                //the first 4 chars are overwritten by the header
                                                MainGarleRaClass.putDword(loc16bytes, 0, INCOMMAND_QUEUE_SYSTEMLOCALECHANGE); //subfunction id for language change
                                                MainGarleRaClass.putDword(loc16bytes, 4, byteLength - (4 * 2)); //byte length of the data block without the first 2x4 bytes
                                                libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, loc16bytes.length, loc16bytes);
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

        SystemHelper.getActivity().registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        mmDpTol = (int) (getResources().getDisplayMetrics().density * MOUSEMOVE_DP_TOLERANCE);

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView5");

        if (howToOpenGarleRa == 0)
            startUpFile = GetOrPrepareStartUp(SystemHelper.getActivity().getIntent(), false);

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView6");

        startWatchingExternalStorage();

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onCreateView7");

        return (view);
    }

    //---------------------------

    @Override
    public void onDestroy() {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "Msc.onDestroy1");

        if (BillingBridge.licenseChecker != null)
            BillingBridge.licenseChecker.onDestroy();

        if (!SystemHelper.getActivity().isFinishing()) {
            endit(0, 0xfff0);
        }

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "Msc.onDestroy2");

        super.onDestroy();

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "Msc.onDestroy3");
    }

    //---------------------------------------------
    //---------------------------------------------

    public int GetSimplifiedToolTypeFromMotionEvent(MotionEvent event) {
        if (event.getPointerCount() == 1)
            return (event.getToolType(0));
        else
            return (MotionEvent.TOOL_TYPE_FINGER);
    }

    //---------------------------------------------

    //get hover and scroll events (in contrast to onTouch)
    public boolean onGenericMotion(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:

                byte[] bytesStructure;

                bytesStructure = new byte[20];
                putDword(bytesStructure, 0, INCOMMAND_QUEUE_MOUSEMOVE);
                float posX = event.getX();
                float posY = event.getY();
                putDword(bytesStructure, 4, (int) posX);
                putDword(bytesStructure, 8, (int) posY);
                putDword(bytesStructure, 12, (int) event.getEventTime());
                int flags = 512;

                int toolType = GetSimplifiedToolTypeFromMotionEvent(event);
                if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                    SystemHelper.markKeyboardPresent();
                    flags |= DWMK_MOUSE;
                }
                if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
                    flags |= DWMK_STYLUS;
                putDword(bytesStructure, 16, flags);
                libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, bytesStructure.length, bytesStructure);
                return (true);
            case MotionEvent.ACTION_SCROLL:

                int scrollWheel = (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 100.0f);

                bytesStructure = new byte[16];
                putDword(bytesStructure, 0, INCOMMAND_QUEUE_MOUSEWHEEL); //mouse wheel event
                posX = event.getX();
                posY = event.getY();
                putDword(bytesStructure, 4, (int) posX);
                putDword(bytesStructure, 8, (int) posY);
                putDword(bytesStructure, 12, scrollWheel);
                libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, bytesStructure.length, bytesStructure);
                return (true);
        }
        return (false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        //a hardware key down for left/right/backspace clears its flag
        // Only key down clears a bit; key up leaves wasKeyDownFixes alone. Left clears 0x10, right
        // clears 0x20, backspace clears 0x40.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_LEFTFLAG_EMULATED;
            else if (keyCode == KeyEvent.KEYCODE_DEL)
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_BKSPFLAG_EMULATED;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED;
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

            String[] clipLabel = new String[1];
            clipLabel[0] = "";
            availableClipBoardFormats = GetSmClipBoardData(0, 0, 0, clipLabel);

            if (checkClipContent) {
                String resultString = clipLabel[0];
                if (resultString != null) {
                    if (resultString.compareTo(BillingBridge.getAppTitle()) == 0)
                        return;
                }
            }

            clipLabel[0] = null;
            if (GetClipBoardStringIfAny() != null)
                availableClipBoardFormats |= DWCF_UNICODETEXT | DWCF_TEXT;

            if (availableClipBoardFormats != 0)
                libIO(INCOMMAND_DIRECT_INSTREAM_CLIPBOARDCHANGED, 0, null); //report clipboard changes to the native side
        }
    }

    //---------------------------------------------

    public static void writeKeyToken(MainGarleRaClass.CloudService cloudService, String uid, String token) {
        switch (cloudService) {
            case DROPBOX: {
                mDropboxUId = uid;
                mDropboxToken = token;

                PackedStringList record = new PackedStringList();
                record.add(uid);
                record.add(token);
                record.add(String.valueOf(System.currentTimeMillis())); //current time

                MainGarleRaClass.ClipboardStore.writePreferenceBytes(DROPBOXTOKEN, record.toBytes());
            }
            break;

            case EVERNOTE: {
            }
            break;
        }
    }

    public static void writeLoginInfo(MainGarleRaClass.CloudService cloudService, PackedStringList record) {
        switch (cloudService) {
            case DROPBOX: {
                if (record.size() != 2)
                    return;

                mDropboxUId = record.get(0);
                mDropboxToken = record.get(1);

                record.add(String.valueOf(System.currentTimeMillis())); //current time

                MainGarleRaClass.ClipboardStore.writePreferenceBytes(DROPBOXTOKEN, record.toBytes());
            }
            break;

            case EVERNOTE: {
                if (record.size() != 4)
                    return;

                mEvernoteAuthToken = record.get(0);
                mEvernoteNoteStoreUrl = record.get(1);
                mEvernoteWebApiUrlPrefix = record.get(2);
                mEvernoteUserId = (int) Long.parseLong(record.get(3));

                record.add(String.valueOf(System.currentTimeMillis())); //current time

                MainGarleRaClass.ClipboardStore.writePreferenceBytes(EVERNOTETOKEN, record.toBytes());
            }
            break;
        }
    }

    //------------

    public void ActivityResultHelper(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 15: { //file pick
                if (resultCode == Activity.RESULT_OK) {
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
                GarleRaActivity activity = SystemHelper.getActivity();
                if (activity != null) {
                    FileBrowserFragment fileManager = activity.getFileManagerFragment();
                    if (fileManager != null && fileManager.getGoogleDriveFileSystem() != null)
                        GoogleDriveFileSystem.instance.handleActivityResult(requestCode, resultCode, data);
                }
            }
            break; //Loginprocedure

            case 19: {
                GarleRaActivity activity = SystemHelper.getActivity();
                if (activity != null) {
                    FileBrowserFragment fileManager = activity.getFileManagerFragment();
                    if (fileManager != null) {
                        GoogleDriveFileSystem driveFileSystem = fileManager.getGoogleDriveFileSystem();
                        if (driveFileSystem != null) {
                            driveFileSystem.onActivityResult(data, resultCode);
                            if (resultCode != Activity.RESULT_OK || data == null)
                                Log.d("GoogleDrive", "Operation canceled!");
                        }
                    }
                }
            }
            break;

            case 1001:
                break;

            default: {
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

        if (allowed) {
            allowed = false;
            takeFlags = intent.getFlags();
            if ((takeFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                uri = intent.getData();
                if (uri != null) {
                    Context context = SystemHelper.getActivity();
                    if (context != null) {
                        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
                        if (dir != null) {
                            //create a test file in the granted tree and look whether it appears
                            //directly below the storage root that holds sdcFilePath
                            boolean testFileVisible = false;
                            if (dir.exists() && dir.canRead() && dir.isDirectory()) {
                                DocumentFile[] children = dir.listFiles();
                                String testName = "~smRtk";
                                for (int n = 0; n < children.length; n++) {
                                    String childName = children[n].getName();
                                    if (childName != null && childName.equals(testName))
                                        testName = testName + "X";
                                }

                                DocumentFile testFile = dir.createFile("file/smofile", testName);
                                if (testFile != null) {
                                    if (testFile.exists() && testFile.isFile()) {
                                        for (int n = 0; n < FileBrowserFragment.storageCount; n++) {
                                            if (sdcFilePath.startsWith(FileBrowserFragment.storagePaths[n])) {
                                                testName = FileBrowserFragment.storagePaths[n] + testName;
                                                if (new File(testName).exists())
                                                    testFileVisible = true;
                                                break;
                                            }
                                        }
                                    }
                                    testFile.delete();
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

        int result = 0;
        if (allowed) {
            result = TryToCreateSdCardHandle(sdcClientDataBlockLo, sdcClientDataBlockHi, sdcFilePath, sdcAccessMode, sdcExtRenDelName);
            if (result == 3) {
                DelayedJavaRequestMessageBox(true);
                sdcClientDataBlockHi = 0;
                sdcClientDataBlockLo = 0;
                sdcFilePath = null;
                sdcExtRenDelName = null;
                return;
            }
        }

        sdcFilePath = null;
        sdcExtRenDelName = null;

        if (allowed) {
            if (result < 2) {
                int blockLo = sdcClientDataBlockLo;
                if (blockLo == 0 && sdcClientDataBlockHi == 0) {
                    DelayedJavaRequestMessageBox(false);
                    return;
                }
                int blockHi = sdcClientDataBlockHi;
                sdcClientDataBlockHi = 0;
                sdcClientDataBlockLo = 0;
                libSdCardHandle(blockLo, blockHi, -1, 0);
                DelayedJavaRequestMessageBoxClearGlobals();
                return;
            }
            contentResolver.releasePersistableUriPermission(uri, takeFlags);
        }

        BillingBridge.showPopupDialog(0, 0, 262192, BillingBridge.messageCaption, BillingBridge.messageText);
    }

    //0 == switch back to main window
    //1 == additionally report "uploadsuccess"
    public void cancelFileDialog(int uploadResult) {
        // A null result is always sent first, so whoever waits on the file dialog gets a reply;
        // entries an earlier answer left (uploadFile does not clear them) are not part of it.
        BillingBridge.responseBuilder.clearPrimary();
        BillingBridge.responseBuilder.sendAnswer(null, false);

        if (uploadResult == UPLOAD_SUCCESS) {
            BillingBridge.responseBuilder.clearPrimary();
            BillingBridge.responseBuilder.setInt("uploadsuccess", 1);
            BillingBridge.responseBuilder.sendWithRevision(1110);
        }

        GarleRaActivity activity = SystemHelper.getActivity();
        if (activity == null)
            return;

        View fileManagerView = activity.findViewById(ViewIds.fileManagerContainer);
        if (fileManagerView != null)
            ((ViewGroup) fileManagerView).removeAllViews();

        if (mFileManager != null) {
            if (MainGarleRaClass.mMainTitle != null)
                mFileManager.setActionBarTitle(MainGarleRaClass.mMainTitle);
        }

        View mainView = activity.findViewById(ViewIds.mainFrame); //the main gui frame
        if (mainView != null)
            mainView.setVisibility(View.VISIBLE);

        if (fileManagerView != null)
            fileManagerView.setVisibility(View.GONE);

        Window window = activity.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        onWindowFocusChangedKernel(true);

        activity.invalidateOptionsMenu();
    }

    public String getPath(Uri uri) {
        if (uri != null) {

            String[] projection = {MediaStore.Images.Media.DATA};
            GarleRaActivity activity = SystemHelper.getActivity();
            if (activity != null) {
                Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
                if(cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        return cursor.getString(columnIndex);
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
        String release = Build.VERSION.RELEASE;
        int dotIndex = release.indexOf('.');
        String part1, part2, part3;
        if (dotIndex != -1) {
            part1 = release.substring(0, dotIndex);
            release = release.substring(dotIndex + 1);

            dotIndex = release.indexOf('.');
            if (dotIndex != -1) {
                part2 = release.substring(0, dotIndex);
                release = release.substring(dotIndex + 1);
                dotIndex = release.indexOf('.');
                if (dotIndex != -1)
                    part3 = release.substring(0, dotIndex);
                else
                    part3 = release;
            } else {
                part2 = release;
                part3 = "0";
            }
        } else {
            part1 = release;
            part2 = "0";
            part3 = "0";
        }

        int subVersion1, subVersion2, subVersion3;
        subVersion1 = 0;
        subVersion2 = 0;
        subVersion3 = 0;

        try {
            subVersion1 = Integer.parseInt(part1);
            if (subVersion1 > 99)
                subVersion1 = 99;
        } catch (NumberFormatException nfe) {
        }
        try {
            subVersion2 = Integer.parseInt(part2);
            if (subVersion2 > 99)
                subVersion2 = 99;
        } catch (NumberFormatException nfe) {
        }
        try {
            subVersion3 = Integer.parseInt(part3);
            if (subVersion3 > 99)
                subVersion3 = 99;
        } catch (NumberFormatException nfe) {
        }

        androidOsVersion = ((subVersion1 * 10000) + (subVersion2 * 100) + subVersion3); //version as a comparable decimal integer
    }

    public static class ClipboardStore {

        public static void syncClipboard() {
            // 0: nothing found, 1: ".0" file found, 2: valid ".e" file found
            int source = 0;
            File dir = new File(getClipBoardDataPath(null));
            if (!dir.exists())
                dir.mkdirs();
            String packageName = SystemHelper.getActivity().getPackageName();
            byte[] rawOld = (packageName != null) ? readClipFile(packageName + ".smclip.0") : null;
            if (rawOld != null)
                source = 1;
            if (rawOld == null) {
                rawOld = (packageName != null) ? readClipFile(packageName + ".smclip.e") : null;
                if (rawOld != null) {
                    if (getDword(rawOld, 0) == 1193046 &&  // magic number
                            getDword(rawOld, 4) == 7903932 &&  // magic number
                            getDword(rawOld, 8) == 3567 // magic number
                            )
                        source = 2;
                    else {
                        writeClipFile("e", null);
                        rawOld = null;
                    }
                }
            }
            if (rawOld != null) {
                int entryCount = getDword(rawOld, 12);
                for (int i = 1; i <= entryCount; i++)
                    writeClipFile(""+i, null);
            }
            if (source == 1) {
                writeClipFile("0", null);
            } else if (source == 2)
                writeClipFile("e", null);
        }

        public static int getCountryCode() {
            String country = Locale.getDefault().getCountry();
            String code = null;
            if (country != null) {
                country.toUpperCase();
                // entries are "code,country"
                String[] entries = SystemHelper.getActivity().getResources().getStringArray(ArrayResources.countryCodes);
                for (int i = 0; i < entries.length; i++) {
                    String[] parts = entries[i].split(",");
                    if (parts[1].trim().equals(country.trim())) {
                        code = parts[0];
                        i = entries.length;
                    }
                }
            }
            if (code != null) {
                try {
                    return Integer.parseInt(code);
                } catch (NumberFormatException nfe) {
                    return 0;
                }
            }
            return 0;
        }

        private String readCpuInfo() {
            File file = new File("/proc/cpuinfo");
            if (file.exists()) {
                StringBuilder info = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        info.append(line);
                        info.append("\n");
                    }
                    reader.close();
                } catch (IOException ioe) {
                    info = null;
                }
                if (info != null && info.toString() != null)
                    return info.toString();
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
                $byteSign[$i] = (byte)(((int)$byteSign[$i] + (int)$signature.charAt($j)) % 26 + 65);
                $i++;
                $i = $i % 30;
            }
            try {
                return "S8" + new String($byteSign, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException $eee) {
                endit(0, 74);
            }
            return "S8";
        }

        static byte[] readClipFile(String textId) {
            File file = new File(getClipBoardDataPath(null) + textId);
            if (file.exists() && (int)file.length() > 0) {
                byte[] data = new byte[(int)file.length()];
                try {
                    BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                    is.read(data);
                    is.close();
                } catch (IOException e) {}
                return data;
            }
            return null;
        }

        static void writeClipFile(String textId, byte[] byteData) {
            String packageName = SystemHelper.getActivity().getPackageName();
            if (packageName != null) {
                File file = new File(getClipBoardDataPath(null) + packageName + ".smclip." + textId);
                if (byteData != null) {
                    try (BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(file))) {
                        bs.write(byteData);
                        bs.flush();
                    } catch (IOException e) {}
                } else if (file.exists())
                    file.delete();
            }
        }

        public static int getReservedValue(int value) { return 0; }

        public static int getReservedOption(int value) { return 0; }

        public static byte[] readPreferenceBytes(String key) {
            String packageName = SystemHelper.getActivity().getPackageName();
            if (packageName != null) {
                SharedPreferences prefs = SystemHelper.getActivity().getSharedPreferences(packageName, 4);
                if (prefs != null) {
                    String value = prefs.getString(key, "");
                    if (value != null && value.compareTo("") != 0)
                        return AndroidVersionClass.decodeBytes(value);
                }
            }
            return null;
        }

        public static void writePreferenceBytes(String key, byte[] data) {
            String packageName = SystemHelper.getActivity().getPackageName();
            if (packageName != null) {
                SharedPreferences prefs = SystemHelper.getActivity().getSharedPreferences(packageName, 4);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    String value = (data != null) ? AndroidVersionClass.encodeBytes(data) : null;
                    if (value != null)
                        editor.putString(key, value);
                    else
                        editor.remove(key);
                    editor.commit();
                    System.gc();
                }
            }
        }

		public boolean dispatch(boolean aEnabled, int command, int size, byte[] data, boolean handleDialogs)
        {
			switch(command)
			{
				case OUTCOMMAND_QUEUE_GETTOTALMEMORY:
				case OUTCOMMAND_QUEUE_GETFREEMEMORY:
				{
					byte[] reply = new byte[12];

					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));
					if (command == OUTCOMMAND_QUEUE_GETTOTALMEMORY)
					{
						putDword(reply, 8, GetTotalRam());
					}
					else
					{
						ActivityManager activityManager = (ActivityManager)SystemHelper.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
						ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

						activityManager.getMemoryInfo(memInfo);
						if (memInfo.availMem > 2147483647L)
						{
							memInfo.availMem = 2147483647L;
						}
						putDword(reply, 8, (int)memInfo.availMem);
					}
					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_SMCLIPBOARDCLEAR:
				{
					syncClipboard();
				} break;

				case OUTCOMMAND_QUEUE_SMCLIPBOARDSETDATA:
				{
					int key = getDword(data, 4);

					writeClipFile("" + key, data);

					byte[] reply = new byte[16];

					putDword(reply, 0, 1193046);
					putDword(reply, 4, 7903932);
					putDword(reply, 8, 3567);
					putDword(reply, 12, key);
					writeClipFile("e", reply);
				} break;

				case OUTCOMMAND_QUEUE_SMCLIPBOARDACTIVATE:
				{
					writeClipFile("0", data);
					writeClipFile("e", null);

					String packageName = SystemHelper.getActivity().getPackageName();
					if (packageName != null)
					{
						Uri uri = Uri.parse("smdata://" + packageName);
						if (uri != null)
						{
							String clipString;

							if (getDword(data, 16) != 0)
							{
								clipString = GetClipBoardStringIfAny();
							}
							else
							{
								clipString = null;
							}

							ClipDescription description = (clipString != null)
									? new ClipDescription(BillingBridge.getAppTitle(), new String[]{"text/plain", "data/smdata"})
									: new ClipDescription(BillingBridge.getAppTitle(), new String[]{"data/smdata"});
							ClipData clipData = new ClipData(description, new ClipData.Item(clipString, null, uri));
							clipBoard.setPrimaryClip(clipData);
						}
					}
				} break;

				case OUTCOMMAND_QUEUE_BEEP:
				{
					ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
					int tone;

					switch(getDword(data, 4))
					{
						case 16:
						{
							tone = 1;
						} break;

						case 32:
						{
							tone = 15;
						} break;
						case 48:
						{
							tone = 12;
						} break;
						case 64:
						{
							tone = 7;
						} break;
						default:
						{
							tone = 4;
						} break;
					}

					toneGenerator.startTone(tone, getDword(data, 8));
				} break;

				case OUTCOMMAND_QUEUE_TERMINATE:
				{
					int exitMode = getDword(data, 4);

					while(libIO(INCOMMAND_DIRECT_GETVOLATILE_RUNSTATUS, 0, null) < APPINITSTAGE_ANDMACIP_AFTERCFINISH)
					{
						SleepIfNeeded();
					}

					endit(exitMode, 0);
					return false;
				}

				case OUTCOMMAND_QUEUE_SETSIPMODE:
				{
					int sflags, baseFlags;
					byte mode = data[4];

					// The mask 0x709f clears the input class bits (0xf), the number and text
					// password variations (0x10, 0x80) and the 0x1000, 0x2000 and 0x4000 flag
					// bits. This lets the new mode replace the old one. 0x20000 is the multi-line
					// text flag, and 0x24000 adds capitalised sentences to it.
					baseFlags = frameView.getInputType() & ~0x709f;
					sflags = 0x20000 | baseFlags;

					if((mode & SIPMODE_FLAG_CAPSENTENCES) != 0)
					{
						sflags = 0x24000 | baseFlags;
					}
					if((mode & SIPMODE_FLAG_PASSWORD) != 0)
					{
						switch(mode & SIPMODE_TYPEMASK)
						{
							case SIPMODE_NUMPOSITIVE:
							case SIPMODE_NUMINTEGER:
							case SIPMODE_NUMFLOAT:
							{
								sflags |= 0x10;
							} break;

							default:
							{
								sflags |= 0x80;
							} break;
						}
					}

					switch(mode & SIPMODE_TYPEMASK)
					{
						case SIPMODE_NUMPOSITIVE:
						{
							frameView.setInputType(sflags | 2);
						} break;

						case SIPMODE_NUMINTEGER:
						{
							frameView.setInputType(sflags | 0x1002);
						} break;

						case SIPMODE_NUMFLOAT:
						{
							frameView.setInputType(sflags | 0x3002);
						} break;

						case SIPMODE_NUMALPHA:
						{
							frameView.setInputType(sflags | 1);
							frameView.setRawInputType(sflags | 0x3002);
							CharSequence currentText = frameView.getText();
							frameView.setText(currentText);
						} break;

						default:
						{
							frameView.setInputType(sflags | 1);
						} break;
					}
				} break;

				case OUTCOMMAND_QUEUE_GETRESOURCEHANDLE:
				{
					// The string follows a 16-byte header, so size must be at least 16. It is
					// decoded with the platform default charset, unlike the UTF-16LE strings in
					// the other cases.
					int strLen = size - 16;
					byte[] txtBuf = new byte[strLen];
					System.arraycopy(data, 16, txtBuf, 0, strLen);

					SendAssetsHandle(new String(txtBuf), getDword(data, 8), getDword(data, 12));
				} break;

				case OUTCOMMAND_QUEUE_GETENVIRONMENT:
				{
					try {
						int strLen;
						byte[] txtBuf;
						clientControlFlags = getDword(data, 4);
						frameView.applyEditMode();
						frameView.sendConfiguration(true, null);

						txtBuf = getProgPath().getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(INCOMMAND_DIRECT_DATA_PROGPATH_PASS, strLen, txtBuf);

						txtBuf = getConfigPath(null).getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(INCOMMAND_DIRECT_DATA_CFGPATH_PASS, strLen, txtBuf);

						txtBuf = Build.BRAND.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						if (strLen != 0)
						{
							libIO(INCOMMAND_DIRECT_DATA_DEVICEBRAND_PASS, strLen, txtBuf);
						}

						txtBuf = Build.MODEL.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						if (strLen != 0)
						{
							libIO(INCOMMAND_DIRECT_DATA_DEVICENAME_PASS, strLen, txtBuf);
						}
						String uStr = buildDeviceSignature();
						if((uStr != null) && ((txtBuf = uStr.getBytes("UTF-16LE"))!=null) && ((strLen = txtBuf.length) != 0))
						{
							libIO(INCOMMAND_DIRECT_DATA_DEVICEID_PASS, strLen, txtBuf);
						}

						byte[] reply = new byte[4];
						int _l = isScopedAccessActive(null) ? 0x80000001 : 0x80000000;
						if (GetGooglePlayAvailabilityLevel(null) >= 63) { _l |= 2; }

						putDword(reply, 0, _l);
						libIO(INCOMMAND_DIRECT_DATA_EXTRAINFO_PASS, 4, reply);

						if (getStartUpFile() != null)
						{
							txtBuf = getStartUpFile().getBytes("UTF-16LE");
							strLen = txtBuf.length;
							if (strLen != 0)
							{
								libIO(INCOMMAND_DIRECT_DATA_STARTFILE_PASS, strLen, txtBuf);
							}

							setStartUpFile(null);
						}

						txtBuf = getTempPath().getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(INCOMMAND_DIRECT_DATA_TMPPATH_PASS, strLen, txtBuf);

						txtBuf = getHomePath(null).getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(INCOMMAND_DIRECT_DATA_DATPATH_PASS, strLen, txtBuf);

						String countryName = Locale.getDefault().getCountry();
						String langString = Locale.getDefault().getLanguage() + "_" + countryName;

						txtBuf = langString.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(INCOMMAND_DIRECT_DATA_LOCSTRING_PASS, strLen, txtBuf);

						byte[] locData = new byte[12];
						byte usesMetricUnits;

						// Only these four countries set usesImperialUnits to true. The byte at offset 4
						// carries the opposite value.
						if (!countryName.equals("US") && !countryName.equals("GB") && !countryName.equals("MM") && !countryName.equals("LR"))
						{
							BillingBridge.usesImperialUnits = false;
							usesMetricUnits = (byte)1;
						}
						else
						{
							BillingBridge.usesImperialUnits = true;
							usesMetricUnits = (byte)0;
						}

						putDword(locData, 0, getCountryCode());
						locData[4] = usesMetricUnits;
						locData[7] = (byte)(GarleRaActivity.deniedPermissionBits & 0xFF);
						putDword(locData, 8, GarleRaActivity.firstDeniedResult);

						libIO(INCOMMAND_DIRECT_DATA_LOCDATA_PASS, 12, locData);

						DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(SystemHelper.getActivity());
						SimpleDateFormat dateFormat = (SimpleDateFormat)android.text.format.DateFormat.getLongDateFormat(SystemHelper.getActivity());
						txtBuf = (dateFormat.toPattern() + " " + ((SimpleDateFormat)timeFormat).toPattern()).getBytes("UTF-16LE");

						if (txtBuf != null)
						{
							libIO(INCOMMAND_DIRECT_DATA_LOCDATE_LONG_PASS, txtBuf.length, txtBuf);
						} else
						{
							libIO(INCOMMAND_DIRECT_DATA_LOCDATE_LONG_PASS, 0, null);
						}

						dateFormat = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(SystemHelper.getActivity());
						txtBuf = (dateFormat.toPattern() + " " + ((SimpleDateFormat)timeFormat).toPattern()).getBytes("UTF-16LE");

						if (txtBuf != null)
						{
							libIO(INCOMMAND_DIRECT_DATA_LOCDATE_SHORT_PASS, txtBuf.length, txtBuf);
						} else
						{
							libIO(INCOMMAND_DIRECT_DATA_LOCDATE_SHORT_PASS, 0, null);
						}

						NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

						((DecimalFormat)numberFormat).setGroupingSize(1);
						numberFormat.setGroupingUsed(true);
						txtBuf = (numberFormat.format(11.1) + " ").getBytes("UTF-16LE");
						txtBuf[txtBuf.length - 1] = 0;
						txtBuf[txtBuf.length - 2] = 0;
						libIO(INCOMMAND_DIRECT_DATA_NUMINFO_F_PASS, txtBuf.length, txtBuf);

						//  currency symbol
						Currency currency = Currency.getInstance(Locale.getDefault());

						txtBuf = currency.getSymbol().getBytes("UTF-16LE");
						libIO(INCOMMAND_DIRECT_DATA_CURINFO_G_PASS, txtBuf.length, txtBuf);

						//  currency pattern
						DecimalFormat currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(Locale.getDefault());

						txtBuf = (currencyFormat.toPattern()).getBytes("UTF-16LE");
						libIO(INCOMMAND_DIRECT_DATA_CURINFO_F_PASS, txtBuf.length, txtBuf);

						libIO(INCOMMAND_DIRECT_DATA_SIMPLEDIRECTCALL_PASS, 16, data);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 7);
						return false;
					}
				} break;

				case OUTCOMMAND_QUEUE_GETRESOURCEFILES:
				{
					int strLen, count;
					AssetManager assetManager = SystemHelper.getActivity().getAssets();
					String[] files = null;
					String fontFilesList;

					try
					{
						files = assetManager.list("");
						fontFilesList = new String("#####");   //  room for two dwords and the count byte
						count = 0;

						for(int i=0, to=files.length; i<to; i++)
						{
							boolean bAppendFontFile = files[i].endsWith(RESEXT);

							if(bAppendFontFile)
							{
								boolean bFound = (files[i].endsWith(".pfa.mp3") || files[i].endsWith(".pfb.mp3") ||
                                        files[i].endsWith(".ttc.mp3") || files[i].endsWith(".ttf.mp3") ||
										files[i].endsWith(".otf.mp3"));

								bAppendFontFile = bFound;
							}

							if(bAppendFontFile)
							{
								String fileName = files[i];
								fileName = fileName.substring(0, fileName.length() - 4);

								fontFilesList += fileName;
								fontFilesList += "#";
								count++;
							}
						}

						byte[] filesBuf;
						try
						{
							filesBuf = fontFilesList.getBytes("UTF-16LE");

							putDword(filesBuf, 0, getDword(data, 8));
							putDword(filesBuf, 4, getDword(data, 12));
							filesBuf[8] = (byte)count;

							strLen = filesBuf.length;
							libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, strLen, filesBuf);
						}
						catch(java.io.UnsupportedEncodingException e)
						{
							endit(0, 8);
							return false;
						}
					}
					catch(IOException e)
					{
						endit(0, 9);
						return false;
					}
				} break;

				case OUTCOMMAND_QUEUE_OPENSDCARDFILE:
				{
					try
					{
						if (size > 16)
						{
							int strLen = size - 16;
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, 16, txtBuf, 0, strLen);
							String fn = new String(txtBuf, "UTF-16LE");

							SendSdCardFileHandle(getDword(data, 8), getDword(data, 12), fn, getDword(data, 4), null);
							break;
						}
						libSdCardHandle(getDword(data, 8), getDword(data, 12), -1, 0);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 20);
					}
				} break;

				case OUTCOMMAND_QUEUE_RENDELSDCARDFILE:
				{
					if (size > 20)
					{
						try
						{
							String s = "";
							int strLen = getDword(data, 4);
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, 20, txtBuf, 0, strLen);
							String fn = new String(txtBuf, "UTF-16LE");

							int strLen2 = getDword(data, 16);
							if (strLen2 != 0)
							{
								byte[] txtBuf2 = new byte[strLen2];
								System.arraycopy(data, strLen + 20, txtBuf2, 0, strLen2);
								s = new String(txtBuf2, "UTF-16LE");
							}
							SendSdCardFileHandle(getDword(data, 8), getDword(data, 12), fn, 109, s);
						}
						catch(java.io.UnsupportedEncodingException e)
						{
							endit(0, 20);
						}
					}
					else
					{
						libSdCardHandle(getDword(data, 8), getDword(data, 12), -1, 0);
					}
				} break;

				case 30:
				{
					try
					{
						int count = getDword(data, 4);
						int lenPos = 8;
						int strPos = (count << 2) + 8;

						BillingBridge.stringTable = new String[count];
						for (int i = 0; i < count; i++)
						{
							int strLen = getDword(data, lenPos);
							lenPos += 4;
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, strPos, txtBuf, 0, strLen);
							BillingBridge.stringTable[i] = new String(txtBuf, "UTF-16LE");
							strPos += strLen;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 70);
					}
				} break;

				case OUTCOMMAND_QUEUE_CHANGECASE:
				{
					int charCode = getDword(data, 4);

					String s;

					if ((charCode & 0x10000) != 0)
					{
						charCode &= 0xFFFF;
						s = Character.toString ((char)charCode).toUpperCase();
					} else
					{
						s = Character.toString((char) charCode).toLowerCase();
					}

					if (s.length() == 1) {	//  the case mapping may yield more than one char
						charCode = s.charAt(0);
					}

					byte[] reply = new byte[12];

					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));
					putDword(reply, 8, charCode);
					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_COMPARESTRINGSWITHLOCALE:
				{
					int strLen, strLen2, compare;
					boolean bCaseSensitive;
					byte[] txtBuf, txtBuf2;
					String s1, s2;

					try
					{
						bCaseSensitive = (getDword(data, 4) != 0);
						strLen = getDword(data, 16);
						strLen2 = getDword(data, 20);
						txtBuf = new byte[strLen];
						System.arraycopy(data, 24, txtBuf, 0, strLen);
						s1 = new String(txtBuf, "UTF-16LE");
						txtBuf2 = new byte[strLen2];
						System.arraycopy(data, 24 + strLen, txtBuf2, 0, strLen2);
						s2 = new String(txtBuf2, "UTF-16LE");

						Collator collator = Collator.getInstance();
						if (collator != null)
						{
							if (bCaseSensitive)
							{
								collator.setStrength(Collator.IDENTICAL);
							}
							else
							{
								collator.setStrength(Collator.SECONDARY);
							}
							compare = collator.compare(s1, s2);
						}
						else if (bCaseSensitive)
						{
							compare = s1.compareTo(s2);
						}
						else
						{
							compare = s1.compareToIgnoreCase(s2);
						}

						if (compare < -1) compare = -1;
						else if (compare > 1) compare = 1;

						byte[] reply = new byte[12];

						putDword(reply, 0, getDword(data, 8));
						putDword(reply, 4, getDword(data, 12));
						putDword(reply, 8, compare);
						libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 72);
					}
				} break;

				case OUTCOMMAND_QUEUE_GETCASEARRAYS:
				{
					int byteLength;
					byte[] txtBuf = null, txtBuf2 = null;
					String s1, s2;

					try
					{
						byteLength = getDword(data, 4);
						byteLength <<= 1;
						txtBuf = new byte[byteLength];
						txtBuf2 = new byte[byteLength];
						System.arraycopy(data, 24, txtBuf, 0, byteLength);
						System.arraycopy(data, 24 + byteLength, txtBuf2, 0, byteLength);
						s1 = new String(txtBuf, "UTF-16LE");
						s2 = new String(txtBuf2, "UTF-16LE");
						s1 = s1.toUpperCase();
						byte[] reply = null;

						if (s1 != null)
						{
							s2 = s2.toLowerCase();

							if (s2 != null)
							{
								txtBuf = s1.getBytes("UTF-16LE");

								if (txtBuf != null)
								{
									txtBuf2 = s2.getBytes("UTF-16LE");

									if (txtBuf2 != null)
									{
										reply = new byte[8 + txtBuf.length + txtBuf2.length];

										putDword(reply, 0, getDword(data, 8));
										putDword(reply, 4, getDword(data, 12));

										System.arraycopy(txtBuf, 0, reply, 8, txtBuf.length);
										System.arraycopy(txtBuf2, 0, reply, 8 + txtBuf.length, txtBuf2.length);
										libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, 8 + txtBuf.length + txtBuf2.length, reply);
									}
								}
							}
						}
						if (reply == null)
						{
							libIO(INCOMMAND_DIRECT_DATA_ASSETS_RELEASE, 0, null);
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 73);
						break;
					}
				} break;

				case OUTCOMMAND_QUEUE_QUERYSIPOPEN:
				{
					byte[] reply = new byte[12];
					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));
					putDword(reply, 8, 0);

					Activity activity = SystemHelper.getActivity();
					if (activity != null)
					{
						Window window = activity.getWindow();
						if (window != null)
						{
							View view = window.getDecorView();
							if (view != null)
							{
								WindowInsets insets = view.getRootWindowInsets();
								if (insets != null)
								{
									WindowInsetsCompat wrapped = WindowInsetsCompat.toWindowInsetsCompat(insets);
									if (wrapped != null && wrapped.isVisible(WindowInsetsCompat.Type.ime()))
									{
										putDword(reply, 8, 1);
									}
								}
							}
						}
					}
					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_SETSYSTEMCURSOR:
				{
					switch(getDword(data, 4))
					{
						case IDI_SYS_ARROW:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_ARROW);
						} break;

						case IDI_SYS_WAIT:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_WAIT);
						} break;

						case IDI_SYS_CROSS:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_CROSSHAIR);
						} break;

						case IDI_SYS_WE:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
						} break;

						case IDI_SYS_NS:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
						} break;

						case IDI_SYS_NWSE:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
						} break;

						case IDI_SYS_NESW:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
						} break;

						case IDI_SYS_IBEAM00:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TEXT);
						} break;

						case IDI_SYS_IBEAM90:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_VERTICAL_TEXT);
						} break;

						default:
						{
							FrameGarleRaClass.customPointerIcon = null;
						} break;
					}
				} break;

				case OUTCOMMAND_QUEUE_SETCUSTOMCURSOR:
				{
					int targetWidth, targetHeight, szX, szY, hotX, hotY, byteCount, count;
					IntBuffer pixelInts;

					szX = getDword(data, 4);
					szY = getDword(data, 8);
					hotX = getDword(data, 12);
					hotY = getDword(data, 16);
					targetWidth = getDword(data, 20);
					targetHeight = getDword(data, 24);
					// Pixels are 4-byte ints, so a 32x32 cursor needs 1024 ints, which is 4096
					// bytes starting at offset 28. If the image size differs from the target size
					// targetWidth by targetHeight, the bitmap is scaled to that size.
					count = szX * szY;
					byteCount = count << 2;
					ByteBuffer pixelBytes = ByteBuffer.wrap(data, 28, byteCount);

					Bitmap bmp;
					do
					{
						bmp = null;
						if ((pixelBytes == null) || (pixelBytes.remaining() != byteCount)) break;
						pixelBytes.order(ByteOrder.LITTLE_ENDIAN);
						pixelInts = pixelBytes.asIntBuffer();
						if ((pixelInts ==null) || (pixelInts.remaining() != count)) break;
						int[] pixels = new int[count];
						pixelInts.get(pixels);
						bmp = Bitmap.createBitmap(pixels, szX, szY, Bitmap.Config.ARGB_8888);
						if (bmp == null) break;
						if ((szX != targetWidth) || (szY != targetHeight))
						{
							bmp = scaleBitmap(bmp, targetWidth, targetHeight);
						}
					} while (false);
					if(bmp == null) break;
					FrameGarleRaClass.customPointerIcon = PointerIcon.create(bmp, hotX, hotY);
				} break;

				case OUTCOMMAND_QUEUE_SETMAINTITLE:
				{
					// The title runs from offset 4 to size as UTF-16LE.
					int capLen = size - 4;

					try {
						byte[] cap = new byte[capLen];
						System.arraycopy(data, 4, cap, 0, capLen);
						mMainTitle = new String(cap, "UTF-16LE");

						ActionBar actionBar = SystemHelper.getActivity().getActionBar();
						if (actionBar != null)
						{
							actionBar.setTitle(mMainTitle);
						}
					}
					catch (java.io.UnsupportedEncodingException e) {
						endit(0, 13);
					}

				} break;

				case OUTCOMMAND_QUEUE_OOM:
				{
					JavaMessage(handleDialogs, 0,0, BillingBridge.outOfMemoryText, BillingBridge.okText);
					return false;
				}

				case OUTCOMMAND_QUEUE_PASSLOCALIZEDSTRINGS:
				{
					int strLen, pos, stringIndex, i, count;
					byte[] txtBuf;

					txtBuf = null;
					stringIndex = 0;
					strLen = 0;
					i = 4;
					pos = 4;

					try
					{
						while(i < size - 1)
						{
							if((data[i] == 0) && (data[i+1] == 0))
							{
								strLen = i - pos;
								txtBuf = new byte[strLen];
								count = 0;
								boolean bWaitForIgnoreChars = true;

								//  a single '&' is dropped, "&&" gives one '&'
								while(pos < i)
								{
									byte lowByte, highByte;

									lowByte = data[pos];
									highByte = data[pos + 1];
									pos += 2;

									if(bWaitForIgnoreChars && (lowByte == 38) && (highByte == 0))
									{
										bWaitForIgnoreChars = false;
										continue;
									}

									txtBuf[count++] = lowByte;
									txtBuf[count++] = highByte;
									bWaitForIgnoreChars = true;
								}
								pos += 2;

								switch(stringIndex)
								{
									case 0:
									{
										BillingBridge.appName = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 1:
									{
										BillingBridge.secondAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 2:
									{
										BillingBridge.outOfMemoryText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 3:
									{
										BillingBridge.fourthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 4:
									{
										BillingBridge.fifthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 5:
									{
										BillingBridge.okText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 6:
									{
										BillingBridge.seventhAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 7:
									{
										BillingBridge.eighthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 8:
									{
										BillingBridge.ninthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 9:
									{
										BillingBridge.tenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 10:
									{
										BillingBridge.eleventhAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 11:
									{
										BillingBridge.twelfthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 12:
									{
										BillingBridge.thirteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 13:
									{
										BillingBridge.waitMessageText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 14:
									{
										BillingBridge.toast = Toast.makeText(SystemHelper.getActivity(), new String(txtBuf, 0, count, "UTF-16LE"), Toast.LENGTH_LONG);
									} break;

									case 15:
									{
										BillingBridge.sixteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 16:
									{
										BillingBridge.seventeenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 17:
									{
										BillingBridge.eighteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 18:
									{
										BillingBridge.nineteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;
								}

								stringIndex++;
							}
							i += 2;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 15);
						return false;
					}
				} break;

				case OUTCOMMAND_QUEUE_ASKFORREVIEW:
				{
					AskForReview();
				} break;

				case OUTCOMMAND_QUEUE_GETSTORAGESTATUS:
				{
					byte[] reply = new byte[12];
					updateExternalStorageState();
					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));
					putDword(reply, 8, esStatus);
					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_GETCLIPBOARDSTATUS:
				{
					byte[] reply = new byte[12];
					int requestedFormat = getDword(data, 4);

					if(requestedFormat == DWCF_TARGETS)
					{
						if(availableClipBoardFormats != 0) reply[8] = 1;
					}
					else if((requestedFormat & availableClipBoardFormats) != 0) reply[8] = 1;

					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));

					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_GETCLIPBOARDDATA:
				{
					int clipFormat;

					try {
						clipFormat = getDword(data, 4);
						if (clipFormat != 0) {
							if ((clipFormat & (DWCF_TEXT | DWCF_UNICODETEXT)) == 0) {
								clipFormat = GetSmClipBoardData(clipFormat, getDword(data, 8), getDword(data, 12), null);
							}
							else {
								String clipString = GetClipBoardStringIfAny();

								if (clipString != null) {
									byte[] txtBuf = ("####" + clipString + "#").getBytes("UTF-16LE");

									putDword(txtBuf, 0, getDword(data, 8));
									putDword(txtBuf, 4, getDword(data, 12));

									txtBuf[txtBuf.length - 2] = 0;
									libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, txtBuf.length, txtBuf);
								} else {
									clipFormat = 0;
								}
							}
						} else {
							clipFormat = 0;
						}
					} catch(java.io.UnsupportedEncodingException e) {
						clipFormat = 0;
					}
					if (0 == clipFormat) {
						byte[] reply = new byte[8];
						putDword(reply, 0, getDword(data, 8));
						putDword(reply, 4, getDword(data, 12));
						libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, 8, reply);
					}
				} break;

				case OUTCOMMAND_QUEUE_SETCLIPBOARDDATA:
				{
					int strLen = size - 4;
					try
					{
						byte[] txtBuf = new byte[strLen];
						String copiedString;

						System.arraycopy(data, 4, txtBuf, 0, strLen);
						copiedString = new String(txtBuf, "UTF-16LE");

						clipBoard.setPrimaryClip(ClipData.newPlainText(BillingBridge.getAppTitle(), copiedString));
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 21);
					}
					catch(Exception e)
					{}
				} break;

				case OUTCOMMAND_QUEUE_JAVAMESSAGE:
				{
					try {
						int strLen2, strLen;
						byte[] txtBuf;
						String part, message;

						strLen2 = getDword(data, 4);
						strLen = getDword(data, 16);
						part = message = new String("System Error");

						if (strLen2 > 0) {
							txtBuf = new byte[strLen2];
							System.arraycopy(data, 20, txtBuf, 0, strLen2);
							part = new String(txtBuf, "UTF-16LE");

							message = message + " - ";
							message = message + part;
						}
						if (strLen > 0) {
							txtBuf = new byte[strLen];
							System.arraycopy(data, 20 + strLen2, txtBuf, 0, strLen);
							part = new String(txtBuf, "UTF-16LE");

							message = message + "\n";
							message = message + part;
						}
						JavaMessage(handleDialogs, getDword(data, 8), getDword(data, 12), message, BillingBridge.okText);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 22);
					}
				} break;

				case OUTCOMMAND_QUEUE_EXEC:
				{
					if (handleDialogs) {
						int strLen = size - 8;
						try {
							byte[] txtBuf = new byte[strLen];

							System.arraycopy(data, 8, txtBuf, 0, strLen);
							String target = new String(txtBuf, "UTF-16LE");
							if (getDword(data, 4) != DWEXEC_EXPLORER) {
								OpenUrl(target);
							} else {
								Uri uri = null;

								if (!target.contains("://")) target = "file://" + target;
								uri = Uri.parse(target);

								if (uri != null) {
									Intent intent = new Intent(Intent.ACTION_VIEW);

									intent.setDataAndType(uri, "vnd.android.document/directory");
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									try {
										if (intent.resolveActivity(SystemHelper.getActivity().getPackageManager()) != null) {
											SystemHelper.getActivity().startActivity(intent);
										}

									} catch (ActivityNotFoundException anf) {}
								}
							}
						} catch(java.io.UnsupportedEncodingException e) {
							endit(0, 35);
						}
					}
				} break;

				case OUTCOMMAND_QUEUE_ANDCOMM_SIMPLE:
				{
					int smsg, state;

					BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, data);
					smsg = BillingBridge.responseBuilder.getSecondaryRevision();
					state = apc.getSipState(smsg);

					if(state == 0)
					{
						state = BillingBridge.handleQueryCommand(smsg);
						if (state == 0)
							state = getReservedValue(smsg);
					}

					if(state != 2)
					{
						BillingBridge.responseBuilder.clearSlot(ParamBundle.secondarySlot);
					}
				} break;

				case OUTCOMMAND_QUEUE_SETWAIT:
				{
					try
					{
						switch(data[4])
						{
							case DWPROGRESS_INIT:
							{
								String title = "";
								String msg;
								int pos = 12;
								int strLen;

								if(waitDlg != null)
								{
									changeWaitDlg(WAITDLG_DISMISS);
								}

								strLen = getDword(data, 8);
								if(strLen > 0)
								{
									byte[] txtBuf = new byte[strLen];
									System.arraycopy(data, 12, txtBuf, 0, strLen);
									title = new String(txtBuf, "UTF-16LE");
									pos = 12 + strLen;
								}

								strLen = getDword(data, pos);
								pos += 4;
								if(strLen > 0)
								{
									byte[] txtBuf = new byte[strLen];
									System.arraycopy(data, pos, txtBuf, 0, strLen);
									msg = new String(txtBuf, "UTF-16LE");
								}
								else
								{
									msg = BillingBridge.waitMessageText;
								}

								byte progress = data[5];
								waitDlg = new ProgressDialog(SystemHelper.getActivity());
								waitDlg.setTitle(title);
								waitDlg.setMessage(msg);
								waitDlg.setIcon(SystemHelper.getActivity().getApplicationInfo().icon);
								waitDlg.setMax(100);
								if(progress > 100)
								{
									waitDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  //  no dimming behind
									waitDlg.setIndeterminate(true);
								}
								else
								{
									waitDlg.setIndeterminate(false);
									waitDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									waitDlg.setProgress(progress);
								}

								if(data[6] != 0)
								{
									waitDlg.setCancelable(true);
									waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface di)
										{
											libIO(INCOMMAND_DIRECT_DATA_CANCELOPERATION, 0, null);
										}
									});
								}
								else
								{
									waitDlg.setCancelable(false);
								}

								wDlgHidden = 0;
								changeWaitDlg(WAITDLG_SHOW);
							} break;

							case DWPROGRESS_UPDATE:
							{
								if(waitDlg != null)
								{
									waitDlg.setProgress(data[5]);
								}
							} break;

							case DWPROGRESS_END:
							{
								if(waitDlg != null)
								{
									wDlgHidden = 0;
									changeWaitDlg(WAITDLG_DISMISS);
								}
							} break;

							case DWPROGRESS_HIDE:
							{
								if(wDlgHidden == 0)
								{
									changeWaitDlg(WAITDLG_HIDE);
								}
								wDlgHidden++;
							} break;

							case DWPROGRESS_SHOW:
							{
								if(wDlgHidden > 0)
								{
									if(--wDlgHidden == 0)
									{
										changeWaitDlg(WAITDLG_SHOW);
									}
								}
							} break;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 44);
					}
				} break;

				case OUTCOMMAND_QUEUE_SETFULLSCREEN:
					if(data[4] != 0) fullScreenFlags |= FSFM_SETFULLSCREEN;
					else fullScreenFlags &= ~FSFM_SETFULLSCREEN;
					if(data[5] != 0) fullScreenFlags |= FSFM_KEEPSCREENON;
					else fullScreenFlags &= ~FSFM_KEEPSCREENON;
					ToggleFullScreen();
					break;

				case OUTCOMMAND_QUEUE_ANDCOMM_FEEDBACK:
				{
					int smsg, state = 0;

					BillingBridge.responseBuilder.clearSlot(ParamBundle.primarySlot);
					BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, data);
					smsg = BillingBridge.responseBuilder.getSecondaryRevision();
					state = apc.getSipState(smsg);

					if(state == 0)
					{
						state = BillingBridge.handleSystemCommand(smsg);
						if (state == 0)
							state = getReservedOption(smsg);
					}

					if(state!=2)
					{
						BillingBridge.responseBuilder.clearSecondary();

						if(state == 0)
						{
							BillingBridge.responseBuilder.sendWithRevision(smsg);
						}
					}
				} break;

				case OUTCOMMAND_QUEUE_RENEWIMMERSIVE:
				{
					View decorView = SystemHelper.getActivity().getWindow().getDecorView();
					int uiOptions = decorView.getSystemUiVisibility();

					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					decorView.setSystemUiVisibility(uiOptions);
				} break;

				case OUTCOMMAND_QUEUE_SETSIPKEYBOARD:
				{
					// Without handleDialogs, only values of 10 and above are applied.
					if ((handleDialogs == false) && (data[4] < ASIPKBD_RESETOFFSET)) break;
					SetImeKeyboard(data[4]);
				} break;

				case OUTCOMMAND_QUEUE_REGISTERNOTIFICATION:
				{
					try
					{
						int strLen1 = getDword(data, 4);
						int strLen2 = getDword(data, 8);
						int strLen3 = getDword(data, 12);
						byte[] txtBuf = new byte[strLen1];
						System.arraycopy(data, 16, txtBuf, 0, strLen1);
						String channelName = new String(txtBuf, "UTF-16LE");
						byte[] txtBuf2 = new byte[strLen2];
						int pos = strLen1 + 16;
						System.arraycopy(data, pos, txtBuf2, 0, strLen2);
						String channelDescription = new String(txtBuf2, "UTF-16LE");

						String channelId = NotificationScheduler.buildChannelId(SystemHelper.getActivity());
						if (channelId != null)
						{
							NotificationScheduler.createNotificationChannel(SystemHelper.getActivity(), channelId, channelName, channelDescription);
							if (!bNotificationsAlarmCreated && strLen3 != 0)
							{
								byte[] txtBuf3 = new byte[strLen3];
								System.arraycopy(data, pos + strLen2, txtBuf3, 0, strLen3);
								String serverUrl = new String(txtBuf3, "UTF-16LE");
								bNotificationsAlarmCreated = apc.createNotificationsAlarm(SystemHelper.getActivity(), channelId,
										getNotificationsDataPath(null), serverUrl, 5, 3);
							}
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 68);
					}
				} break;

				case OUTCOMMAND_QUEUE_DISPLAYNOTIFICATION:
				{
					try
					{
						int strLen1 = getDword(data, 4);
						int strLen2 = getDword(data, 8);
						int strLen3 = getDword(data, 12);
						int strLen4 = getDword(data, 16);
						byte[] txtBuf = new byte[strLen1];
						System.arraycopy(data, 20, txtBuf, 0, strLen1);
						String title = new String(txtBuf, "UTF-16LE");
						byte[] txtBuf2 = new byte[strLen2];
						int pos = strLen1 + 20;
						System.arraycopy(data, pos, txtBuf2, 0, strLen2);
						String body = new String(txtBuf2, "UTF-16LE");
						byte[] txtBuf3 = new byte[strLen3];
						pos += strLen2;
						System.arraycopy(data, pos, txtBuf3, 0, strLen3);
						String largeImagePath = new String(txtBuf3, "UTF-16LE");
						byte[] txtBuf4 = new byte[strLen4];
						System.arraycopy(data, pos + strLen3, txtBuf4, 0, strLen4);
						String action = new String(txtBuf4, "UTF-16LE");

						// The fourth string (action) is passed before the third (largeImagePath), so
						// the order of arguments differs from the order in the payload.
						NotificationScheduler.showNotification(SystemHelper.getActivity(), NotificationScheduler.buildChannelId(SystemHelper.getActivity()), 0,
								apc.getNotificationAlarm().getNotificationSmallIcon(), apc.getNotificationAlarm().getNotificationLargeIcon(), title, body, action, true, "", largeImagePath);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 69);
					}
				} break;

				case 63:
				{
					int flags = getDword(data, 4);
					Bundle bundle = new Bundle();

					bundle.putByte("bStore", (byte)1);
					bundle.putByte("fileDataType", (byte)3);
					NotificationScheduler.putStringOrEmpty(bundle, "filePath", NotificationScheduler.getAddOnsFilePath(getNotificationsDataPath(null)));
					bundle.putInt("purchasedAddOnsFlags", flags);
					NotificationScheduler.readWriteDataFile(bundle);
				} break;

				case OUTCOMMAND_QUEUE_GRABBACKKEY:
				{
					consumeBackKeyFlag = (data[4] != 0) ? 1 : 2;
				} break;

				case 67:
				{
					int flags = getDword(data, 4);

					if ((flags & 1) != 0)
					{
						BillingBridge.updateFromData(data);
					}
					if ((flags & 2) != 0)
					{
						BillingBridge.setReloadRequested(true);
						BillingBridge.setBusy(false);
					}
				} break;

				case OUTCOMMAND_QUEUE_SETCLOSEONPAUSE:
				{
					bCloseOnPause = (data[4] != 0);
				} break;

				case OUTCOMMAND_QUEUE_CLIENT_OOM_P1:
				{
					javaQuitRequest = true;
					DiskCleanUp();
				} break;

				case OUTCOMMAND_QUEUE_CLIENT_OOM_P2:
				{
					JavaMessage(handleDialogs, 0,0, BillingBridge.outOfMemoryText, BillingBridge.okText);
				} break;

				case OUTCOMMAND_QUEUE_PASSEDCTHREADSTAGE:
				{
					appRunStatus = getDword(data, 4);
					if (appRunStatus == APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE)
					{
						onWindowFocusChangedKernel(true);
						if (howToOpenGarleRa == 1)
						{
							thisClass.onNewIntent(GarleRaActivity.pendingIntent);
							GarleRaActivity.pendingIntent = null;
							howToOpenGarleRa = 0;
							thisClass.mCallback.onValue(2);
						}
					}
				} break;

				case OUTCOMMAND_QUEUE_FINALOPENGL:
				{
					byte[] reply;

					if (openGlLayer.eglState == 3)
					{
						openGlInitialized |= OGI_CPART | OGI_FIRSTFULLWASMADE;
					}
					else
					{
						endit(0, 58);
					}

					if (FrameGarleRaClass.resizePending)
					{
						FrameGarleRaClass.resizePending = false;
						reply = new byte[16];
						putDword(reply, 0, getDword(data, 8));
						putDword(reply, 4, getDword(data, 12));
						putDword(reply, 8, FrameGarleRaClass.pendingWidth);
						putDword(reply, 12, FrameGarleRaClass.pendingHeight);
						FrameGarleRaClass.initSent = true;
						libIO(INCOMMAND_DIRECT_MESSAGE_OPENGL_FINALOGLEXECUTED, 16, reply);
						break;
					}

					reply = new byte[8];
					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));
					libIO(INCOMMAND_DIRECT_MESSAGE_OPENGL_FINALOGLEXECUTED, 8, reply);
				} break;

				case OUTCOMMAND_QUEUE_SENDEXTERNALDIR:
				{
					loadExtPaths(data);
					FileBrowserFragment.refreshStorageList();
				} break;

				case OUTCOMMAND_QUEUE_AFLING:
				{
					int xd, yd;
					byte[] reply;

					switch (getDword(data, 4)) {
						case ASCROLL_CMD_START: {
							//  (Re)create the scroller
							aScroller = new Scroller(SystemHelper.getActivity());
							aScroller.fling(getDword(data, 8),  //  int startX,
									getDword(data, 12),  //  int startY,
									getDword(data, 16),  //  int velocityX,
									getDword(data, 20),  //  int velocityY,
									getDword(data, 24),  //  int minX,
									getDword(data, 28),  //  int maxX,
									getDword(data, 32),  //  int minY,
									getDword(data, 36)); //  int maxY);
						} break;

						case ASCROLL_CMD_UPDATE:
						case ASCROLL_CMD_STATUS: {
							if (aScroller != null) {
								reply = new byte[20];
								aScroller.computeScrollOffset();

								putDword(reply, 0, getDword(data, 8));
								putDword(reply, 4, getDword(data, 12));

								if (aScroller.isFinished()) {
									putDword(reply, 8, 3); //  send feedback code and x, y values.
								} else {
									putDword(reply, 8, 2); //  send x, y values from the scroller.
								}

								xd = aScroller.getCurrX();
								yd = aScroller.getCurrY();

								putDword(reply, 12, xd);
								putDword(reply, 16, yd);
								libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, 20, reply);

								if (aScroller.isFinished()) {
									aScroller = null;
								}
							} else {
								reply = new byte[12];
								putDword(reply, 0, getDword(data, 8));
								putDword(reply, 4, getDword(data, 12));
								putDword(reply, 8, 4);
								libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, 12, reply);
							}
						} break;

						case ASCROLL_CMD_CANCEL: {
							if (aScroller != null) {
								xd = aScroller.getFinalX();
								yd = aScroller.getFinalY();
								reply = new byte[20];
								putDword(reply, 0, getDword(data, 8));
								putDword(reply, 4, getDword(data, 12));
								putDword(reply, 8, 3);       //  send feedback code and final x, y values.
								putDword(reply, 12, xd);
								putDword(reply, 16, yd);
								aScroller = null;
							} else {
								reply = new byte[12];
								putDword(reply, 0, getDword(data, 8));
								putDword(reply, 4, getDword(data, 12));
								putDword(reply, 8, 4);
							}
							libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, reply.length, reply);
						} break;
					}
				} break;

				case OUTCOMMAND_QUEUE_CREATEOGL3DCONTEXT:
				{
					OpenGlLayerClass layer = openGlLayer;

					if (layer.eglState == 3)
					{
						if (layer.initEgl((data[4] != 0) ? OGLCONTEXT_3D_BACKGROUND : OGLCONTEXT_3D_MAIN))
						{
							putDword(data, 4, 2);
						}
						else
						{
							putDword(data, 4, 1);
						}
					}
					else
					{
						putDword(data, 4, 1);
					}
					libIO(INCOMMAND_DIRECT_DATA_VALUEDIRECTCALL_PASS, 16, data);
				} break;

				case OUTCOMMAND_QUEUE_DESTROYOGL3DCONTEXT:
				{
					openGlLayer.releaseLayer((data[4] != 0) ? OGLCONTEXT_3D_BACKGROUND : OGLCONTEXT_3D_MAIN);
					libIO(INCOMMAND_DIRECT_DATA_SIMPLEDIRECTCALL_PASS, 16, data);
				} break;

				case OUTCOMMAND_QUEUE_ACTIVATEOGL3DCONTEXT:
				{
					openGlLayer.makeLayerCurrent(data[4]);
					libIO(INCOMMAND_DIRECT_DATA_SIMPLEDIRECTCALL_PASS, 16, data);
				} break;

				case OUTCOMMAND_QUEUE_GETDARKMODESTATUS:
				{
					byte[] reply = new byte[12];
					int nightMode;

					putDword(reply, 0, getDword(data, 8));
					putDword(reply, 4, getDword(data, 12));

					Context context = SystemHelper.getActivity();
					if (context != null)
					{
						Resources resources = context.getResources();
						Configuration configuration;

						if (resources != null && (configuration = resources.getConfiguration()) != null)
						{
							nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
						}
						else
						{
							nightMode = Configuration.UI_MODE_NIGHT_NO;
						}
						GarleRaActivity.uiModeCache = nightMode;
					}
					else
					{
						nightMode = Configuration.UI_MODE_NIGHT_NO;
					}

					if (nightMode != Configuration.UI_MODE_NIGHT_YES)
					{
						putDword(reply, 8, 0);
					}
					else
					{
						putDword(reply, 8, 1);
					}
					libIO(INCOMMAND_DIRECT_DATA_RESPONSEVALUE, 12, reply);
				} break;

				case OUTCOMMAND_QUEUE_UPDATEWINDOWCAPCOLOR:
				{
					GarleRaActivity activity = SystemHelper.getActivity();

					if (activity != null)
					{
						activity.applyStatusBarColor(getDword(data, 4));
					}
				} break;

				case OUTCOMMAND_QUEUE_GETCPUGPUINFO:
				{
					try
					{
						String info = readCpuInfo();
						if (info != null)
						{
							byte[] reply;

							if (getDword(data, 4) != 0) //  8-bit strings requested?
							{
								reply = ("########" + info + "#").getBytes("UTF-8");
								reply[reply.length - 1] = 0;
							} else {
								reply = ("####" + info + "#").getBytes("UTF-16LE");
								reply[reply.length - 1] = 0;
								reply[reply.length - 2] = 0;
							}

							putDword(reply, 0, getDword(data, 8));
							putDword(reply, 4, getDword(data, 12));
							libIO(INCOMMAND_DIRECT_DATA_ASSETS_PASS, reply.length, reply);
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 77);
					}
				} break;

				default:
				{
					apc.onDataReceived(command, data);
				} break;
			}
			return true;
		}

		/**
		 * Reads and handles the commands queued by the kernel.
		 * Returns -1 when quitting, 0 when idle and 1 when there was work.
		 */
		public int processKernelCommands(boolean handleDialogs) {
			if (javaQuitRequest)
				return -1;

			int dialogId = 0;
			if (nonHackedPausingFlag || paused)
				return 0;

			int pending = libIO(INCOMMAND_DIRECT_STREAMS_HAS_OUTSTREAM_MSG, 0, null);
			int result = 1;
			int dialogArg;
			int dialogFlags;
			String title;
			String text;
			boolean busy;

			if (pending != 0) {
				smDataGlobal = null;
				dialogId = 0;
				dialogArg = 0;
				dialogFlags = 0;
				title = null;
				text = null;
				while (true) {
					int length = libIO(INCOMMAND_DIRECT_OUTSTREAM_GETCOMMAND_LENGTH, 0, null);
					if (length == 0)
						break;

					byte[] data;
					try {
						data = smDataGlobal = new byte[length];
					} catch (OutOfMemoryError e) {
						endit(0, 65301);
						return -1;
					}

					if (libIO(INCOMMAND_DIRECT_OUTSTREAM_GETCOMMAND, length, data) != 0) {
						int command = getDword(smDataGlobal, 0);
						AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_MESSAGES, "Command: " + command);
						if (command != OUTCOMMAND_QUEUE_SHOWMESSAGEBOX) {
							if (!dispatch(false, command, length, smDataGlobal, handleDialogs))
								return -1;
						} else if (handleDialogs) {
							// Popup dialog: header followed by title and text in UTF-16LE
							try {
								dialogFlags = getDword(smDataGlobal, 4);
								int titleLength = getDword(smDataGlobal, 16);
								int textLength = getDword(smDataGlobal, 20);
								byte[] titleBytes = new byte[titleLength];
								System.arraycopy(smDataGlobal, 24, titleBytes, 0, titleLength);
								title = new String(titleBytes, "UTF-16LE");
								byte[] textBytes = new byte[textLength];
								System.arraycopy(smDataGlobal, titleLength + 24, textBytes, 0, textLength);
								text = new String(textBytes, "UTF-16LE");
								dialogId = getDword(smDataGlobal, 8);
								dialogArg = getDword(smDataGlobal, 12);
							} catch (UnsupportedEncodingException e) {
								endit(0, 34);
							}
						} else {
							RespondFromPopupDlg(getDword(smDataGlobal, 8), getDword(smDataGlobal, 12), 2, 0);
						}
					}
					smDataGlobal = null;
					if (javaQuitRequest)
						return -1;
				}
				busy = true;
			} else {
				AVCoreTextView.EditBuffer editBuffer;
				if (AndroidVersionClass.sharedState == 0
						&& (editBuffer = frameView.editBuffer).textSetFlag) {
					busy = editBuffer.commitEdit();
				} else if (appRunStatus < APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
						|| appRunStatus >= APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
					busy = false;
				} else {
					frameView.syncFromIme(0);
					busy = AndroidVersionClass.sharedState == 0 && frameView.editBuffer.textSetFlag;
				}
				boolean updated = frameView.updateInputMethodState();
				dialogArg = 0;
				dialogFlags = 0;
				title = null;
				text = null;
				if (updated)
					busy = true;
			}

			smDataGlobal = null;
			if (dialogId == 0 && dialogArg == 0) {
				result = busy ? 1 : 0;
			} else {
				BillingBridge.showPopupDialog(dialogId, dialogArg, dialogFlags, title, text);
			}
			return result;
		}

		public Bitmap scaleBitmap(Bitmap source, int newWidth, int newHeight) {
			int width = source.getWidth();
			int height = source.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale((float) newWidth / width, (float) newHeight / height);
			Bitmap scaled = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
			if (scaled != null && scaled != source) {
				source.recycle();
			}
			return scaled;
		}

		/**
		 * Does the pending Java side work and polls the kernel.
		 * Returns -1 when quitting, 0 when idle and 1 when there was work.
		 */
		public int runIdleWork(boolean idle) {
			if (javaQuitRequest)
				return -1;

			if (smLtStartPending) {
				StartCLoopThread();
				if (smLtStartPending)
					return 0;
				return 1;
			}

			if (FrameGarleRaClass.resizePending && (openGlInitialized & OGI_CPART) != 0) {
				FrameGarleRaClass.resizePending = false;
				FrameGarleRaClass.requestResize(FrameGarleRaClass.pendingWidth,
						FrameGarleRaClass.pendingHeight);
				return 1;
			}

			int result = processKernelCommands(true);
			if (result != -1) {
				if ((AVCoreTextView.featureFlags & 0x100) != 0 && lastPreImeKeyTime != 0L
						&& SystemClock.uptimeMillis() - lastPreImeKeyTime > 500L) {
					lastPreImeKeyTime = 0L;
					if ((wasKeyDownFixes & WASKEYDOWNDFIXES_IMEBACKFLAG) != 0) {
						wasKeyDownFixes &= ~WASKEYDOWNDFIXES_IMEBACKFLAG;
						byte[] key = new byte[4];
						putDword(key, 0, INCOMMAND_QUEUE_IMECLOSEDBYBACKBUTTON);
						libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 4, key);
						result = 1;
					}
				}

				if (ToggleFullScreen())
					result = 1;

				if (frameView.applyEditMode()) {
					bUpdateHwConfig = true;
					result = 1;
				}

				if (frameView.updateTouchMode()) {
					bUpdateHwConfig = true;
					result = 1;
				}

				if (bUpdateHwConfig
						&& appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG
						&& appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
					bUpdateHwConfig = false;
					frameView.sendConfiguration(false, null);
					result = 1;
				}

				if (setFocusDelayed != 0L && !apc.isFirstBarVisible()
						&& (idle || SystemClock.uptimeMillis() - setFocusDelayed > 500L)) {
					onWindowFocusChangedKernel(true);
					setFocusDelayed = 0L;
					result = 1;
				}

				if (GarleRaActivity.activeUploadRequest != null) {
					GarleRaActivity.UploadRequest handler = SystemHelper.getActivity().new UploadRequest(
							GarleRaActivity.activeUploadRequest);
					GarleRaActivity.activeUploadRequest = null;
					handler.upload();
					result = 1;
				}

				String pendingFile = GarleRaActivity.activeOpenIFilename;
				if (pendingFile != null) {
					GarleRaActivity.activeOpenIFilename = null;
					FileBrowserFragment.downloadingFlag = true;
					SystemHelper.getActivity().getFileManagerFragment().downloadFile(pendingFile);
					return 1;
				}
			}
			return result;
		}
    }

    public boolean onKeyDown(int key, KeyEvent event) {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "OnKeyDown: " + key + " [" + KeyEvent.KEYCODE_ENTER + " ; " + KeyEvent.KEYCODE_DEL + "]");
        if ((AVCoreTextView.featureFlags & 0x1) != 0 && key == KeyEvent.KEYCODE_ENTER)
            wasKeyDownFixes |= WASKEYDOWNDFIXES_ENTERFLAG;
        if (key == KeyEvent.KEYCODE_DPAD_LEFT)
            wasKeyDownFixes |= WASKEYDOWNDFIXES_LEFTFLAG;
        else if (key == KeyEvent.KEYCODE_DEL)
            wasKeyDownFixes |= WASKEYDOWNDFIXES_BKSPFLAG;
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
            wasKeyDownFixes |= WASKEYDOWNDFIXES_RIGHTFLAG;
        else if ((AVCoreTextView.featureFlags & 0x4) != 0) {
            if (key == KeyEvent.KEYCODE_DPAD_UP)
                wasKeyDownFixes |= WASKEYDOWNDFIXES_UPFLAG;
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN)
                wasKeyDownFixes |= WASKEYDOWNDFIXES_DOWNFLAG;
        }

        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            if (consumeBackKeyFlag != 1) {
                consumeBackKeyFlag = 0;
                if (BillingBridge.toast != null) {
                    if ((BillingBridge.toast.getView() != null && BillingBridge.toast.getView().isShown())
                            || (BillingBridge.toastShownTime != 0 && SystemClock.uptimeMillis() - BillingBridge.toastShownTime < 3500)) {
                        BillingBridge.toastShownTime = 0;
                        BillingBridge.toast.cancel();
                    } else if (libIO(INCOMMAND_DIRECT_QUERY_DOCUMENT_MODIFIED, 0, null) == 0) {
                        BillingBridge.toast.show();
                        BillingBridge.toastShownTime = SystemClock.uptimeMillis();
                        return true;
                    }
                }
                byte[] toMsg = new byte[4];
                putDword(toMsg, 0, INCOMMAND_QUEUE_CLOSEAPP);  // Ausstieg anfordern
                libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 4, toMsg);
                return true;
            }
            if (apc.onKeyPressed(key, event))
                return true;
        }

        if ((AVCoreTextView.featureFlags & 0x8) != 0) {
            if (frameView.editBuffer.textSetFlag && !frameView.getText().toString().equals("")) {
                switch (key) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                        if (onKeyKernel(INCOMMAND_QUEUE_KEYDOWN, key, event, false))
                            return true;
                        break;
                    default:
                        break;
                }
            }
            else
            if (onKeyKernel(INCOMMAND_QUEUE_KEYDOWN, key, event, false))
                return true;
        } else
        if (onKeyKernel(INCOMMAND_QUEUE_KEYDOWN, key, event, false))
            return true;

        if ((AVCoreTextView.featureFlags & 0x4) != 0 && event.isShiftPressed() ) {
            if (!SystemHelper.checkKeyboardPresent())
                wasKeyDownFixes |= WASKEYDOWNDFIXES_SHIFTSELECTION;
            AVCoreTextView.selectionState = 0;
            AndroidVersionClass.sharedState = 9;
        }

        if (key == KeyEvent.KEYCODE_TAB)
            return (frameView.hasFocus());

        return false;
    }

    public boolean onKeyUp(int key, KeyEvent event) {
        if ((AVCoreTextView.featureFlags & 0x4) != 0 &&
                (wasKeyDownFixes & WASKEYDOWNDFIXES_SHIFTSELECTION) != 0 && !event.isShiftPressed()) {
            wasKeyDownFixes &= ~WASKEYDOWNDFIXES_SHIFTSELECTION;
            if (frameView.length() != 0)
                AndroidVersionClass.sharedState = 0;
        }

        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_KEYBOARD, "OnKeyUp: " + key + " [" + KeyEvent.KEYCODE_ENTER + " ; " + KeyEvent.KEYCODE_DEL + "] + (" + wasKeyDownFixes + ")");

        // respond to "Enter" (like "ACTION_DOWN") - only if it was not already being processed by onKeyDown
        if ((AVCoreTextView.featureFlags & 0x1) != 0 && (key == KeyEvent.KEYCODE_ENTER)) {
            if ((wasKeyDownFixes & WASKEYDOWNDFIXES_ENTERFLAG) == 0)
                onKeyDown(key, event);
            wasKeyDownFixes &= ~WASKEYDOWNDFIXES_ENTERFLAG;
        }

        if ((AVCoreTextView.featureFlags & 0x40) != 0 && (key == KeyEvent.KEYCODE_ENTER)) {
            if ((wasKeyDownFixes & WASKEYDOWNDFIXES_KEYUPWASHANDLED) == 0) {
                wasKeyDownFixes |= WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_SONYKEYUPENTERPENDING;
            }
        }

        if ((AVCoreTextView.featureFlags & 0x100) != 0) {
            wasKeyDownFixes &= ~WASKEYDOWNDFIXES_IMEBACKFLAG;
            lastPreImeKeyTime = 0;
        }

        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (((AVCoreTextView.selectionState & 0x1) != 0 || (wasKeyDownFixes & WASKEYDOWNDFIXES_SHIFTSELECTION) != 0) && ((wasKeyDownFixes & (WASKEYDOWNDFIXES_LEFTFLAG | WASKEYDOWNDFIXES_LEFTFLAG_EMULATED)) == 0)) {
                AVCoreTextView.selectionState &= ~0x1;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~(WASKEYDOWNDFIXES_LEFTFLAG | WASKEYDOWNDFIXES_LEFTFLAG_EMULATED);
        }
        else if (key == KeyEvent.KEYCODE_DEL) {
            if (((AVCoreTextView.selectionState & 0x1) != 0 || frameView.getText().toString().length() == 0) && ((wasKeyDownFixes & (WASKEYDOWNDFIXES_BKSPFLAG | WASKEYDOWNDFIXES_BKSPFLAG_EMULATED)) == 0)) {
                AVCoreTextView.selectionState &= ~0x1;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~(WASKEYDOWNDFIXES_BKSPFLAG | WASKEYDOWNDFIXES_BKSPFLAG_EMULATED);
        }
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (((AVCoreTextView.selectionState & 0x2) != 0 || (wasKeyDownFixes & WASKEYDOWNDFIXES_SHIFTSELECTION) != 0) && ((wasKeyDownFixes & (WASKEYDOWNDFIXES_RIGHTFLAG | WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED)) == 0)) {
                AVCoreTextView.selectionState &= ~0x2;
                onKeyDown(key, event);
            }
            wasKeyDownFixes &= ~(WASKEYDOWNDFIXES_RIGHTFLAG | WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED);
        }

        if ((AVCoreTextView.featureFlags & 0x4) != 0)
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                if (event.isShiftPressed() &&
                        (((AVCoreTextView.selectionState & 0x1) != 0) || (wasKeyDownFixes & WASKEYDOWNDFIXES_SHIFTSELECTION) != 0)) {
                    if ((wasKeyDownFixes & WASKEYDOWNDFIXES_UPFLAG) == 0)
                        onKeyKernel(INCOMMAND_QUEUE_KEYDOWN, key, event, false);
                }
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_UPFLAG;
            } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (event.isShiftPressed() &&
                        (((AVCoreTextView.selectionState & 0x2) != 0) || (wasKeyDownFixes & WASKEYDOWNDFIXES_SHIFTSELECTION) != 0)) {
                    if ((wasKeyDownFixes & WASKEYDOWNDFIXES_DOWNFLAG) == 0)
                        onKeyKernel(INCOMMAND_QUEUE_KEYDOWN, key, event, false);
                }
                wasKeyDownFixes &= ~WASKEYDOWNDFIXES_DOWNFLAG;
            }

        if (onKeyKernel(INCOMMAND_QUEUE_KEYUP, key, event, false))
            return true;

        if (key == KeyEvent.KEYCODE_TAB) {
            return (frameView.hasFocus());
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (javaQuitRequest) {
            return false;
        }

        lastBusyJavaTime = SystemClock.uptimeMillis();
        int toolType = GetSimplifiedToolTypeFromMotionEvent(event);
        if (toolType == MotionEvent.TOOL_TYPE_MOUSE)
            SystemHelper.markKeyboardPresent();
        int action = event.getAction();

        if (action == MotionEvent.ACTION_MOVE) {
            if (lastMouseMoveX != -1 && TooSmallMouseMove((int)event.getX(), (int)event.getY(), lastMouseMoveX, lastMouseMoveY))
                return true;
        } else
            lastMouseMoveX = -1;

        if (AndroidVersionClass.handleMultiTouch(event, action, new byte[24]))
            return true;

        int buttonState = event.getButtonState();

        int metaState = event.getMetaState();
        int flags = 0;
        if ((metaState & KeyEvent.META_SHIFT_MASK) != 0)
            flags |= DWMK_SHIFT;
        if ((metaState & KeyEvent.META_ALT_MASK) != 0)
            flags |= DWMK_ALT;
        if ((metaState & (KeyEvent.META_CTRL_MASK | KeyEvent.META_SYM_ON)) != 0)
            flags |= DWMK_CONTROL;

        if ((buttonState & MotionEvent.BUTTON_PRIMARY) != 0)
            flags |= DWMK_LBUTTON;
        if ((buttonState & MotionEvent.BUTTON_TERTIARY) != 0)
            flags |= DWMK_MBUTTON;
        if ((buttonState & MotionEvent.BUTTON_SECONDARY) != 0)
            flags |= DWMK_RBUTTON;
        if (toolType == MotionEvent.TOOL_TYPE_MOUSE)
            flags |= DWMK_MOUSE;
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
            flags |= DWMK_STYLUS;

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (flags == 0)
                flags |= DWMK_LBUTTON;
        }

        byte[] mouseInfo = new byte[20];

        switch (action) {
            case MotionEvent.ACTION_UP:
                putDword(mouseInfo, 0, INCOMMAND_QUEUE_MOUSEUP);
                break;
            case MotionEvent.ACTION_DOWN:
                putDword(mouseInfo, 0, INCOMMAND_QUEUE_MOUSEDOWN);
                break;
            case MotionEvent.ACTION_MOVE:
                putDword(mouseInfo, 0, INCOMMAND_QUEUE_MOUSEMOVE);
                lastMouseMoveX = (int)event.getX();
                lastMouseMoveY = (int)event.getY();
                break;
            default:
                return true;
        }
        putDword(mouseInfo, 4, (int)event.getX());
        putDword(mouseInfo, 8, (int)event.getY());
        putDword(mouseInfo, 12, (int)event.getEventTime());
        putDword(mouseInfo, 16, flags);

        libIO(INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 20, mouseInfo);

        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && apc.isFirstBarVisible()) {
            setFocusDelayed = SystemClock.uptimeMillis();
            hasFocus = false;
        } else
            setFocusDelayed = 0;
        onWindowFocusChangedKernel(hasFocus);
        if (mResponsePath != null) {
            String path = mResponsePath;
            mResponsePath = null;
            BillingBridge.responseBuilder.clearPrimary();
            BillingBridge.responseBuilder.setString("filename", path);
            BillingBridge.responseBuilder.sendAnswer(null, false);
            BillingBridge.responseBuilder.clearPrimary();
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
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onPause");

        pausingFlag = true;
        nonHackedPausingFlag = true;
        if (! javaQuitRequest) {
            if (MainGarleRaClass.smLt != null) {
                if (appRunStatus >= APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG &&
                        appRunStatus < APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST) {
                    boolean bKeepGl = false;
                    if (!bCloseOnPause) {
                        if ((openGlInitialized & OGI_FIRSTFULLWASMADE) != 0) {
                            bKeepGl = true;
                            if ((buildType & BUILDJAVAFLAG_FS28064) != 0) {
                                if (!bLateResume)
                                    HideSipKeyboard();
                                if (MainGarleRaClass.apc != null && MainGarleRaClass.apc.getRunState() == 3) {
                                    MainGarleRaClass.apc.getLayoutId(1);
                                }
                            } else {
                                MainGarleRaClass.openGlLayer.setVisibility(View.INVISIBLE);
                                if (bLateResume)
                                    bLateResume = false;
                                else {
                                    PauseKernel(false);
                                    HideSipKeyboard();
                                }
                            }
                        }
                    }
                    if (!bKeepGl) {
                        PauseKernel(false);
                        HideSipKeyboard();
                    }
                    if ((openGlInitialized & OGI_FIRSTFULLWASMADE) == 0)
                        bCloseOnPause = true;
                    if (bCloseOnPause)
                        endit(0, 60);
                }
            }
        }
        Runtime.getRuntime().gc();
        super.onPause();
        if ((buildType & BUILDJAVAFLAG_FS28064) != 0)
            pausingFlag = false;
    }

    @Override
    public void onResume() {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onResume");

        nonHackedPausingFlag = false;
        pausingFlag = false;
        if (! javaQuitRequest) {
            if (MainGarleRaClass.smLt != null) {
                if ((openGlInitialized & OGI_FIRSTFULLWASMADE) != 0) {
                    if (paused) {
                        if ((openGlInitialized & OGI_JPART) != 0)
                            ResumeKernel();
                        else
                            bLateResume = true;
                    }
                    if ((buildType & BUILDJAVAFLAG_FS28064) == 0)
                        MainGarleRaClass.openGlLayer.setVisibility(View.VISIBLE);
                } else
                    ResumeKernel();
            }
        }

        try {
            super.onResume();
        }
        catch (IllegalArgumentException e) {
        }
    }

    public void onNewIntent(Intent intent) {
        AndroidVersionClass.writeDebugLog(null, false, DEBUGJAVAFLAG_ACTIVITYFLOW, "onNewIntent");
        final String startUpString = GetOrPrepareStartUp(intent, false);
        if (startUpString != null) {
            byte[] startUpBytes;
            try {
                startUpBytes = startUpString.getBytes("UTF-16LE");
                if (startUpBytes.length != 0) {
                    startUpFile = null;
                    libIO(INCOMMAND_DIRECT_DATA_STARTFILE_PASS, startUpBytes.length, startUpBytes);
                }
            } catch (UnsupportedEncodingException e) {
                endit(0, 53);
            }
        }
    }

	/**
	 * Runnable that polls the kernel periodically.
	 */
	public static MainLoopRunnable javaRefreshRun;

	public static class IdleQueueHandler implements MessageQueue.IdleHandler {

		public boolean queueIdle() {
			int hres;

			if (javaQuitRequest)
				return false;

			if (SystemClock.uptimeMillis() - lastBusyJavaTime < JAVA_REFRESH) {
				return true;
			}

			hres = smIdle.runIdleWork(true);

			if (0 != hres)
				lastBusyJavaTime = SystemClock.uptimeMillis();

			apc.toggleActionBar();

			if (0 != delayedSip && bMainFocus && frameView != null && frameView.hasFocus()) {
				SetImeKeyboard(delayedSip);
				delayedSip = 0;
			}

			return hres != -1;
		}
	}

	public interface IntResultCallback {
		void onResult(int value);
	}

	private class MainLoopRunnable implements Runnable {

		public void run() {
			if (javaQuitRequest)
				return;

			boolean bUpToDate = !(frameView.editBuffer != null && !frameView.editBuffer.dirty
					&& AndroidVersionClass.sharedState == 0 && frameView.editBuffer.textSetFlag);
			int hres;

			hres = smIdle.runIdleWork(false);

			if (hres == -1)
				return;

			if (hres == 1)
				bUpToDate = true;

			if (bUpToDate)
				lastBusyJavaTime = SystemClock.uptimeMillis();
			else
				if (SystemClock.uptimeMillis() - lastBusyJavaTime < JAVA_SWITCHTOLAZYDELAY) {
				bUpToDate = true;
			}
			if (bUpToDate) {
				mainLoopHandler.postDelayed(javaRefreshRun, JAVA_REFRESH);
			} else {
				// Poll less often after 3 seconds without work.
				mainLoopHandler.postDelayed(javaRefreshRun, JAVA_LAZYREFRESH);
			}
		}
	}
}
