package garlera.applications.allmakers;

import android.view.View;
import androidx.fragment.app.Fragment;

/**
 * Abstract fragment that also acts as a View touch and key listener. No methods are declared here,
 * so a concrete subclass must implement onTouch and onKey itself.
 */
abstract public class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener
{
  /*----------------------------------------------------------------------------
   * D E F I N E
   ----------------------------------------------------------------------------*/
  public static final String A_TMP_CNT_FILE;

  /**
   * Name prefix; the trailing underscore separates whatever is appended after it.
   */
  public static final String A_TMP_URI_FILE = "aTmpUriFile_";

  public static final int ASIPKBD_NONE=0x0000; // <- bez zmian

  public static final int ASIPKBD_OFF=0x0001; // <- brak klawiatury

  public static final int ASIPKBD_ON=0x0002; // <- jest klawiatura   

  /**
   * OFF, ON and TOGGLE are plain values, not bits: TOGGLE's 3 equals OFF|ON. Compare these modes
   * with ==. PICK (4) is a separate bit above them.
   */
  public static final int ASIPKBD_TOGGLE=0x0003; // <- zmienia na przeciwny stan

  public static final int ASIPKBD_PICK=0x0004; // <- pick instruction flag 

  /**
   * 0x000A also has the 0x0002 bit set, the same bit as ASIPKBD_ON, so a bit test for ON would
   * match it too.
   */
  public static final int ASIPKBD_RESETOFFSET=0x000A; // <- resetuje offset listy

  public static final int ASCROLL_CMD_PREPARE = 0;

  public static final int ASCROLL_CMD_START = 1;

  public static final int ASCROLL_CMD_UPDATE = 2;

  /**
   * The scroll commands run 0–5: FINALIZE is 3, CANCEL 4 and STATUS 5. Reordering these lines
   * changes the later values.
   */
  public static final int ASCROLL_CMD_FINALIZE = ASCROLL_CMD_UPDATE + 1;

  public static final int ASCROLL_CMD_CANCEL = ASCROLL_CMD_FINALIZE + 1;

  public static final int ASCROLL_CMD_STATUS = ASCROLL_CMD_CANCEL + 1;

  /**
   * External app kinds run 0–6 as sequential values.
   */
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

  /**
   * MULTISAMPLE (3) is declared before SIMPLE (2), so the engine types don't follow declaration
   * order; compare by value, not by position.
   */
  public static final int ENGINETYPE_MULTISAMPLE = 3;

  public static final int ENGINETYPE_SIMPLE = 2;

  /**
   * These stage numbers are plain static fields, not final. Each is computed at class load from
   * the one before, giving 0 through 13 in declaration order. Because they aren't compile-time
   * constants, they can't be case labels. Reassigning one at run time does not shift the ones
   * after it.
   */
  public static int APPINITSTAGE_GENERIC_UNINITIALIZED = 0;

  /**
   * Inserting a stage here renumbers every later stage by one.
   */
  public static int APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS = APPINITSTAGE_GENERIC_UNINITIALIZED + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERMEMORYINIT = APPINITSTAGE_ANDMACIP_AFTERCRITSECTIONS + 1;

  public static int APPINITSTAGE_GENERIC_AFTERDWINIT = APPINITSTAGE_ANDMACIP_AFTERMEMORYINIT + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREMAINSHOW = APPINITSTAGE_GENERIC_AFTERDWINIT + 1;

  public static int APPINITSTAGE_DWX11_AFTERMAINXMAP = APPINITSTAGE_GENERIC_BEFOREMAINSHOW + 1;

  public static int APPINITSTAGE_GENERIC_AFTERMAINSHOW = APPINITSTAGE_DWX11_AFTERMAINXMAP + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG = APPINITSTAGE_GENERIC_AFTERMAINSHOW + 1;

  public static int APPINITSTAGE_GENERIC_BEFOREMAINDISPATCHER = APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG + 1;

  public static int APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE = APPINITSTAGE_GENERIC_BEFOREMAINDISPATCHER + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST = APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERENGEXITCALL = APPINITSTAGE_ANDMACIP_AFTERQUITREQUEST + 1;

  public static int APPINITSTAGE_ANDMACIP_BEFOREMEMORYKILL = APPINITSTAGE_ANDMACIP_AFTERENGEXITCALL + 1;

  public static int APPINITSTAGE_ANDMACIP_AFTERCFINISH = APPINITSTAGE_ANDMACIP_BEFOREMEMORYKILL + 1;

  /**
   * File-dialog kinds 0–2 are plain values.
   */
  public static final int IMCDF_NONE = 0;

  public static final int IMCDF_FILEMANAGER = 1;

  public static final int IMCDF_WAITDIALOG = 2;

  public static final int FSFM_SETFULLSCREEN = 1;

  public static final int FSFM_KEEPSCREENON = 2;

  /**
   * 4 << 2 is 16 (0x10) and 32 << 2 below is 128 (0x80). Neither overlaps bits 1 and 2, so all
   * four screen flags can be OR-ed together.
   */
  public static final int FSFM_ACTIVEFULLSCREEN = 4 << 2;

