/*
 * Runs one pass of a notification alarm. execute reads a storage folder, a channel id and a server
 * address from the intent. When the recorded next-download time has passed or is missing, it
 * downloads fresh notification data into a common data file, parses that file into a time-sorted
 * doubly linked list of NotificationEntry objects, and posts the latest due entry of this app's
 * own channel and, only in the app recorded as its executor, of channel 0. Small records in the
 * same folder, read or written under an exclusive file lock by readWriteDataFile, carry state
 * between runs and between apps sharing the folder. Times are whole seconds after epochBaseMillis,
 * with 0 meaning no time. Constants, the parsed list and its header stay cached in instance
 * fields, and the instance methods rely on the folder and server address that execute sets first.
 */
package garlera.applications.allmakers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * The instance state is the four init flags, the three strings from the intent, entryList and
 * ntDataHeader. The static methods take their inputs as arguments, apart from the two epoch fields
 * read by toSecondsSinceBase.
 */
public class NotificationScheduler {
    public NotificationScheduler() { }

    /**
     * Chains the stages so that each runs only when the one before it succeeded: constants from
     * the intent, then the download schedule, then the parsed data, then the notification pass.
     * The result is the smaller of two nonzero times, the next download time and the next entry
     * time. It is 0 when the intent is null, the constants are missing, or neither reading nor
     * writing the download record succeeded. Example: a next download at 5060 and a next entry at
     * 5030 give 5030, while an entry time of 0 (empty list) leaves 5060.
     */
    public int execute(NotificationAlarmClass npa, Context ctx, Intent intent) {
        String debugTag = NotificationAlarmClass.debugTag;
        // Logging in this file is guarded by the static debugTag, so with it null none of the
        // message strings are built.
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecuteCallIn [" +
            "bConstantsInitDone: " + String.valueOf(bConstantsInitDone) + " ; " +
            "bConstantsInitSuccessful: " + String.valueOf(bConstantsInitSuccessful) + " ; " +
            "bNotificationsDataInitDone: " + String.valueOf(bNotificationsDataInitDone) + " ; " +
            "bNotificationsDataInitSuccessful: " + String.valueOf(bNotificationsDataInitSuccessful) + "]");

        /* initialize buffered constant values, if not already done *********************************/

        int nextNotificationAlarmTimeIfAnyInSeconds = 0, notificationCoreResult = 0;

        // A null intent returns 0 without marking the constants as tried, so a later call that
        // carries an intent can still initialize them.
        if (intent == null) {
        }
        else {
            // The intent is read only on the first call that has one. Later intents are ignored
            // even if their extras differ, and a failed first read is not retried on this
            // instance.
            if (!bConstantsInitDone) {
                initConstantsFromIntent(npa, intent);
            }

            /* if buffered constant value initialization failed, return ******************************/

            if (!bConstantsInitSuccessful) {
            }
            else {

                /* update notification data file from time to time *************************************/

                nextNotificationAlarmTimeIfAnyInSeconds = getNextDownloadTime(npa);

                /* generate notification for this application, if necessary */

                if (nextNotificationAlarmTimeIfAnyInSeconds == 0) {
                }
                else {

                    /* initialize buffered notifications data, if not already done**********************/

                    if (!bNotificationsDataInitDone) {
                        // Runs after getNextDownloadTime, which may already have parsed the data
                        // file through initNotificationsData and set the done flag, in which case
                        // this parse is skipped.
                        initNotificationsData(npa);
                    }

                    /* if buffered notifications data initialization failed, return */

                    if (!bNotificationsDataInitSuccessful) {
                    }
                    else {
                        // Returns the time of the earliest entry left after the due ones were
                        // handled, or 0 when no list remains.
                        notificationCoreResult = notificationCoreExec(npa, ctx);

                        // A 0 from the core pass means no entry is pending, so it must not win the
                        // comparison below against the download time.
                        if (notificationCoreResult == 0) {
                        }
                        else {
                            if (notificationCoreResult < nextNotificationAlarmTimeIfAnyInSeconds) {
                                nextNotificationAlarmTimeIfAnyInSeconds = notificationCoreResult;
                            }
                        }
                    }
                }
            }
        }

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecuteCallOut [" +
                "nextAlarmTimeIfAnyInSeconds: " + String.valueOf(nextNotificationAlarmTimeIfAnyInSeconds) + "]");

        return nextNotificationAlarmTimeIfAnyInSeconds;
    }