  public static final int FSFM_FORBIDRESIZE = 32 << 2;

  public static final int DW_TRANSPARENT = -1;

  public static final int DWF_PITCH_NORMAL = 50;

  public static final int DWF_WEIGHT_NORMAL = 4;

  /**
   * Both movement tolerances, this one and MOUSEMOVE_DP_TOLERANCE, are 5.0 in dp.
   */
  public static final float MTZMOVEMENTTOLINDP=5.0f;

  public static final int DWPROGRESS_INIT = 0;

  public static final int DWPROGRESS_UPDATE = DWPROGRESS_INIT + 1;

  public static final int DWPROGRESS_END = DWPROGRESS_UPDATE + 1;

  /**
   * HIDE adds 2, so the progress codes are 0, 1, 2, then 4 and 5, and 3 stays unassigned.
   */
  public static final int DWPROGRESS_HIDE = DWPROGRESS_END + 2;

  public static final int DWPROGRESS_SHOW = DWPROGRESS_HIDE + 1;

  /**
   * Each build flag is one distinct bit, so flags combine with | and are tested with &. Bits 0x40
   * and 0x2000 are not assigned here.
   */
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

  /**
   * ENDIT (0x08) is declared after ACTIVITYFLOW (0x10) but is the lower bit. Every debug flag is a
   * distinct single bit.
   */
  public static final int DEBUGJAVAFLAG_ENDIT = 0x00000008;

  public static final int DEBUGJAVAFLAG_INTENTFLOW = 0x00000020;

  public static final int DEBUGJAVAFLAG_NOTIFICATIONSFLOW = 0x00000040;

  /**
   * The extra leading zero doesn't change the value: this is 0x80.
   */
  public static final int DEBUGJAVAFLAG_MEDIAFLOW = 0x000000080;

  public static final int DEBUGJAVAFLAG_BENCA = 0x00010000;

  public static final int DEBUGJAVAFLAG_RUAN = 0x00020000;

  public static final int DEBUGJAVAFLAG_PLACETOERRAND = 0x01000000;

  public static final int LF_FACESIZE = 32;

  public static final int NOT_SPECIFIED = 0;

  public static final int EIF_NONE = 0x0000;

  /**
   * This is the int sign bit, so the value is negative (Integer.MIN_VALUE). Test it with (flags &
   * EIF_INITIALIZED) != 0, never with > 0.
   */
  public static final int EIF_INITIALIZED = 0x80000000;

  public static final int EIF_SCACTIVE = 0x0001;

  public static final int EIF_GOOGLEPLAY = 0x0002;

  /**
   * Each modifier is one distinct bit (0x01, 0x02, 0x04, 0x08, 0x10, 0x80, 0x100, 0x200, 0x2000),
   * so buttons and keys can be combined in one mask.
   */
  public static final int DWMK_LBUTTON = 0x0001;

  public static final int DWMK_RBUTTON = 0x0002;

  public static final int DWMK_MBUTTON = 0x0010;

  public static final int DWMK_SHIFT = 0x0004;

  public static final int DWMK_CONTROL = 0x0008;

  public static final int DWMK_MOUSE = 0x0100;

  public static final int DWMK_STYLUS = 0x0080;

  public static final int DWMK_AHANDLE = 0x0200;

  public static final int DWMK_ALT = 0x2000;

  /**
   * The checked state (0x0001) and the has-checkbox flag (0x1000) are independent bits, so both
   * can be set at once.
   */
  private static final int DWMF_CHECKED = 0x0001;

  private static final int DWMF_HASCHECKBOX = 0x1000;

  /**
   * Cursor ids run consecutively from 8400 to 8408.
   */
  private static final int IDI_SYS_ARROW = 8400;

  private static final int IDI_SYS_WAIT = 8401;

  private static final int IDI_SYS_CROSS = 8402;

  private static final int IDI_SYS_WE = 8403;

  private static final int IDI_SYS_NS = 8404;

  private static final int IDI_SYS_NWSE = 8405;

  private static final int IDI_SYS_NESW = 8406;

  private static final int IDI_SYS_IBEAM00 = 8407;

  private static final int IDI_SYS_IBEAM90 = 8408;

  /**
   * Clipboard format flags are separate bits: 0x0001, 0x0002 and 0x4000.
   */
  private static final int DWCF_TEXT = 0x0001;

  private static final int DWCF_UNICODETEXT = 0x0002;

  private static final int DWCF_TARGETS = 0x4000;

  /**
   * ONLA states run 0–3 as plain values, not bits.
   */
  public static final int ONLA_NOTHING = 0; // <- nothing done

  public static final int ONLA_RELEASE = 1; // <- Java released

  public static final int ONLA_ALLOCATE = 2; // <- Java allocated

  public static final int ONLA_KILLED = 3; // <- Java killed

  public static final int OGI_NONE = 0;

  public static final int OGI_CPART = 1;

  public static final int OGI_JPART = 2;

  /**
   * FULL (3) equals CPART|JPART (1|2). FIRSTFULLWASMADE (4) is a separate bit that can sit beside
   * FULL, giving 7.
   */
  public static final int OGI_FULL = 3;

  public static final int OGI_FIRSTFULLWASMADE = 4;

  /**
   * OpenGL context slots are numbered 0–2.
   */
  public static final int OGLCONTEXT_2D_MAIN=0;    

  public static final int OGLCONTEXT_3D_MAIN=1;

  public static final int OGLCONTEXT_3D_BACKGROUND=2; 

  public static final int JAVASLEEPPAUSE=0;

  public static final int JAVA_SWITCHTOLAZYDELAY=3000;

  public static final int JAVA_LAZYREFRESH=100;

  public static final int JAVA_REFRESH=10;

  /**
   * Queue codes run 0x01 through 0x15 with no gaps, then EXIT jumps to 0x20.
   */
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

  /**
   * This value repeats INCOMMAND_QUEUE_BGRENDER (0x15), and other direct codes repeat queue codes,
   * e.g. 0x0A and 0x0C. So queue and direct codes can't share one switch without a duplicate-label
   * compile error.
   */
  public static final int INCOMMAND_DIRECT_SYSTEM_DATASAVED_QUERY=0x00000015;

  public static final int INCOMMAND_DIRECT_MESSAGE_OPENGL_VIEWPORTSIZEVALID=0x00000052;

  public static final int INCOMMAND_DIRECT_MESSAGE_OPENGL_FINALOGLEXECUTED=0x00000053;

  public static final int INCOMMAND_DIRECT_QUERY_DOCUMENT_MODIFIED=0x0000004B;

  public static final int INCOMMAND_DIRECT_RESET_IME_IN_MAIN=0x0000004C;

  public static final int INCOMMAND_DIRECT_NEWKBD_GETTEXTLEN=0x00000048;

  public static final int INCOMMAND_DIRECT_NEWKBD_GETTEXTDATA=0x00000049;

  public static final int INCOMMAND_DIRECT_NEWKBD_SELECTREPLACEANDSETCARET=0x0000004A;

  /**
   * Direct codes are not listed in numeric order. Check a new code against the whole direct group
   * before adding it.
   */
  public static final int INCOMMAND_DIRECT_STREAMS_HAS_OUTSTREAM_MSG=0x0000000A;

  public static final int INCOMMAND_DIRECT_DATA_ASSETS_PASS=0x0000000C;

  public static final int INCOMMAND_DIRECT_DATA_CFGPATH_PASS=0x0000000D;

  public static final int INCOMMAND_DIRECT_STREAMS_HAS_INSTREAM_MSG=0x00000047;

  public static final int INCOMMAND_DIRECT_OUTSTREAM_GETCOMMAND_LENGTH=0x00000012;

  public static final int INCOMMAND_DIRECT_CFT_FRAME_SIZE=0x00000011;

  public static final int INCOMMAND_DIRECT_DATA_DATPATH_PASS=0x00000010;

  public static final int INCOMMAND_DIRECT_DATA_TMPPATH_PASS=0x0000000F;

  public static final int LIBLOOP_STARTFLAG_TABLET=0x01;

  /**
   * Exec kinds run 0–4; 0 means undefined.
   */
  public static final int DWEXEC_UNDEFINED=0x00000000;

  public static final int DWEXEC_MAIL=0x00000001;

  public static final int DWEXEC_PDFVIEW=0x00000002;

  public static final int DWEXEC_BROWSER=0x00000003;

  public static final int DWEXEC_EXPLORER=0x00000004;

  /**
   * 0x8000 is 32768.
   */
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

  /**
   * 0x80 lies above the level values 0–3, so it can be OR-ed onto a level without changing it:
   * SAVE|HARDFLAG is 0x81, and masking with 0x7F recovers 1.
   */
  public static final int LOCKREQUEST_HARDFLAG=0x80;

  public static final int LOCKREQUEST_DANGEROUS=0x00;

  public static final int LOCKREQUEST_SAVE=0x01;

  public static final int LOCKREQUEST_DIALOG=0x02;

  public static final int LOCKREQUEST_MAIN=0x03;

  /**
   * 0x6B is 107.
   */
  private static final int BASEDATASIZE=0x0000006B;

  private static final int DWEXIT_RESTART=0x00000002;

  private static final float ANDROIDDPIKOEFMUL=1000.f;

  /**
   * Caret modes 0–2 are plain values, not bits.
   */
  public static final int CARETBLINKINGMODE_NORMAL = 0;

  public static final int CARETBLINKINGMODE_HIDDEN = 1;

  public static final int CARETBLINKINGMODE_VISIBLE = 2;

  public static final int LIGHTMODE_TRESHOLD = 128;

  public static final float MOUSEMOVE_DP_TOLERANCE = 5.f; 

  public static final int OGL_CONFIG_LENOVOMAXPORT = 65536;

  /**
   * Bit 30, the highest bit that keeps an int positive.
   */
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

  private static String CAPTURED_IMAGE_NAME;

}