    /**
     * Reparses the common data file into entryList and ntDataHeader, replacing what was there, and
     * keeps only entries on channel 0 or on this app's id. Success means only that the file
     * existed as a regular file. An empty or unreadable file still counts as success with a null
     * list, which notificationCoreExec treats as nothing to show. Besides execute,
     * updateNotificationDataFile calls it after moving a new download into place, and
     * getNextDownloadTime calls it when the stored processed header differs from the one held
     * here.
     */
    private void initNotificationsData(NotificationAlarmClass npa) {
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "InitNotificationsDataIn");
        // The done flag is set before any work, so execute never retries a failed parse. Only the
        // two other callers parse again.
        bNotificationsDataInitDone = true;
        bNotificationsDataInitSuccessful = false;
        // getNotifDataFilePath returns an empty string rather than null for an unset folder, so
        // the existence test below is what rejects a missing folder.
        String ntDataFileName = NotificationScheduler.getNotifDataFilePath(ntInfoFolder);
        if (ntDataFileName == null) {
        }
        else {
            File ntDataFile = new File(ntDataFileName);
            if (ntDataFile.exists() && ntDataFile.isFile()) {
                parseNotificationDataFile(ntDataFile);
                // Called on the head and handed the head. It returns the new head, which is null
                // when no entry belongs to channel 0 or to this app id.
                if (entryList != null) {
                    entryList = entryList.removeNotMatching(entryList, 0, npa.getAppId());
                }
                bNotificationsDataInitSuccessful = true;
            }
        }
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "InitNotificationsDataOut [" +
                "bNotificationsDataInitSuccessful: " + String.valueOf(bNotificationsDataInitSuccessful) + "]");
    }

    /**
     * Reads the folder, channel id and server address from the intent extras and makes sure the
     * folder exists as a directory. Success needs all three extras and the directory. Each later
     * extra is read only when the step before it succeeded. File names are appended to the folder
     * string directly, so the folder extra must end with a path separator for the files to land
     * inside it.
     */
    private void initConstantsFromIntent(NotificationAlarmClass npa, Intent intent) {
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "InitConstantPropertiesFromTheFirstIntentArrivalIn [" +
                "ntInfoFolder: " + ntInfoFolder + " ; " +
                "channelId: " + channelId + " ; " +
                "ntServerUrl: " + ntServerUrl + "]");

		/* set flag indicating that the subroutine is called, in order
           to make sure, that it is only processed once, as the remaining
           code will probably change the boolean value */

        bConstantsInitDone = true;
        // Stays false unless every step below succeeds.
        bConstantsInitSuccessful = false;

		/* initialize some strings which are used throughout the module run */

        ntInfoFolder = null; ntInfoFolder = intent.getStringExtra("garlera.applications.allmakers.alarm.string.ntInfoFolder");
        // A null folder extra fails the whole initialization, and the channel id and server
        // address are then not read.
        if (ntInfoFolder != null) {
            File ntInfoFolderDir = new File(ntInfoFolder);
            if (ntInfoFolderDir.exists()) {
                // A plain file sitting at the folder path is deleted so the directory can be
                // created in its place. If deleting fails, the check below fails the
                // initialization.
                if (!ntInfoFolderDir.isDirectory()) {
                    ntInfoFolderDir.delete();
                    if (!ntInfoFolderDir.exists()) ntInfoFolderDir.mkdirs();
                }
            }
            else ntInfoFolderDir.mkdirs();
            // Checked again after the attempts above, because both delete and mkdirs report
            // failure through their return values, which are not inspected.
            if (ntInfoFolderDir.exists() && ntInfoFolderDir.isDirectory()) {
                channelId = null; channelId = intent.getStringExtra("garlera.applications.allmakers.alarm.string.channelId");
                if (channelId != null) {
                    ntServerUrl = null; ntServerUrl = intent.getStringExtra("garlera.applications.allmakers.alarm.string.ntServerUrl");
                    if (ntServerUrl != null) {
                        bConstantsInitSuccessful = true;
                    }
                }
            }
        }

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "InitConstantPropertiesFromTheFirstIntentArrivalOut [" +
                "bConstantsInitSuccessful: " + String.valueOf(bConstantsInitSuccessful) + " ; " +
                "ntInfoFolder: " + ntInfoFolder + " ; " +
                "channelId: " + channelId + " ; " +
                "ntServerUrl: " + ntServerUrl + "]");
    }

    /**
     * The done flag means the read of the intent extras was attempted, and the successful flag
     * means all three values are usable. execute reads both so that the initialization runs at
     * most once.
     */
    public boolean bConstantsInitDone = false, bConstantsInitSuccessful = false;
    /**
     * Set by initConstantsFromIntent. ntInfoFolder is the prefix of every file path built here,
     * ntServerUrl is the download source for the data file, and channelId goes to every posted
     * notification.
     */
    private String ntInfoFolder = null, ntServerUrl = null, channelId = null;

    /**
     * Record kinds handled by readWriteDataFile, chosen by the bundle's fileDataType byte. ex
     * holds an int smoExecutor and a string serverUrl, and lp an int lastProcessedNtId and a
     * string ntDataHeader. dl holds an int next download time and a string processed header, and
     * ao a single int purchasedAddOnsFlags. Any other byte value is handled like ao.
     */
    private static final class NTAlarmReadWriteBundleFileInfoTypes {
        public static final byte ex = 0;
        public static final byte lp = 1;
        public static final byte dl = 2;
        public static final byte ao = 3;
    }

    /**
     * Outcomes of readWriteDataFile. w means a file to be read does not exist, and ro that the
     * file could not be opened or locked. rwr means the file was locked but the transfer broke
     * part way, for example at end of file on a short record, and rw that the whole record was
     * transferred. Callers skip their work on ro and fall back to the defaults on w or rwr.
     */
    private static final class NTAlarmReadWriteBundleFileResults {
        public static final int   w = 0;
        public static final int  ro = 1;
        public static final int rwr = 2;
        public static final int  rw = 3;
    }

    /* returns refCheckString when the downloaded data starts with that header, urlString when the
       length check fails and destFilePathString otherwise */
    public static String downloadToFile(NotificationAlarmClass npa, String coreNtFolder, String urlString, String destFilePathString, String refCheckString, boolean bCheckLength, boolean bForceLength) {
        // Copies an http or https address, or a file named relative to coreNtFolder, into
        // destFilePathString. Callers tell the outcomes apart by reference, so the returned string
        // is always one of the argument objects. With bCheckLength, the byte count must match the
        // Content-Length or the source file size. When that size is unknown (-1), a mismatch
        // aborts only with bForceLength. bForceLength also refuses to open a source whose size is
        // zero or unknown.
        String debugTag = NotificationAlarmClass.debugTag;
        long actualReadLengthOfFile = 0, expectedLengthOfFile = -1;

        if (debugTag != null) {
            String aRefCheckString = "<null>"; if (refCheckString != null) aRefCheckString = refCheckString;
            String aSourceUrlString = "<null>"; if (urlString != null) aSourceUrlString = urlString;
            String aDestFilePathString = "<null>"; if (destFilePathString != null) aDestFilePathString = destFilePathString;

            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageA]");
            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileInInfo [" + String.valueOf(true) + " ; " +
                    "abortHeaderString: " + aRefCheckString + " ; " +
                    ": bCheckLength: " + String.valueOf(bCheckLength) + " ; " +
                    ": bForceLength: " + String.valueOf(bForceLength) + " ; " +
                    ": actualReadLengthOfFile: " + String.valueOf(actualReadLengthOfFile) + " ; " +
                    ": expectedLengthOfFile: " + String.valueOf(expectedLengthOfFile) + " ; " +
                    ": sourceUrlString: " + aSourceUrlString + " ; " +
                    ": destFilePathString: " + aDestFilePathString + "]");
        }

        // Any previous copy is removed first. If it cannot be removed, the whole transfer below is
        // skipped and the result is decided from the unchanged counters.
        File file = new File(destFilePathString); if (file.exists()) file.delete();
        boolean bWriteflg = true; HttpURLConnection urlConn = null; URL url = null; InputStream inStrm = null;

        if (file.exists()) {
        }
        else {
            if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageB]");

            // urlString must be non-null because startsWith is called on it. A string without an
            // http or https scheme is taken as a file name relative to coreNtFolder.
            if ( urlString.startsWith("http://") || urlString.startsWith("https://") ) {
                try {
                    url = new URL(urlString);
                }
                catch (MalformedURLException mue) {
                    if (NotificationAlarmClass.debugTag != null) {
                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchAIn]");
                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchAOut]");
                    }
                    url = null;
                }
                if (url != null) {
                    if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageC: " + String.valueOf(bCheckLength) + "]");
                    // In the length-checked case a connection is opened here and kept in urlConn,
                    // so that it can be disconnected after the copy.
                    if (bCheckLength) {
                        try {
                            urlConn = (HttpURLConnection) (url.openConnection());
                        }
                        catch (IOException ioe) {
                            if (NotificationAlarmClass.debugTag != null) {
                                AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchBIn]");
                                AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchBOut]");
                            }
                            url = null;
                            urlConn = null;
                        }

                        if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [httpConnectionA: " + String.valueOf((urlConn != null)) + "]");
                        if (urlConn != null) {
                            try {
                                // Asking for the identity encoding keeps the body uncompressed, so
                                // the Content-Length header counts the same bytes the copy loop
                                // reads.
                                urlConn.setRequestProperty("Accept-Encoding", "identity");
                            }
                            catch (IllegalStateException ise) {
                                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchCInOut]");
                            }
                            catch (NullPointerException npe) {
                                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchDInOut]");
                            }
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [httpConnectionB: " + String.valueOf(true) + "]");
                            try {
                                // A failed connect drops both the connection and the URL. That
                                // skips the length query and leaves inStrm null.
                                urlConn.connect();
                            }
                            catch (IOException ioe) {
                                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchEIn: " + String.valueOf(true) + "]");
                                urlConn.disconnect();
                                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchEOut]");
                                url = null;
                                urlConn = null;
                            }
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [httpConnectionC: " + String.valueOf((urlConn != null)) + " ; " + String.valueOf((url != null)) + "]");
                            if ((url != null) && (urlConn != null)) {
                                // getContentLength returns -1 when the server sends no length.
                                // That value and a zero length are both folded into -1 below,
                                // meaning unknown.
                                expectedLengthOfFile = urlConn.getContentLength();

                                if (NotificationAlarmClass.debugTag != null) {
                                    AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [httpConnectionD: " + String.valueOf(expectedLengthOfFile) + "]");
                                }

                                if (expectedLengthOfFile > 0) {
                                    inStrm = openInputStream(npa, url, urlConn);
                                }
                                else {
                                    // With bForceLength, a source of zero or unknown length is not
                                    // opened at all. Nothing is written, and the final length
                                    // check then aborts with urlString.
                                    if (!bForceLength) {
                                        inStrm = openInputStream(npa, url, urlConn);
                                    }
                                    expectedLengthOfFile = -1;
                                }
                            }
                        }
                        if (NotificationAlarmClass.debugTag != null) {
                            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [http-istrA: " + String.valueOf((inStrm != null)) + "]");
                        }
                    }
                    else {
                        inStrm = openInputStream(npa, url, null);
                    }
                }
                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [http-istrB: " + String.valueOf((inStrm != null)) + "]");
            }
            else {
                if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageD]");
                try {
                    // coreNtFolder is prepended without a separator, matching the folder-prefix
                    // convention of the path helpers. An empty urlString opens nothing.
                    if ((!urlString.equals("")) && (coreNtFolder != null)) {
                        String sourceFileName = coreNtFolder + urlString; if (sourceFileName != null) {
                            file = new File(sourceFileName);
                            if (file.exists() && file.isFile()) {
                                if (!bCheckLength) {
                                    inStrm = new FileInputStream(file);
                                }
                                else {
                                    // In the local case the file size plays the role of
                                    // Content-Length.
                                    expectedLengthOfFile = file.length();

                                    if (expectedLengthOfFile > 0) {
                                        inStrm = new FileInputStream(file);
                                    }
                                    else {
                                        if (!bForceLength) {
                                            inStrm = new FileInputStream(file);
                                        }
                                        expectedLengthOfFile = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException ioe) {
                    // A failed open keeps a known positive size, so the final length check aborts.
                    // A size of zero or less is normalized to -1 and judged as unknown.
                    inStrm = null;
                    if (expectedLengthOfFile <= 0) expectedLengthOfFile = -1;
                    if (NotificationAlarmClass.debugTag != null) {
                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchFIn]");
                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchFOut]");
                    }
                }
            }

            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageE:" + ((inStrm != null) ? "1" : "0") + "]");
            if (inStrm != null) {
                // The header probe and the copy loop read from the same buffered stream, so the
                // bytes consumed by the probe must be written out before the rest.
                InputStream ibs = new BufferedInputStream(inStrm, 0x4000);
                OutputStream fos = null;

                String refLineString = null; byte[] refLineData = null;
                int refLineLength = 0, newBufferReadCounter = 0;

                int bufferLen = 0;

                /* read the header only if the data may be long enough to contain it */
                if ((refCheckString != null) && ((refLineLength = refCheckString.length()) > 0)
                        && ((!bCheckLength) || (refLineLength <= expectedLengthOfFile) || ((!bForceLength) && (expectedLengthOfFile == -1)))) {
                    // The probe reads as many bytes as the header has characters, so an exact
                    // match needs a header made of single-byte UTF-8 characters. Example: a
                    // 20-character header with a Content-Length of 10 skips the probe, since
                    // shorter data cannot start with it. With the length unknown and bForceLength
                    // false, the probe is still tried.
                    refLineData = new byte[refLineLength];

                    try {
                        // One read may return fewer bytes than requested. A shorter count simply
                        // counts as no match, and those bytes are still copied below.
                        newBufferReadCounter = ibs.read(refLineData);
                    }
                    catch (IOException ioe) {
                        if (NotificationAlarmClass.debugTag != null) {
                            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchGIn]");
                            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchGOut]");
                        }
                        newBufferReadCounter = 0;
                    }

                    if (newBufferReadCounter == refLineLength) {
                        try {
                            // A match means the source starts with refCheckString. Nothing is
                            // written, and refCheckString itself is returned as the result.
                            refLineString = new String(refLineData, "UTF-8");
                        }
                        catch (UnsupportedEncodingException uee) {
                            if (NotificationAlarmClass.debugTag != null) {
                                AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchHIn]");
                                AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchHOut]");
                            }
                            refLineString = null;
                        }
                        if (refLineString != null) {
                            if (refLineString.equals(refCheckString)) {
                                bWriteflg = false;
                            }
                        }
                    }
                }

                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageF:" + String.valueOf(bWriteflg) + "]");
                if (bWriteflg) {
                    // Copies in 4 KB chunks and counts every byte, including the probe bytes, so
                    // the total can be compared with the expected length.
                    final int kbuflen = 0x1000; byte[] kbuf = new byte[kbuflen];

                    try { fos = new FileOutputStream(destFilePathString); }
                    catch (FileNotFoundException fnf) {
                        if (NotificationAlarmClass.debugTag != null) {
                            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchIIn]");
                            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchIOut]");
                        }
                        fos = null;
                    }

                    if (fos != null) {
                        try {
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageG:" + ((refLineData != null) ? "1" : "0") + "; nhLen:" + String.valueOf(newBufferReadCounter) + "]");
                            // The probe bytes were already taken from the stream, so they are
                            // written first to keep the file complete.
                            if ((refLineData != null) && (newBufferReadCounter > 0)) {
                                fos.write(refLineData, 0, newBufferReadCounter); actualReadLengthOfFile += newBufferReadCounter;
                            }
                            while ((bufferLen = ibs.read(kbuf)) >= 0) {
                                actualReadLengthOfFile += bufferLen;
                                fos.write(kbuf, 0, bufferLen);
                            }
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageH]");
                            fos.flush(); fos.close();
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageI]");
                        } catch (IOException ioe) {
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchJIn]");
                            try { fos.close(); } catch (IOException ex) {}
                            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchJOut]");
                            // With a known length the zeroed count turns the result into an abort.
                            // With an unknown length the destination path still comes back, but
                            // the file has been deleted.
                            actualReadLengthOfFile = 0;
                            // A transfer broken midway leaves no partial file behind.
                            new File(destFilePathString).delete();
                        }
                    }
                }

                try { ibs.close(); } catch (IOException ioe) {
                    if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [CtchKInOut]");
                }
            }

            if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageJ]");
            // The connection is released only after the stream is closed. On paths without a
            // connection, urlConn is already null.
            if (urlConn != null) { urlConn.disconnect(); urlConn = null; }
        }

        if (NotificationAlarmClass.debugTag != null) {
            String aRefCheckString = "<null>"; if (refCheckString != null) aRefCheckString = refCheckString;
            String aSourceUrlString = "<null>"; if (urlString != null) aSourceUrlString = urlString;
            String aDestFilePathString = "<null>"; if (destFilePathString != null) aDestFilePathString = destFilePathString;

            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileMid [StageK]");
            AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "TryToDownLoadUrlToFileOutInfo [" + String.valueOf(bWriteflg) + " ; " +
                    "abortHeaderString: " + aRefCheckString + " ; " +
                    ": bCheckLength: " + String.valueOf(bCheckLength) + " ; " +
                    ": bForceLength: " + String.valueOf(bForceLength) + " ; " +
                    ": actualReadLengthOfFile: " + String.valueOf(actualReadLengthOfFile) + " ; " +
                    ": expectedLengthOfFile: " +   String.valueOf(expectedLengthOfFile) + " ; " +
                    ": sourceUrlString: " +        aSourceUrlString + " ; " +
                    ": destFilePathString: " +     aDestFilePathString + "]");
        }

        // updateNotificationDataFile compares this result by reference, so each branch must return
        // the argument object itself and never an equal copy.
        String result = null;
        if (!bWriteflg) result = refCheckString;
        else {
            boolean bAbort = false;

            // Example: an expected 5000 with 4990 copied aborts and returns urlString. An expected
            // -1 with bForceLength false accepts any count, even 0 when no stream could be opened,
            // and returns the destination path. Callers therefore check that the file exists.
            if (bCheckLength && (!((actualReadLengthOfFile == expectedLengthOfFile)))) {
                if (bForceLength || (expectedLengthOfFile != -1)) {
                    bAbort = true;
                }
            }
            if (bAbort) {
                result = urlString;
            }
            else result = destFilePathString;
        }

        return result;
    }

    /**
     * Returns the connection's input stream, or null when any argument is null or the response
     * body cannot be read, as happens for an HTTP error status. url is only checked for null; the
     * stream always comes from conn.
     */
    public static InputStream openInputStream(NotificationAlarmClass npa, URL url, HttpURLConnection conn) {
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "OpenInputStreamIn[" +
                String.valueOf((npa != null)) + " ; " +
                String.valueOf((url != null)) + " ; " +
                String.valueOf((conn != null)) + " ; " +
                String.valueOf(false) + "]");

        InputStream inStrm = null;
        if ((npa != null) && (url != null) && (conn != null)) {
            try {
                inStrm = conn.getInputStream();
            }
            catch (IOException ioe) {
                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "OpenInputStream [CtchAIn: " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(false) + "]");
                if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "OpenInputStream [CtchAOut: " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(true) + " ; " +
                        String.valueOf(false) + "]");
            }
        }
        if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "OpenInputStreamOut [" +
                String.valueOf((npa != null)) + " ; " +
                String.valueOf((url != null)) + " ; " +
                String.valueOf((conn != null)) + " ; " +
                String.valueOf((inStrm != null)) + "]");

        return inStrm;
    }

    /**
     * The done flag means a parse of the data file was attempted, and the successful flag that the
     * file existed. initNotificationsData sets both.
     */
    public boolean bNotificationsDataInitDone = false, bNotificationsDataInitSuccessful = false;

    /**
     * One scheduled notification in a doubly linked list kept in ascending timeSeconds order. It
     * holds title, body, action and image paths for each of 38 language slots, numbered as by
     * getLanguageIndex. attributeFlags uses 0x01 for valid and, from the attribs line, 0x10 for
     * free, 0x20 for purchased and 0x40 for sticky. The list methods are called on the head and
     * take and return the head, since a removal or insertion can change it.
     */
    private final class NotificationEntry {
        public NotificationEntry() { init(); }

        /**
         * ntId is the index of the entry's time line in the collapsed data file, with the header
         * at 0, so ids start at 1 and are unique within one file. timeSeconds counts seconds after
         * epochBaseMillis, and channelIndex keeps 0 unless a known channel line sets it.
         */
        public int ntId, channelIndex, timeSeconds, attributeFlags;

        public String[] titles, bodies, actions, smallImagePaths, largeImagePaths;

        public NotificationEntry previousEntry, nextEntry;

        /**
         * Allocates the five string arrays with 38 null slots and sets only the valid bit. The
         * slot count must match the range returned by getLanguageIndex.
         */
        public void init(){
            ntId = 0; channelIndex = 0; timeSeconds = 0; attributeFlags = 0; previousEntry = null; nextEntry = null;

            titles = new String[38];
            bodies = new String[38];
            actions = new String[38];
            smallImagePaths = new String[38];
            largeImagePaths = new String[38];

            for (int entryIter = 0; entryIter < 38; entryIter++) {
                titles[entryIter] = null;
                bodies[entryIter] = null;
                actions[entryIter] = null;
                smallImagePaths[entryIter] = null;
                largeImagePaths[entryIter] = null;
            }

            /* marks the entry as valid */
            attributeFlags |= 0x01;
        }

        /**
         * Drops all strings and links and zeroes the flags, which removes the valid bit as well.
         * It does not touch the neighbours, so callers must relink them or save nextEntry before
         * calling it.
         */
        public void clear() {
          int entryIter;

          if (titles != null) {
              for (entryIter = 0; entryIter < 38; entryIter++) {
                  titles[entryIter] = null;
              }
              titles = null;
          }
          if (bodies != null) {
              for (entryIter = 0; entryIter < 38; entryIter++) {
                  bodies[entryIter] = null;
              }
              bodies = null;
          }
          if (actions != null) {
              for (entryIter = 0; entryIter < 38; entryIter++) {
                  actions[entryIter] = null;
              }
              actions = null;
          }
          if (smallImagePaths != null) {
              for (entryIter = 0; entryIter < 38; entryIter++) {
                  smallImagePaths[entryIter] = null;
              }
              smallImagePaths = null;
          }
          if (largeImagePaths != null) {
              for (entryIter = 0; entryIter < 38; entryIter++) {
                  largeImagePaths[entryIter] = null;
              }
              largeImagePaths = null;
          }

          ntId = 0; channelIndex = 0; timeSeconds = 0; attributeFlags = 0; previousEntry = null; nextEntry = null;
        }

        /**
         * Creates an entry and links it in front of the first entry, from this one onward, whose
         * time is equal to or later than timeSeconds, or at the tail. Equal times therefore place
         * the newer entry before the older ones. Placed in front of this entry, it takes this
         * entry's previous link, so on the head it becomes the new head and the caller must move
         * its pointer back. Example: with times 100 and 200, inserting 150 goes between them, 50
         * becomes the new head, and 200 goes before the existing 200.
         */
        public NotificationEntry insertEntry(int ntId, int timeSeconds) {
            NotificationEntry newEntry = null;

            NotificationEntry currentEntry = this, currentPreviousEntry = previousEntry, currentNextEntry = null;

            while (currentEntry != null) {
                currentNextEntry = currentEntry.nextEntry;

                if (timeSeconds > currentEntry.timeSeconds) {
                    currentPreviousEntry = currentEntry;
                    currentEntry = currentNextEntry;
                }
                else break;
            }

            if ((newEntry = new NotificationEntry()) != null) {
                if ((newEntry.attributeFlags & 0x01) != 0) {
                    newEntry.ntId = ntId;
                    newEntry.timeSeconds = timeSeconds;

                    if (currentPreviousEntry != null) {
                        newEntry.previousEntry = currentPreviousEntry;
                        currentPreviousEntry.nextEntry = newEntry;
                    }
                    if (currentEntry != null) {
                        newEntry.nextEntry = currentEntry;
                        currentEntry.previousEntry = newEntry;
                    }
                }
                else {
                    newEntry = null;
                }
            }

            return newEntry;
        }

        /**
         * Cuts the list just before this entry, then clears this entry and every one after it. It
         * returns null when this entry was the head, since nothing is left, and otherwise the head
         * that was passed in.
         */
        public NotificationEntry releaseAll(NotificationEntry notificationHeadEntry) {
            /* detach from previous one */

            if (previousEntry == null) {
                notificationHeadEntry = null;
            }
            else {
                previousEntry.nextEntry = null;
            }

            NotificationEntry currentEntry = this, nextEntry = null;
            while (currentEntry != null) {
                nextEntry = currentEntry.nextEntry;
                currentEntry.clear();
                currentEntry = nextEntry;
            }

            return notificationHeadEntry;
        }

        /**
         * Splices this entry out, clears it and returns the head, which becomes the next entry
         * when this one was the head. The entry's links are gone afterwards, so a walk must read
         * nextEntry before calling it.
         */
        public NotificationEntry unlink(NotificationEntry notificationHeadEntry) {
            NotificationEntry previousOfThis = previousEntry, nextOfThis = nextEntry;

            if (nextOfThis != null) {
                nextOfThis.previousEntry = previousOfThis;
            }
            if (previousOfThis != null) {
                previousOfThis.nextEntry = nextOfThis;
            }
            else {
                notificationHeadEntry = nextOfThis;
            }
            clear();

            return notificationHeadEntry;
        }
        /**
         * Unlinks every entry, from this one to the tail, whose channelIndex equals neither
         * smoExecutorId nor appId. It returns the new head, or null when none remain, and saves
         * the next link first because unlink clears it. Example: channels 0, 2 and 1 with
         * arguments 0 and 1 keep the 0 and 1 entries. Arguments 1 and 1 keep only the last one.
         */
        public NotificationEntry removeNotMatching(NotificationEntry notificationHeadEntry, int smoExecutorId, int appId) {
            NotificationEntry currentNotificationHeadEntry = this, currentNotificationNextEntry = null;

            int currentNotificationChannelIndex = -1;
            while (currentNotificationHeadEntry != null) {
                currentNotificationNextEntry = currentNotificationHeadEntry.nextEntry;
                currentNotificationChannelIndex = currentNotificationHeadEntry.channelIndex;
                if (!((currentNotificationChannelIndex == smoExecutorId) || (currentNotificationChannelIndex == appId))) {
                    notificationHeadEntry = currentNotificationHeadEntry.unlink(notificationHeadEntry);
                }
                currentNotificationHeadEntry = currentNotificationNextEntry;
            }

            return notificationHeadEntry;
        }
        /**
         * Returns the latest entry on the given channel whose time is not after timeSeconds, or
         * null. The walk stops at the first later entry, which works only because the list is
         * sorted. Example: entries 10 on channel 0, 20 on channel 1, and 30 and 40 on channel 0,
         * at time 35, give the 30 entry for channel 0 and the 20 entry for channel 1.
         */
        public NotificationEntry findEntry(int channelIndex, int timeSeconds) {
            NotificationEntry foundEntry = null;

            NotificationEntry nextEntry = this;
            while (nextEntry != null) {
                if (nextEntry.channelIndex == channelIndex) {
                    if (!(nextEntry.timeSeconds > timeSeconds)) {
                        foundEntry = nextEntry;
                    }
                }
                nextEntry = nextEntry.nextEntry;
                if (nextEntry != null) {
                    if (nextEntry.timeSeconds > timeSeconds) nextEntry = null;
                }
            }

            return foundEntry;
        }
        /**
         * Releases the handled front of the list. Walking from the head, it stops at the first
         * entry identical to either target and steps once more when the entry directly after it is
         * also a target. It then cuts after that point, clears everything before the cut and
         * returns the entry after the cut as the new head, or null. Example: in A, B, C with
         * targets B and C, all three go. In A, B, C, D with targets B and D, only A and B go.
         */
        public NotificationEntry removeEntries(NotificationEntry tmpLastNotificationHeadEntry, NotificationEntry tmpNotificationHeadEntry, NotificationEntry tmpNotificationAppEntry) {
            NotificationEntry currentNotificationHeadEntry = this, nextEntry = null, followingNextEntry = null;

            while (currentNotificationHeadEntry != null) {
                if (!((currentNotificationHeadEntry == tmpNotificationHeadEntry) || (currentNotificationHeadEntry == tmpNotificationAppEntry))) {
                }
                else {
                    nextEntry = currentNotificationHeadEntry.nextEntry;
                    if (nextEntry != null) {
                        if ((nextEntry == tmpNotificationHeadEntry) || (nextEntry == tmpNotificationAppEntry)) {
                            currentNotificationHeadEntry = nextEntry;
                        }
                    }
                    followingNextEntry = currentNotificationHeadEntry.nextEntry;
                    if (followingNextEntry != null) {
                        followingNextEntry.previousEntry = null;
                    }
                    currentNotificationHeadEntry.nextEntry = null;
                    /* releases all entries from the head up to the last passed one */
                    tmpLastNotificationHeadEntry = releaseAll(tmpLastNotificationHeadEntry);
                    tmpLastNotificationHeadEntry = followingNextEntry;

                    currentNotificationHeadEntry = null;
                }

                if (currentNotificationHeadEntry != null) currentNotificationHeadEntry = currentNotificationHeadEntry.nextEntry;
            }

            return tmpLastNotificationHeadEntry;
        }
    }

    /**
     * Converts epoch milliseconds to whole seconds after epochBaseMillis, truncating toward zero,
     * and narrows the result to int. Example: epochBaseMillis plus 90500 ms gives 90. The instant
     * exactly at the base maps to 0, which the parser treats as a missing time. The int overflows
     * about 68 years after the base.
     */
    static int toSecondsSinceBase(long epochMilliseconds) {
        return (int) ((epochMilliseconds - epochBaseMillis) / millisPerSecond);
    }

    /* maps a language code to the index into the localized string arrays of an entry */
    public static int getLanguageIndex(String languageId, boolean bHandleAdditionalTwoCharacterStrings) {
        // Returns slot 0 for the empty string and for any unknown code, so unknown languages share
        // the en slot. The alternative codes are consulted only when
        // bHandleAdditionalTwoCharacterStrings is set, which the data file parser does and the
        // device-locale lookup does not. languageId must not be null, as equals is called on it.
        int result = 0;

        if (!languageId.equals("")) {
            if (languageId.equals("en")) result = 0;
            else if (languageId.equals("de")) result = 1;
            else if (languageId.equals("fr")) result = 2;
            else if (languageId.equals("it")) result = 3;
            else if (languageId.equals("es")) result = 4;
            else if (languageId.equals("pt")) result = 5;
            else if (languageId.equals("ru")) result = 6;
            else if (languageId.equals("nl")) result = 7;
            else if (languageId.equals("sv")) result = 8;
            else if (languageId.equals("tr")) result = 9;
            else if (languageId.equals("el")) result = 10;
            else if (languageId.equals("bg")) result = 11;
            else if (languageId.equals("zh")) result = 12;
            else if (languageId.equals("ja")) result = 13;
            else if (languageId.equals("ar")) result = 14;
            else if (languageId.equals("uk")) result = 15;
            else if (languageId.equals("kk")) result = 16;
            else if (languageId.equals("pl")) result = 17;
            else if (languageId.equals("cs")) result = 18;
            else if (languageId.equals("sk")) result = 19;
            else if (languageId.equals("sl")) result = 20;
            else if (languageId.equals("hr")) result = 21;
            else if (languageId.equals("sr")) result = 22;
            else if (languageId.equals("ro")) result = 23;
            else if (languageId.equals("ko")) result = 24;
            else if (languageId.equals("da")) result = 25;
            else if (languageId.equals("no")) result = 26;
            else if (languageId.equals("fi")) result = 27;
            else if (languageId.equals("et")) result = 28;
            else if (languageId.equals("lt")) result = 29;
            else if (languageId.equals("lv")) result = 30;
            else if (languageId.equals("th")) result = 31;
            else if (languageId.equals("ms")) result = 32;
            else if (languageId.equals("vi")) result = 33;
            else if (languageId.equals("lo")) result = 34;
            else if (languageId.equals("km")) result = 35;
            else if (languageId.equals("hi")) result = 36;
            else if (languageId.equals("my")) result = 37;
            else if (bHandleAdditionalTwoCharacterStrings) {
                // Each alternative code shares the slot of a code above. Both spellings in a data
                // file therefore fill the same array entry, and the later line wins.
                if (languageId.equals("pb")) result = 5;
                else if (languageId.equals("se")) result = 8;
                else if (languageId.equals("gr")) result = 10;
                else if (languageId.equals("tc")) result = 12;
                else if (languageId.equals("jp")) result = 13;
                else if (languageId.equals("ua")) result = 15;
                else if (languageId.equals("kz")) result = 16;
                else if (languageId.equals("cz")) result = 18;
                else if (languageId.equals("si")) result = 20;
                else if (languageId.equals("kr")) result = 24;
                else if (languageId.equals("dk")) result = 25;
                else if (languageId.equals("ee")) result = 28;
                else if (languageId.equals("vn")) result = 33;
                else if (languageId.equals("la")) result = 34;
                else if (languageId.equals("mm")) result = 37;
                else if (languageId.equals("kh")) result = 35;
                else if (languageId.equals("in")) result = 36;
            }
        }

        return result;
    }
    /**
     * Falls back from the requested slot to slot 0 and then to an empty string, so the result is
     * never null. languageIndex must lie within the array, which getLanguageIndex ensures for the
     * 38-slot arrays.
     */
    public static String pickLocalizedString(String[] localizedStrings, int languageIndex) {
        String result = localizedStrings[languageIndex];

        if (result == null) {
            if (result == null) result = localizedStrings[0];
            if (result == null) result = "";
        }

        return result;
    }

    /**
     * Reads the whole file, normalizes the line breaks, takes the first line as the header and the
     * rest as key=value lines, and builds the entry list from scratch. A timeG or timeL line opens
     * a new entry, and the keys after it fill that entry until the next time line. Keys before the
     * first valid time line, or after one that fails to parse, are dropped. A key may carry a
     * language suffix after an underscore, as in title_de, which selects the array slot.
     */
    private void parseNotificationDataFile(File ntDataFile) {
        byte[] ntDataStream = null;
        int ntDataStreamSize = 0, dataIter = 0, byteValue = 0, countIter = 0;
        String[] ntDataLine = null;
        BufferedInputStream bis = null;
        String keyString, valueString;
        int separatorIndex = 0, listIndex = 0, timeSeconds = 0, timeStringOffset = 0, collapsedDataLength = 0;
        NotificationEntry currentNotificationEntry = null;

        if (ntDataFile.exists() && ntDataFile.isFile()) {
            // The size is cast to int and the buffer sized from it, so the file has to fit in one
            // array. A zero-length file leaves the buffer null and yields no header and no
            // entries.
            ntDataStreamSize = (int)(ntDataFile.length());
            if (ntDataStreamSize > 0) {
                ntDataStream = new byte [ntDataStreamSize];

                try { bis = new BufferedInputStream(new FileInputStream(ntDataFile)); }
                catch (FileNotFoundException fnf) {
                    ntDataStream = null;
                }
                if (bis != null) {
                    try {
                        bis.read(ntDataStream, 0, ntDataStream.length);
                        bis.close(); bis = null;
                        /* collapse every run of line break characters into a single '\n' */
                        dataIter = 0; byteValue = 0;
                        // Compacts in place. dataIter never passes countIter, so a write never
                        // overwrites an unread byte. Example: a, CR, LF, CR, LF, b becomes a, LF,
                        // b with collapsedDataLength 3, which also removes blank lines.
                        for (countIter = 0; countIter < ntDataStream.length; ) {
                            byteValue = ntDataStream[countIter];
                            switch (byteValue) {
                                case 0x0a:
                                case 0x0d:
                                    ntDataStream[dataIter] = 0x0a;
                                    dataIter++;
                                    countIter++;
                                    while (countIter < ntDataStream.length) {
                                        byteValue = ntDataStream[countIter];
                                        if ((byteValue == 0x0a) || (byteValue == 0x0d)) {
                                            countIter++;
                                        }
                                        else break;
                                    }
                                    break;
                                default:
                                    ntDataStream[dataIter] = ((byte) byteValue);
                                    dataIter++;
                                    countIter++;
                                    break;
                            }
                        }
                        collapsedDataLength = dataIter;
                    }
                    catch (IOException ioe) {
                        collapsedDataLength = 0;
                        ntDataStream = null;
                        if (bis != null) {
                            try { bis.close(); bis = null; }
                            catch (IOException ioe2) {
                            }
                        }
                    }
                }
            }
        }

        if (ntDataStream == null) {
        }
        else {
            // Only the collapsed prefix is decoded. Bytes past collapsedDataLength are leftovers
            // from the compaction.
            try { ntDataLine = (new String(ntDataStream, 0, collapsedDataLength, "UTF-8")).split("\n"); }
            catch (UnsupportedEncodingException uee) {
                ntDataLine = null;
            }
        }

        if (entryList != null) {
            // The old list is released even when the new read failed, so a failed parse leaves
            // entryList null.
            entryList = entryList.releaseAll(entryList);
        }

        ntDataHeader = null;
        if (ntDataLine == null) {
        }
        else {
            if (ntDataLine.length <= 0) {
            }
            else {
                if (ntDataLine[0] == null) {
                }
                else {
                    // The first line is kept verbatim as ntDataHeader. updateNotificationDataFile
                    // passes it as the header probe for the next download, and the last-info
                    // records store it to tell data files apart.
                    ntDataHeader = ntDataLine[0];
                    // countIter is the line index after blank lines were collapsed, and it becomes
                    // the ntId of any entry opened on that line.
                    for (countIter = 1; countIter < ntDataLine.length; countIter++) {
                        if (ntDataLine[countIter] == null) {
                        }
                        else if ((separatorIndex = (ntDataLine[countIter].indexOf("=", 0))) <= 0) {
                        }
                        else if (separatorIndex >= (ntDataLine[countIter].length() - 1)) {
                        }
                        else {
                            // Lines without '=', with '=' as the first character or with nothing
                            // after it were skipped above.
                            keyString = (ntDataLine[countIter].substring(0, separatorIndex));
                            if (keyString.isEmpty()) {
                            }
                            else {
                                // Only an underscore after the first character splits the key. An
                                // unknown suffix maps to slot 0, so its value lands in the default
                                // text.
                                if ((listIndex = (keyString.indexOf("_", 0))) > 0) {
                                    valueString = keyString.substring(listIndex + 1); keyString = keyString.substring(0, listIndex);
                                    listIndex = getLanguageIndex(valueString, true);
                                }
                                else listIndex = 0;

                                if (keyString.isEmpty()) {
                                }
                                else {
                                    valueString = (ntDataLine[countIter].substring(separatorIndex + 1));
                                    if (valueString.isEmpty()) {
                                    }
                                    else {
                                        // timeG is read as GMT and timeL in the device's default
                                        // zone. Any other key gets -1 and is applied to the
                                        // current entry.
                                        if (keyString.equals("timeG")) timeStringOffset = 1;
                                        else if (keyString.equals("timeL")) timeStringOffset = 0;
                                        else timeStringOffset = -1;
                                        if (timeStringOffset != -1) {
                                            timeSeconds = 0;

                                            // Times use the pattern yyyy-MM-dd-HH-mm-ss. A value
                                            // that fails to parse gives 0, which drops the entry
                                            // together with the keys that follow it.
                                            DateTimeFormatter dtf = (DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss"));
                                            if (dtf != null) {
                                                try {
                                                    LocalDateTime ldt = LocalDateTime.parse(valueString, dtf);
                                                    if (ldt != null) {
                                                        ZoneId zoneIdentifier;
                                                        if (timeStringOffset != 0) {
                                                            zoneIdentifier = ZoneId.of("GMT");
                                                        }
                                                        else {
                                                            zoneIdentifier = ZoneId.systemDefault();
                                                        }
                                                        ChronoZonedDateTime<?> ztdCalendar;
                                                        Instant ztdInstant;
                                                        if ((zoneIdentifier != null) && ((ztdCalendar = ldt.atZone(zoneIdentifier)) != null)
                                                                && ((ztdInstant = ztdCalendar.toInstant()) != null)) {
                                                            timeSeconds = toSecondsSinceBase(ztdInstant.toEpochMilli());
                                                        }
                                                    }
                                                } catch (DateTimeParseException dtpe) { timeSeconds = 0; }
                                            }
                                            else timeSeconds = 0;

                                            if (timeSeconds == 0) {
                                                currentNotificationEntry = null;
                                            }
                                            else {
                                                currentNotificationEntry = null;
                                                if (entryList == null) {
                                                    if ((entryList = new NotificationEntry()) != null) {
                                                        if ((entryList.attributeFlags & 0x01) != 0) {
                                                            // The line index becomes the id, so entries keep the
                                                            // same ntId as long as the file content does not
                                                            // change.
                                                            entryList.ntId = countIter;
                                                            entryList.timeSeconds = timeSeconds;

                                                            currentNotificationEntry = entryList;
                                                        }
                                                        else {
                                                            entryList = null;
                                                        }
                                                    }
                                                }
                                                else {
                                                    // insertEntry is called on the head. When the new
                                                    // entry went in front of it, the head pointer moves
                                                    // back to the new entry.
                                                    currentNotificationEntry = entryList.insertEntry(countIter, timeSeconds);
                                                    if (entryList.previousEntry != null) entryList = entryList.previousEntry;
                                                }
                                            }
                                        }
                                        else if (currentNotificationEntry == null) {
                                        }
                                        else {
                                            // An unknown channel name leaves the index at the 0
                                            // that init set.
                                            if (keyString.equals("channel")) {
                                                if (valueString.equals("garlera")) currentNotificationEntry.channelIndex = 0;
                                                else if (valueString.equals("textmaker")) currentNotificationEntry.channelIndex = 1;
                                                else if (valueString.equals("planmaker")) currentNotificationEntry.channelIndex = 2;
                                                else if (valueString.equals("presentations")) currentNotificationEntry.channelIndex = 3;
                                            }
                                            else if (keyString.equals("attribs")) {
                                                // These are substring tests, so a value listing
                                                // several words sets every matching bit, in any
                                                // order.
                                                if (valueString.contains("free"))      currentNotificationEntry.attributeFlags |= 0x10;
                                                if (valueString.contains("purchased")) currentNotificationEntry.attributeFlags |= 0x20;
                                                if (valueString.contains("sticky"))    currentNotificationEntry.attributeFlags |= 0x40;
                                            }
                                            else if (keyString.equals("title"))   currentNotificationEntry.titles[listIndex] = valueString;
                                            else if (keyString.equals("body"))    currentNotificationEntry.bodies[listIndex] = valueString;
                                            else if (keyString.equals("action"))  currentNotificationEntry.actions[listIndex] = valueString;
                                            else if (keyString.equals("simage")) currentNotificationEntry.smallImagePaths[listIndex] = valueString;
                                            else if (keyString.equals("limage")) currentNotificationEntry.largeImagePaths[listIndex] = valueString;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Requests a collection after the old list and the file buffer are dropped. The runtime
        // may ignore the request.
        System.gc();
    }

    /**
     * Gives the short tag used in per-app file names. Ids 1, 2 and 3 get their own tags, and every
     * other id, including channel 0, gets the default tag.
     */
    public static String getAppTag(int appId) {
        String result = "sm";

        switch (appId) {
            case 1: result = "tm"; break;
            case 2: result = "pm"; break;
            case 3: result = "pr"; break;
        }

        return result;
    }

    /**
     * Downloads the server data into a per-app temporary file, using the current header as the
     * probe so that unchanged data is not copied. On success it replaces the common data file and
     * reparses it. Returns fDONE after a replacement, fOLD when the server data starts with the
     * current header, and fERROR for any failed download, delete or rename.
     */
    int updateNotificationDataFile(NotificationAlarmClass npa) {
        String ntDownLoadFileName = getDownloadFilePath(ntInfoFolder, npa.getAppId());
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "UpdateNotificationDataFileIn [" +
                "ntDownLoadFileName: " + ntDownLoadFileName + "]");

        /* call the download function and evaluate return value ********************************************/

        String dnResult = (downloadToFile(npa, ntInfoFolder, ntServerUrl, ntDownLoadFileName, ntDataHeader, true, false));

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "UpdateNotificationDataFileMid [" +
                "ntDownLoadFileName: " + ntDownLoadFileName + " ; " +
                "dnResult: " + dnResult + " ; " +
                "ntDataHeader: " + ((ntDataHeader != null) ? ntDataHeader : "<null>") + "]");

        // resVal starts as fERROR and changes only on the two recognized outcomes. A returned
        // urlString, meaning a length mismatch, stays an error.
        File ntFile = null, ntDataFile = null; String ntDataFileName = null; int resVal = fERROR;

        /* the download function returns one of its own arguments, hence the reference comparisons */
        if (dnResult == ntDownLoadFileName) {
            // A matching path does not prove that a file was written, since downloadToFile also
            // returns it when no stream opened, so the file's existence is tested.
            ntFile = new File(ntDownLoadFileName);

            if (ntFile.exists() && ntFile.isFile()) {
                ntDataFileName = NotificationScheduler.getNotifDataFilePath(ntInfoFolder);
                if (ntDataFileName != null) {
                    ntDataFile = new File(ntDataFileName);
                    // The old data file is deleted before the rename, and the rename is attempted
                    // only when nothing is left at the target.
                    if (ntDataFile.exists()) ntDataFile.delete();
                    if (!ntDataFile.exists() && ntFile.renameTo(ntDataFile) && ntDataFile.exists()) {
                        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "UpdateNotificationDataFileMid [initInt]");

                        // This parse sets the init flags, so execute skips its own first parse on
                        // this call.
                        initNotificationsData(npa);

                        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "UpdateNotificationDataFileMid [initOut]");
                        resVal = fDONE;
                    }
                }
                // After a successful rename the temporary file is gone. It is deleted here only
                // when the delete or the rename failed.
                if (ntFile.exists()) ntFile.delete();
            }
        }
        else if (dnResult == ntDataHeader) resVal = fOLD;

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "UpdateNotificationDataFileOut [" +
                "ntDownLoadFileName: " + ntDownLoadFileName + " ; " +
                "dnResult: " + dnResult + " ; " +
                "ntDataHeader: " + ((ntDataHeader != null) ? ntDataHeader : "<null>") + " ; " +
                "resVal: " + String.valueOf(resVal) + "]");

        return resVal;
    }
    /**
     * Reads the common next-download record and starts a download when the recorded time has
     * passed or the record is missing. It then writes the record back with a time 60 seconds ahead
     * and returns that time. It returns the current time when the record could not be opened or
     * locked, and 0 when neither reading nor writing it succeeded. It also reparses the data file
     * when the record names a processed header different from the one held here.
     */
    int getNextDownloadTime(NotificationAlarmClass npa) {
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "GetNextNotificationsDataDownLoadTimeIn");

        int rwfiResultDownLoadRead = 0, rwfiResultDownLoadWrite = 0, currentTimeInSeconds = 0, nextNotificationDownLoadTimeInSeconds = 0, resVal = fOLD;
        boolean bNeedsSync = false;

        // The current time in the same seconds-after-base unit as the stored record.
        currentTimeInSeconds = toSecondsSinceBase(System.currentTimeMillis());

        /* get remaining time until next download time ****************************************************/

        Bundle nfbData = new Bundle();

        // bStore 0 requests a read. The same bundle is reused for the write below, keeping its
        // path and type.
        nfbData.putByte("bStore", ((byte) 0 /* false */));
        nfbData.putByte("fileDataType", NTAlarmReadWriteBundleFileInfoTypes.dl);
        // getLastDownloadFilePath has no app tag, so every app using the folder shares this record
        // and its download schedule.
        putStringOrEmpty(nfbData,"filePath", NotificationScheduler.getLastDownloadFilePath(ntInfoFolder));

        rwfiResultDownLoadRead = NotificationScheduler.readWriteDataFile(nfbData);

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "GetNextNotificationsDataDownLoadTimeMid [" +
                "rwfiResultDownLoadRead: " + String.valueOf(rwfiResultDownLoadRead) + "]");

        // A missing or short record means no download time is known, so a download is due now. A
        // file that could not be opened or locked skips the download, and the current time is
        // returned.
        switch (rwfiResultDownLoadRead) {
            case NTAlarmReadWriteBundleFileResults.w:
            case NTAlarmReadWriteBundleFileResults.rwr:
                nextNotificationDownLoadTimeInSeconds = currentTimeInSeconds;
                bNeedsSync = true;
                break;
            case NTAlarmReadWriteBundleFileResults.rw:
                nextNotificationDownLoadTimeInSeconds = nfbData.getInt("nextNotificationsDataDownLoadTimeInSeconds");

                if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "GetNextNotificationsDataDownLoadTimeMid [" +
                        "nextNotificationsDataDownLoadTimeInSeconds: " + String.valueOf(nextNotificationDownLoadTimeInSeconds) + " ; " +
                        "currentTimeInSeconds: " + String.valueOf(currentTimeInSeconds) + "]");

                // Example: a stored 950 with a current time of 1000 starts a download, while a
                // stored 1200 returns 1200 without one.
                if (nextNotificationDownLoadTimeInSeconds < currentTimeInSeconds) {
                    bNeedsSync = true;
                }
                break;
            default:
                nextNotificationDownLoadTimeInSeconds = currentTimeInSeconds;
                break;
        }

        /* download new data, if next download time has been reached **********************/

        if (!bNeedsSync) {
            resVal = fOLD;
        }
        else {
            // Downloads happen only here, so there is at most one per call.
            resVal = updateNotificationDataFile(npa);

            if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "GetNextNotificationsDataDownLoadTimeMid [" +
                    "resVal: " + String.valueOf(resVal) + " ; " +
                    "bNotificationsDataInitSuccessful: " + String.valueOf(bNotificationsDataInitSuccessful) + "]");

            // Every outcome schedules the next attempt 60 seconds from now. Only the processed
            // header written into the record differs between them.
            switch (resVal) {
                case fDONE:
                    currentTimeInSeconds += notificationDataDownLoadShortRetryDistanceInSeconds;
                    // After fDONE the fresh header is recorded so other apps see that the file was
                    // replaced. <unknown> marks a parse that failed and is ignored by the header
                    // check below.
                    if (bNotificationsDataInitSuccessful) putStringOrEmpty(nfbData, "ntDataFileProcessedDataHeader", ntDataHeader);
                    else putStringOrEmpty(nfbData, "ntDataFileProcessedDataHeader", "<unknown>");
                    break;
                case fOLD:
                    currentTimeInSeconds += notificationDataDownLoadShortRetryDistanceInSeconds;
                    // When the record was not read in full, its header field holds the empty
                    // default, so the current header is written back once one has been parsed.
                    if (rwfiResultDownLoadRead != NTAlarmReadWriteBundleFileResults.rw) {
                        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "[WierdStateTag] GetNextNotificationsDataDownLoadMidA [" +
                                "rwfiResultDownLoadRead" + String.valueOf(rwfiResultDownLoadRead) + " ; " +
                                "bNotificationsDataInitDone: " + String.valueOf(bNotificationsDataInitDone) + " ; " +
                                "bNotificationsDataInitSuccessful: " + String.valueOf(bNotificationsDataInitSuccessful) + " ; " +
                                "ntDataHeader: " + ntDataHeader + "]");

                        if (bNotificationsDataInitSuccessful) putStringOrEmpty(nfbData, "ntDataFileProcessedDataHeader", ntDataHeader);

                        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "[WierdStateTag] GetNextNotificationsDataDownLoadMidB [" +
                                "rwfiResultDownLoadRead" + String.valueOf(rwfiResultDownLoadRead) + " ; " +
                                "bNotificationsDataInitDone: " + String.valueOf(bNotificationsDataInitDone) + " ; " +
                                "bNotificationsDataInitSuccessful: " + String.valueOf(bNotificationsDataInitSuccessful) + " ; " +
                                "ntDataHeader: " + ntDataHeader + "]");
                    }
                    break;
                default:
                    currentTimeInSeconds += notificationDataDownLoadShortRetryDistanceInSeconds;

                    // A failed download records <unknown>, which keeps the header check below from
                    // reparsing.
                    putStringOrEmpty(nfbData, "ntDataFileProcessedDataHeader", "<unknown>");
                    break;
            }

            nfbData.putByte("bStore", ((byte) 1 /* true */));
            // Example: with a current time of 1000, the record stores 1060 as the next download
            // time.
            nfbData.putInt("nextNotificationsDataDownLoadTimeInSeconds", currentTimeInSeconds);

            rwfiResultDownLoadWrite = NotificationScheduler.readWriteDataFile(nfbData);
            // With both the read and the write failed, the schedule cannot be kept. 0 then makes
            // execute stop without showing anything.
            if ((rwfiResultDownLoadRead != NTAlarmReadWriteBundleFileResults.rw) && (rwfiResultDownLoadWrite != NTAlarmReadWriteBundleFileResults.rw)) {
                if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "[WierdStateTag] GetNextNotificationsDataDownLoadMidC [" +
                        "rwfiResultDownLoadRead" + String.valueOf(rwfiResultDownLoadRead) + " ; " +
                        "rwfiResultDownLoadWrite: " + String.valueOf(rwfiResultDownLoadWrite) + "]");
                nextNotificationDownLoadTimeInSeconds = 0;
            }
            else {
                nextNotificationDownLoadTimeInSeconds = currentTimeInSeconds;
            }
        }

        /* reinitialize notifications data, if the stored processed data header
           differs from the current one */

        if (!((resVal == fDONE))) {
            // The header is the one read from the record or the one just written. A real header
            // other than ntDataHeader means a download this object did not parse replaced the
            // common data file, so it is parsed again. On the first call of an instance
            // ntDataHeader is still null, so any recorded header triggers the first parse here.
            String ntFileProcessedDataHeader = nfbData.getString("ntDataFileProcessedDataHeader");

            if (ntFileProcessedDataHeader != null) {
                if ((!ntFileProcessedDataHeader.equals("")) && (!ntFileProcessedDataHeader.equals("<unknown>"))) {
                    if ((ntDataHeader == null) || (!ntFileProcessedDataHeader.equals(ntDataHeader))) {
                        initNotificationsData(npa);
                    }
                }
            }
        }

        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "GetNextNotificationsDataDownLoadTimeOut [" +
                "nextNotificationsDataDownLoadTimeInSeconds: " + String.valueOf(nextNotificationDownLoadTimeInSeconds) + "]");

        return nextNotificationDownLoadTimeInSeconds;
    }

    /**
     * Handles due notifications in up to two phases, channel 0 and this app's channel, and then
     * trims the list. Each phase takes the latest due entry on its channel and compares its ntId
     * with the one recorded in that channel's last-info file. When they differ, it posts the entry
     * unless the add-on flags exclude it and records the ntId so the entry is not handled again.
     * Returns the time of the first remaining entry, or 0 when no list is left.
     */
    public int notificationCoreExec(NotificationAlarmClass npa, Context ctx) {
        String debugTag = NotificationAlarmClass.debugTag;
        if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecIn");

        /* return, if there is no notification file data */

        int nextNotificationAlarmTimeIfAnyInSeconds = 0;
        if (!(entryList != null)) {
        }
        else {
            /* get current time */

            int currentTimeInSeconds = toSecondsSinceBase(System.currentTimeMillis());

            /* evaluate smart alarm id */

            Bundle niData = new Bundle(); Bundle peLnData = new Bundle();
            int rwfiResultGlobal = NTAlarmReadWriteBundleFileResults.w;

            niData.putByte("bStore", ((byte) 0 /* false */));
            niData.putByte("fileDataType", NTAlarmReadWriteBundleFileInfoTypes.ex);
            putStringOrEmpty(niData,"filePath", NotificationScheduler.getGlobalInfoFilePath(ntInfoFolder));

            // The global record has no app tag, so every app sees the same executor id, and only
            // that app handles channel 0. A record that cannot be opened or locked skips both
            // phases.
            rwfiResultGlobal = NotificationScheduler.readWriteDataFile(niData);

            if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                    "rwfiResultGlobalA: " + String.valueOf(rwfiResultGlobal) + "]");

            if (rwfiResultGlobal == NTAlarmReadWriteBundleFileResults.ro) {
            }
            else {
                // A missing or short record yields the default 0 for smoExecutor.
                int smoExecutorId = niData.getInt("smoExecutor"), channelIndexIter = 0;

                if (debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                        "rwfiResultGlobalB: " + String.valueOf(rwfiResultGlobal) + " ; " +
                        "smoExecutorId: " + String.valueOf(smoExecutorId) + "]");

                String languageIdString = null;
                int languageIndex = 0, appId = npa.getAppId(), tmpAlphaIconActive = 0, tmpFullIconActive = 0, tmpLastProcessedNtId = 0, tmpChannelIndex = 0;

                // The device language picks the slot without the alternative codes. An unknown
                // language uses slot 0.
                Locale loc = Locale.getDefault(); if (loc != null) {
                    languageIdString = loc.getLanguage(); if (languageIdString != null) languageIndex = getLanguageIndex(languageIdString, false);
                }

                boolean bDisplayNotification = false;
                // Both targets are found before anything is posted. They also serve as the cut
                // points for removeEntries after the loop.
                NotificationEntry tmpNotificationHeadEntry = (entryList.findEntry(0, currentTimeInSeconds)), tmpNotificationAppEntry = (entryList.findEntry(appId, currentTimeInSeconds)), ndLastPassedEntryActive = null;

                /* phase 0 handles the shared channel and is only run by the app recorded as executor,
                 * phase 1 handles the channel of this app */

                for (channelIndexIter = (smoExecutorId == appId)? 0: 1; channelIndexIter < 2; channelIndexIter++) {
                    if (channelIndexIter == 1) {
                        // In phase 1 the two icon resource ids come from getNotificationSmallIcon and
                        // getNotificationLargeIcon of npa. Phase 0 uses one drawable for both.
                        tmpAlphaIconActive = npa.getNotificationSmallIcon();
                        tmpFullIconActive = npa.getNotificationLargeIcon();
                        // Phase 1 uses the app id as the channel index, so its last-info and image
                        // files carry this app's tag.
                        tmpChannelIndex = appId;
                        ndLastPassedEntryActive = tmpNotificationAppEntry;
                    }
                    else {
                        tmpAlphaIconActive = DrawableIds.notificationIcon; tmpFullIconActive = tmpAlphaIconActive;
                        tmpChannelIndex = 0;
                        ndLastPassedEntryActive = tmpNotificationHeadEntry;
                    }

                    String phaseDebugTag = NotificationAlarmClass.debugTag;
                    if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                            "phase: " + String.valueOf(channelIndexIter) +
                            " ; smoExecutorId: " + String.valueOf(smoExecutorId) +
                            " ; appId: " + String.valueOf(appId) +
                            " ; ndLastPassedEntryActive: " + String.valueOf((ndLastPassedEntryActive != null) ? 1 : 0) + "]");

                    if (ndLastPassedEntryActive != null) {
                        // peLnData serves both phases. Its path, type and fields are overwritten
                        // each time before the read.
                        peLnData.putByte("bStore", ((byte) 0 /* false */));
                        peLnData.putByte("fileDataType", NTAlarmReadWriteBundleFileInfoTypes.lp);
                        // Each channel index has its own last-info file, so channel 0 and each app
                        // keep separate progress.
                        putStringOrEmpty (peLnData,"filePath", getLastInfoFilePath(ntInfoFolder, tmpChannelIndex));

                        int rwfiResultLastNotif = NotificationScheduler.readWriteDataFile(peLnData);

                        if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                "rwfiResultLastNotif: " + String.valueOf(rwfiResultLastNotif) + "]");

                        // A last-info file that cannot be opened or locked leaves this phase's
                        // entry unhandled and clears its target. removeEntries then does not cut
                        // at it.
                        if (rwfiResultLastNotif == NTAlarmReadWriteBundleFileResults.ro) {
                            if (channelIndexIter == 1) {
                                tmpNotificationAppEntry = null;
                            }
                            else {
                                tmpNotificationHeadEntry = null;
                            }
                        }
                        else {
                            tmpLastProcessedNtId = peLnData.getInt("lastProcessedNtId");

                            String headerStr = peLnData.getString("ntDataHeader");
                            if (headerStr != null) {
                                // ntIds are line indexes of one data file, so an id stored with
                                // another header is not comparable and is reset to 0. Example: a
                                // missing record gives id 0 and an empty header, and since ntIds
                                // start at 1 the entry is always handled.
                                if ((ntDataHeader != null) && (!headerStr.equals(ntDataHeader))) tmpLastProcessedNtId = 0;
                            }

                            if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                    "ndLastPassedEntryActive.ntId: " + String.valueOf(ndLastPassedEntryActive.ntId) + " ; " +
                                    "lastProcessedNtId: " + String.valueOf(tmpLastProcessedNtId) + "]");

                            // Equal ids mean an earlier run already handled this entry for this
                            // channel.
                            if (ndLastPassedEntryActive.ntId != tmpLastProcessedNtId) {
                                Bundle aoData = new Bundle();
                                aoData.putByte("bStore", ((byte) 0 /* false */));
                                aoData.putByte("fileDataType", NTAlarmReadWriteBundleFileInfoTypes.ao);
                                putStringOrEmpty (aoData,"filePath", NotificationScheduler.getAddOnsFilePath(ntInfoFolder));

                                int rwfiResultAddOns = NotificationScheduler.readWriteDataFile(aoData);

                                if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                        "rwfiResultAddOns: " + String.valueOf(rwfiResultAddOns) + "]");

                                // Without a complete add-ons record every entry is shown. With
                                // one, an entry having neither the free nor the purchased bit is
                                // never shown. Example: flags 0x30 with purchasedAddOnsFlags 0
                                // show through the free bit, while flags 0x10 with
                                // purchasedAddOnsFlags 4 stay hidden.
                                if (rwfiResultAddOns == NTAlarmReadWriteBundleFileResults.rw) {
                                    int purchasedFlags = aoData.getInt("purchasedAddOnsFlags");
                                    int attributeFlags = ndLastPassedEntryActive.attributeFlags;
                                    /* "free" entries only without purchased add-ons, "purchased" entries only with them */
                                    bDisplayNotification = (((attributeFlags & 0x10) != 0) && (purchasedFlags == 0)) || (((attributeFlags & 0x20) != 0) && (purchasedFlags != 0));
                                    if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                            "purchasedAddOnsFlags: " + String.valueOf(purchasedFlags) + "]");
                                }
                                else bDisplayNotification = true;

                                if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                        "bDisplayNotification: " + String.valueOf(bDisplayNotification) + "]");

                                if (bDisplayNotification) {
                                    // Images are copied into per-channel png files from a URL or
                                    // from a path under the folder. An empty image value opens
                                    // nothing and returns the destination path with no file behind
                                    // it, so showNotification falls back to the resource icons.
                                    String imgSmallFinalPath = downloadToFile(npa, ntInfoFolder, pickLocalizedString(ndLastPassedEntryActive.smallImagePaths, languageIndex), getSmallImageFilePath(ntInfoFolder, tmpChannelIndex), null, true, false);
                                    if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                            "DisplayNotificationInS]");
                                    String imgLargeFinalPath = downloadToFile(npa, ntInfoFolder, pickLocalizedString(ndLastPassedEntryActive.largeImagePaths, languageIndex), getLargeImageFilePath(ntInfoFolder, tmpChannelIndex), null, true, false);
                                    if (phaseDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                            "DisplayNotificationInT]");

                                    // The sticky bit 0x40 keeps the notification after it is
                                    // tapped.
                                    boolean bCloseOnClick = ((ndLastPassedEntryActive.attributeFlags & 0x40) == 0);
                                    if (phaseDebugTag != null) {
                                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                                "DisplayNotificationInA]");
                                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                                "ctxA: " + String.valueOf((ctx != null) ? 1 : 0) + " ; " +
                                                "ndLastPassedEntryActive.ntId: " + String.valueOf(ndLastPassedEntryActive.ntId) + " ; " +
                                                "alphaIconActive: " + String.valueOf(tmpAlphaIconActive) + " ; " +
                                                "fullIconActive: " + String.valueOf(tmpFullIconActive) + " ; " +
                                                "langIndex: " + pickLocalizedString(ndLastPassedEntryActive.titles, languageIndex) + " ; " +
                                                "body: " + pickLocalizedString(ndLastPassedEntryActive.bodies, languageIndex) + " ; " +
                                                "action: " + pickLocalizedString(ndLastPassedEntryActive.actions, languageIndex) + " ; " +
                                                "bCloseOnClick: " + String.valueOf(bCloseOnClick) + " ; " +
                                                "imgSmallFinalPath: " + imgSmallFinalPath + " ; " +
                                                "imgLargeFinalPath: " + imgLargeFinalPath + "]");
                                    }
                                    // ntId is the Android notification id, so posting another
                                    // notification with the same id replaces the one on screen.
                                    NotificationScheduler.showNotification(ctx, channelId, ndLastPassedEntryActive.ntId,
                                                             /* alphaIconId*/ tmpAlphaIconActive, /* backgroundDrawableId*/ tmpFullIconActive,
                                                             pickLocalizedString(ndLastPassedEntryActive.titles, languageIndex), pickLocalizedString(ndLastPassedEntryActive.bodies, languageIndex),
                                                             pickLocalizedString(ndLastPassedEntryActive.actions, languageIndex), bCloseOnClick, imgSmallFinalPath, imgLargeFinalPath);
                                    if (phaseDebugTag != null) {
                                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                                "DisplayNotificationInB]");
                                        AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                                                "ctxB: " + String.valueOf((ctx != null) ? 1 : 0) + " ; " +
                                                "ndLastPassedEntryActive.ntId: " + String.valueOf(ndLastPassedEntryActive.ntId) + " ; " +
                                                "alphaIconActive: " + String.valueOf(tmpAlphaIconActive) + " ; " +
                                                "fullIconActive: " + String.valueOf(tmpFullIconActive) + " ; " +
                                                "langIndex: " + pickLocalizedString(ndLastPassedEntryActive.titles, languageIndex) + " ; " +
                                                "body: " + pickLocalizedString(ndLastPassedEntryActive.bodies, languageIndex) + " ; " +
                                                "action: " + pickLocalizedString(ndLastPassedEntryActive.actions, languageIndex) + " ; " +
                                                "bCloseOnClick: " + String.valueOf(bCloseOnClick) + " ; " +
                                                "imgSmallFinalPath: " + imgSmallFinalPath + " ; " +
                                                "imgLargeFinalPath: " + imgLargeFinalPath + "]");
                                    }
                                }

                                // The ntId and header are recorded whether or not the entry was
                                // shown, so an entry filtered out by its add-on bits is not
                                // reconsidered either.
                                peLnData.putByte("bStore", ((byte) 1 /* true */));
                                peLnData.putInt("lastProcessedNtId", ndLastPassedEntryActive.ntId);
                                peLnData.putString("ntDataHeader", ntDataHeader);
                                NotificationScheduler.readWriteDataFile(peLnData);
                            }
                        }
                    }
                }

                String phaseOutDebugTag = NotificationAlarmClass.debugTag;
                if (phaseOutDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                        "phaseOutA: " + String.valueOf((tmpNotificationHeadEntry != null) ? 1 : 0) + " ; " + String.valueOf((tmpNotificationAppEntry != null) ? 1 : 0) + "]");

                // Removal runs when either target is still set. A target cleared after a locked
                // last-info file is kept, while a channel 0 target from a skipped phase 0 is
                // released along with the rest.
                if ((tmpNotificationHeadEntry == null) && (tmpNotificationAppEntry == null)) {
                }
                else entryList = entryList.removeEntries(entryList, tmpNotificationHeadEntry, tmpNotificationAppEntry);

                if (phaseOutDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                        "phaseOutB: " + String.valueOf((entryList != null) ? 1 : 0) + " ; " + rwfiResultGlobal + "]");

                // Channel 0 entries are dropped for good unless this app is the executor named in
                // a complete global record. Until the next parse, the list then keeps only this
                // app's channel.
                if ((entryList != null) && ((smoExecutorId != appId) || (rwfiResultGlobal == NTAlarmReadWriteBundleFileResults.w) || (rwfiResultGlobal == NTAlarmReadWriteBundleFileResults.rwr))) {
                    entryList = entryList.removeNotMatching(entryList, appId, appId);
                }

                if (phaseOutDebugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecMid [" +
                        "phaseOutC]");
            }
            // The list is sorted, so the head holds the earliest remaining time.
            if (entryList != null) nextNotificationAlarmTimeIfAnyInSeconds = entryList.timeSeconds;
        }

        if (NotificationAlarmClass.debugTag != null) AndroidVersionClass.writeDebugLog(npa, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationCoreExecOut [" +
            "nextNotificationAlarmTimeIfAnyInSeconds: " + String.valueOf(nextNotificationAlarmTimeIfAnyInSeconds) + "]");

        return nextNotificationAlarmTimeIfAnyInSeconds;
    }
    /**
     * entryList is the head of the parsed list, and ntDataHeader is the first line of the file it
     * came from. parseNotificationDataFile replaces both together.
     */
    private NotificationEntry entryList = null; private String ntDataHeader = null;

    /**
     * Keeps null out of the bundles, so a later read of the key finds an empty string.
     */
    public static void putStringOrEmpty(Bundle b, String key, String inputString) {
        if (inputString != null) b.putString(key, inputString);
        else b.putString(key, "");

        return;
    }
    /**
     * Reads or writes one record at the start of filePath under an exclusive lock, as chosen by
     * the bundle's bStore and fileDataType bytes, and returns one of the
     * NTAlarmReadWriteBundleFileResults values. Reads put the fields into the same bundle. Any
     * read that is not complete fills defaults of 0 and empty strings, so callers can read the
     * keys without checks. Ints are stored as four big-endian bytes and strings in writeUTF's
     * modified UTF-8, preceded by a two-byte length.
     */
    public static int readWriteDataFile(Bundle b) {
        // A missing bStore key reads as 0, which means read.
        boolean bStore = b.getByte("bStore") != 0 /* false */;
        int result = NTAlarmReadWriteBundleFileResults.ro;

        String filePath = getBundleString(b,"filePath");
        if (filePath != null) {
            if (!bStore) {
                File f = (new File(filePath));
                // A read skips a missing file here because opening it in rw mode would create it.
                // A write is allowed to create the file.
                if (!(f.exists() && f.isFile())) {
                    filePath = null;
                }
            }

            if (filePath != null) {
                RandomAccessFile rf = null;
                // Opened in rw mode even for reads, because the exclusive lock below needs a
                // writable channel.
                try { rf = new RandomAccessFile(filePath, "rw"); }
                catch (FileNotFoundException fnfe) { rf = null; }
                if (rf != null) {
                    FileChannel fc = rf.getChannel();

                    FileLock fl = null;
                    if (fc != null) {
                        try {
                            // tryLock does not wait. It returns null when another process holds
                            // the lock, which leaves the result ro, and throws
                            // OverlappingFileLockException when this process already holds one on
                            // the file.
                            fl = fc.tryLock();
                            if (fl != null) {
                                // rwr marks a locked file whose transfer has not finished. It
                                // stays if an IOException, such as end of file on a short record,
                                // breaks the transfer.
                                result = NTAlarmReadWriteBundleFileResults.rwr;
                                try {
                                    // Writes start at offset 0 without truncating. A shorter
                                    // record leaves old bytes behind, which later reads never
                                    // reach because the string's length prefix ends the record.
                                    if (bStore) {
                                        if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.ex) {
                                            rf.writeInt(b.getInt("smoExecutor"));
                                            rf.writeUTF(getBundleString(b, "serverUrl"));
                                        }
                                        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.lp) {
                                            rf.writeInt(b.getInt("lastProcessedNtId"));

                                            rf.writeUTF(getBundleString(b, "ntDataHeader"));
                                        }
                                        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.dl) {
                                            rf.writeInt(b.getInt("nextNotificationsDataDownLoadTimeInSeconds"));

                                            rf.writeUTF(getBundleString(b, "ntDataFileProcessedDataHeader"));
                                        }
                                        else rf.writeInt(b.getInt("purchasedAddOnsFlags"));
                                    }
                                    else {
                                        if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.ex) {
                                            b.putInt("smoExecutor", rf.readInt());
                                            putStringOrEmpty(b, "serverUrl", rf.readUTF());
                                        }
                                        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.lp) {
                                            b.putInt("lastProcessedNtId", rf.readInt());

                                            putStringOrEmpty(b, "ntDataHeader", rf.readUTF());
                                        }
                                        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.dl) {
                                            b.putInt("nextNotificationsDataDownLoadTimeInSeconds", rf.readInt());

                                            putStringOrEmpty(b, "ntDataFileProcessedDataHeader", rf.readUTF());
                                        }
                                        else b.putInt("purchasedAddOnsFlags", rf.readInt());
                                    }
                                    result = NTAlarmReadWriteBundleFileResults.rw;
                                }
                                catch (IOException ioe) { }
                                fl.release(); fl = null;
                            }
                        }
                        catch (OverlappingFileLockException | IOException ex) {
                            if (fl != null) { try { fl.release(); fl = null; } catch (IOException ioe) { } }
                        }
                        try { fc.close(); } catch (IOException ioe) { }
                    }
                    try { rf.close(); } catch (IOException ioe) { }
                }
            }
            else result = NTAlarmReadWriteBundleFileResults.w;
        }
        else result = NTAlarmReadWriteBundleFileResults.w;

        // Only failed reads reset the bundle. A failed write leaves the caller's values in place.
        if ((!bStore) && (!(result == NTAlarmReadWriteBundleFileResults.rw))) {
            initBundleDefaults(b);
        }

        return result;
    }
    /**
     * Sets the fields of the record type to 0 and empty strings, using the same type dispatch as
     * readWriteDataFile, so unknown types get the add-on field.
     */
    private static void initBundleDefaults(Bundle b) {
        if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.ex) {
            b.putInt("smoExecutor", 0);
            putStringOrEmpty(b,"serverUrl", "");

        }
        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.lp) {
            b.putInt("lastProcessedNtId", 0);

            putStringOrEmpty(b,"ntDataHeader", "");
        }
        else if (b.getByte("fileDataType") == NTAlarmReadWriteBundleFileInfoTypes.dl) {
            b.putInt("nextNotificationsDataDownLoadTimeInSeconds", 0);

            putStringOrEmpty(b,"ntDataFileProcessedDataHeader", "");
        }
        else b.putInt("purchasedAddOnsFlags", 0);

        return;
    }
    /**
     * Turns a missing or null key into an empty string, which keeps null away from writeUTF.
     */
    public static String getBundleString(Bundle b, String k) {
        String result = b.getString(k); if (result == null) result = "";

        return result;
    }

    /**
     * Each path helper appends a fixed file name to the folder string, which must already end with
     * a separator, and returns an empty string for a null folder.
     */
    public static String getGlobalInfoFilePath(String strCoreFolder) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_globalinfo.dat";

        return result;
    }
    /**
     * The tag comes from getAppTag, so callers pass a channel index here: 0 for the shared channel
     * or an app id.
     */
    public static String getLastInfoFilePath(String strCoreFolder, int appId) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_lastinfo_" + getAppTag(appId)+".dat";

        return result;
    }
    public static String getNotifDataFilePath(String strCoreFolder) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_data.dat";

        return result;
    }
    public static String getTerminateFilePath(String  strCoreFolder) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_terminate.dat";

        return result;
    }
    /**
     * The app tag gives each app its own temporary download file, which updateNotificationDataFile
     * then renames to the untagged data file.
     */
    public static String getDownloadFilePath(String  strCoreFolder, int appId) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_download_" + getAppTag(appId) + ".dat";

        return result;
    }
    public static String getAddOnsFilePath(String  strCoreFolder) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_addons.dat";

        return result;
    }
    /**
     * Untagged, so one next-download record serves every app in the folder.
     */
    public static String getLastDownloadFilePath(String  strCoreFolder) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_lastdownload.dat";

        return result;
    }

    /**
     * Tagged by channel index, so the images of channel 0 and of each app do not overwrite each
     * other.
     */
    public static String getSmallImageFilePath(String  strCoreFolder, int appId) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_smallimg_" + getAppTag(appId) + ".png";

        return result;
    }
    public static String getLargeImageFilePath(String  strCoreFolder, int appId) {
        String result = "";

        if (strCoreFolder != null) result = strCoreFolder + "notif_largeimg_" + getAppTag(appId) + ".png";

        return result;
    }
    /**
     * Builds and posts one notification on channelId with the given id. Nothing is posted when
     * context, channelId, title or body is null, or when no small icon could be made. Both image
     * paths must be non-null. An empty path, or one with no file behind it, falls back to the
     * resource ids, and a decoded bitmap is preferred over an icon made from the file path.
     */
    public static void showNotification (
            Context context, String channelId, int notificationId,
            int alphaIconId, int backgroundDrawableId,
            String title, String body, String action, boolean bCloseOnClick, String imgSmallFinalPath, String imgLargeFinalPath
    ) {
        Icon alphaIcon = null; Bitmap backgroundIconBitmap = null; File testFile = null;

        if (context == null) { }
        else {
            Notification.Builder builder = null;
            if (channelId != null) {
                builder = new Notification.Builder(context, channelId);
            }
            if (!((builder == null) || ((title == null) || (body == null)))) {
                builder.setContentTitle(title);
                builder.setContentText(body);

                // A decoded bitmap becomes the large icon directly. An Icon is built from the path
                // only when decoding fails, and a missing file uses backgroundDrawableId.
                if (imgLargeFinalPath.equals("")) {
                    alphaIcon = Icon.createWithResource(context, backgroundDrawableId);
                }
                else {
                    testFile = new File(imgLargeFinalPath);
                    if (testFile.exists() && testFile.isFile()) {
                        if ((backgroundIconBitmap = BitmapFactory.decodeFile(imgLargeFinalPath)) == null) {
                            if ((alphaIcon = Icon.createWithFilePath(imgLargeFinalPath)) == null) {
                                alphaIcon = Icon.createWithResource(context, backgroundDrawableId);
                            }
                        }
                    }
                    else alphaIcon = Icon.createWithResource(context, backgroundDrawableId);
                }
                Icon smallAlphaIcon = null; Bitmap smallAlphaIconBitmap = null;

                // The small icon tries, in order, an Icon from the decoded bitmap, an Icon from
                // the file path and the alphaIconId resource.
                if (imgSmallFinalPath.equals("")) {
                    smallAlphaIcon = Icon.createWithResource(context, alphaIconId);
                }
                else {
                    testFile = (new File(imgSmallFinalPath));
                    if ((testFile.exists() && testFile.isFile())) {
                        smallAlphaIconBitmap = BitmapFactory.decodeFile(imgSmallFinalPath);
                        if (smallAlphaIconBitmap != null) {
                            if ((smallAlphaIcon = Icon.createWithBitmap(smallAlphaIconBitmap)) == null) {
                                if ((smallAlphaIcon = Icon.createWithFilePath(imgSmallFinalPath)) == null) {
                                    smallAlphaIcon = Icon.createWithResource(context, alphaIconId);
                                }
                            }
                        }
                        else {
                            smallAlphaIcon = Icon.createWithFilePath(imgSmallFinalPath);
                            if (smallAlphaIcon == null) {
                                smallAlphaIcon = Icon.createWithResource(context, alphaIconId);
                            }
                        }
                    }
                    else smallAlphaIcon = Icon.createWithResource(context, alphaIconId);
                }
                if (!((smallAlphaIcon == null))) {
                    builder.setSmallIcon(smallAlphaIcon);
                    if (!((backgroundIconBitmap == null))) {
                        builder.setLargeIcon(backgroundIconBitmap);
                    } else if (!((alphaIcon == null))) {
                        builder.setLargeIcon(alphaIcon);
                    }
                    if (!((action == null))) {
                        // A non-null action opens its parsed URI through an ACTION_VIEW intent.
                        // pickLocalizedString turns a missing action into an empty string rather
                        // than null.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                        // CLEAR_TASK takes effect only together with NEW_TASK, and clears any
                        // existing task of the opened activity before it starts.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent pi = null;
                        // Request code 0 is used for every notification, so two notifications with
                        // the same action URI share one PendingIntent.
                        if ((pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)) != null) {
                            builder.setContentIntent(pi);
                        }
                    }
                    // Auto-cancel removes the notification on tap. Sticky entries pass false and
                    // stay.
                    builder.setAutoCancel(bCloseOnClick);

                    NotificationManager manager = null;
                    if ((manager = context.getSystemService(NotificationManager.class)) != null) {
                        Notification notification = null;
                        if ((notification = builder.build()) != null) {
                            manager.notify(notificationId, notification);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers channelId with default importance when all four arguments are non-null. A
     * notification posted to a channel that was never registered is not shown.
     */
    public static void createNotificationChannel(Context context, String channelId, String channelName, String channelDescription) {
        if (!((context == null) || ((channelId == null) || ((channelDescription == null) || (channelName == null)))))
        {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            NotificationManager manager = null;
            if ((manager = context.getSystemService(NotificationManager.class)) != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * Builds the channel id from the app name string resource plus a fixed suffix, and returns
     * null for a null context.
     */
    public static String buildChannelId(Context context) {
        String channelId = null;
        String appName = null;
        if (context != null) {
            if ((appName = context.getString(appNameResId)) != null)
            {
                channelId = appName + ".GarleRaChannelId.Main";
            }

        }
        return channelId;
    }
    public static final int appNameResId = StringIds.appName;

    /**
     * The base instant for every seconds value here, including the next download time stored on
     * disk. Changing it shifts the meaning of records already written.
     */
    public static long epochBaseMillis = 1609459200000L;
    public static long millisPerSecond = 1000L;

    /**
     * Outcome codes of updateNotificationDataFile, and the 60-second distance added to the current
     * time for each next download attempt.
     */
    private static final int fERROR = 0; private static final int fOLD = 1; private static final int fDONE = 2; private static final int notificationDataDownLoadShortRetryDistanceInSeconds = 60;
}
