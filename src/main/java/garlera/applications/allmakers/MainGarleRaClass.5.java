package garlera.applications.allmakers;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class MainGarleRaClass extends Fragment
        implements  View.OnTouchListener,
                    View.OnKeyListener

{

    private static String mCurrentCameraImage = null;
    private static String startUpFile = null;

    static public MainGarleRaClass thisClass = null;

    static public String cachedBasePathUsed = null;
    static public String cachedBasePathReal = null;

    static public int buildType = 0;

    /**
     * Returns an empty string, never null, whenever the name cannot be read: no uri, no activity,
     * no resolver, no cursor, no display-name column, or a value that is not a string.
     */
    public static String getFilenameInUri(Uri uri) {
        String fileName = "";
        if (uri == null)
            return fileName;
        Context context = AppContextHolder.getActivity();
        if (context == null)
            return fileName;

        Cursor cursor;
        int columnIndex;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null)
                return fileName;
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null)
                return fileName;
            // The result of moveToFirst is not checked; an empty cursor makes the next reads throw
            // CursorIndexOutOfBoundsException, which returns the empty name.
            cursor.moveToFirst();
            columnIndex = cursor.getColumnIndex("_display_name");
            if (columnIndex < 0 || columnIndex >= cursor.getColumnCount())
                return fileName;
            if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_STRING)
                return fileName;
        } catch (SecurityException | CursorIndexOutOfBoundsException | IllegalStateException e) {
            return fileName;
        }
        try {
            fileName = cursor.getString(columnIndex);
        } catch (Exception e) {
            // keep the name found so far
        }
        return fileName;
    }

    static public String getHomePath(Context context) {
        // Relies on getRootPath ending with "/" so the folder name is appended as a subdirectory.
        return getRootPath(context, false) + "GarleRa/";
    }

    static public String getNotificationsDataPath(Context context) {
        return getConfigPath(context) + "ntdata/";
    }

    /**
     * Requires the activity holder to be set; the returned path always ends with "/".
     */
    static public String getProgPath() {
        String absolutePath = AppContextHolder.getActivity().getFilesDir().getAbsolutePath();
        if (!absolutePath.endsWith("/"))
            absolutePath += "/";
        return absolutePath;
    }

    /**
     * Returns null when the provider has no "_data" column, no rows, a non-string value, or
     * throws.
     */
    public static String getRealPathFromContentUri(Uri uri) {
        String[] projection = {"_data"};
        String realPath = null;
        try {
            Context context = AppContextHolder.getActivity();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        AndroidVersionClass.logMessage(null, false, 32,
                                "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint A: " + columnIndex);
                        String path = null;
                        if (columnIndex >= 0 && columnIndex < cursor.getColumnCount() && cursor.moveToFirst()) {
                            AndroidVersionClass.logMessage(null, false, 32,
                                    "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint P");
                            int type = cursor.getType(columnIndex);
                            AndroidVersionClass.logMessage(null, false, 32,
                                    "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint Q (FIELD_TYPE_STRING = 3) : "
                                    + type);
                            if (type == Cursor.FIELD_TYPE_STRING) {
                                AndroidVersionClass.logMessage(null, false, 32,
                                        "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint R");
                                try {
                                    path = cursor.getString(columnIndex);
                                } catch (Exception e) {
                                    AndroidVersionClass.logMessage(null, false, 32,
                                            "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint S");
                                    path = null;
                                }
                            }
                        }
                        AndroidVersionClass.logMessage(null, false, 32,
                                "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint T");
                        realPath = path;
                    }
                }
            }
        } catch (Exception e) {
            AndroidVersionClass.logMessage(null, false, 32, "GetOrPrepareStartUp getRealPathFromContentUri CheckPoint Z");
        }
        return realPath;
    }

    /**
     * Each flag has its own cache, filled on the first call and never refreshed, even when it
     * holds the "/" fallback. The result always ends with "/".
     */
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
            // Only the non-real path is redirected to the app-specific external directory; the
            // real path always stays at the shared storage root.
            if (isScopedAccessActive(rootDir)) {
                // With scoped storage only the app-specific external directory is usable
                if (context == null)
                    context = AppContextHolder.getActivity();
                rootDir = null;
                if (context != null)
                    rootDir = context.getExternalFilesDir(null);
            }
        }

        // Falls back to "/" when no directory is available, for example when no context can be
        // found under scoped storage.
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

    /**
     * Same precondition as getProgPath; the cache directory path always ends with "/".
     */
    static public String getTempPath() {
        String absolutePath = AppContextHolder.getActivity().getCacheDir().getAbsolutePath();
        if (!absolutePath.endsWith("/"))
            absolutePath += "/";
        return absolutePath;
    }

    /**
     * The request code is passed on to startActivityForResult unchanged, so the result handler can
     * tell gallery, document picker and camera apart. Unknown codes start nothing.
     */
    public static void insertPicture(int request) {
        Intent videoPickerIntent;
        switch (request) {
            case 15: // image from the gallery
                videoPickerIntent = new Intent();
                videoPickerIntent.setType("image/*");
                videoPickerIntent.setAction(Intent.ACTION_PICK);
                break;

            case 21: // image through the document picker
                videoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                videoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                videoPickerIntent.setType("image/*");
                break;

            case 16: // image from the camera
                videoPickerIntent = null;

                try {
                    videoPickerIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    if (videoPickerIntent.resolveActivity(AppContextHolder.getActivity().getPackageManager()) != null) {
                        File outputFile = createImageFile();
                        // The target path is kept in a static field because the camera app writes
                        // to the file and returns no path for it.
                        mCurrentCameraImage = outputFile.getAbsolutePath();
                        // The authority must match a FileProvider declared for this package, or
                        // getUriForFile throws and the dialog is cancelled.
                        videoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(AppContextHolder.getActivity(),
                                        AppContextHolder.getActivity().getPackageName() + ".fileprovider",
                                        outputFile));
                    }
                }
                catch(Exception e) {
                    AppContextHolder.logDebug(e.getMessage());
                    MainGarleRaClass.thisClass.cancelFileDialog(0);
                }
                break;

            default:
                videoPickerIntent = null;
                break;
        }
        if (videoPickerIntent!=null)
            AppContextHolder.getActivity().startActivityForResult(
                    Intent.createChooser(videoPickerIntent, "Select Picture"), request);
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
        PrintManager printManager = (PrintManager) AppContextHolder.getActivity().getSystemService(Context.PRINT_SERVICE);
        String DocFileName = new File(docName).getName();

        String pdfFileName = DocFileName;
        // Only the last extension is replaced: "report.tar.gz" becomes "report.tar.pdf", "notes"
        // becomes "notes.pdf", and ".bashrc" becomes ".pdf".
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
                    // Ties the print framework's cancel signal to this task, so cancelling the job
                    // ends up in onCancelled and reports a write failure.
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
                    OutputStream oPFD = new FileOutputStream(descriptor.getFileDescriptor());
                    byte[] buf;

                    // A null or missing source file writes nothing and returns at once.
                    if (null == file || null != file && !file.exists())
                        return result;
                    try {
                        buf = new byte[8192];
                        inputStream = new FileInputStream(file);
                        int length;
                        // Copies in 8192-byte chunks and checks for cancellation between chunks,
                        // so a cancel stops the copy after the current chunk at most.
                        while (!isCancelled()) {
                            length = inputStream.read(buf);
                            if (length < 0) {
                                break;
                            }
                            oPFD.write(buf, 0, length);
                        }

                        inputStream.close();
                        oPFD.close();
                    } catch (IOException e) {
                        Log.e("WriteFileAsyncTask", "Error writing PDF file", e);
                        callback.onWriteFailed("Error writing PDF file");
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

                        // A range from 0 to Integer.MAX_VALUE means all pages, so the whole text
                        // collapses to one span, for example "1-12" when pageCount is 12, or "1"
                        // when it is 0.
                        if (iCurrentStart == 0 && iCurrentEnd == Integer.MAX_VALUE) {
                            if (0 < pageCount)
                                return ("1-" + pageCount);
                            else
                                return ("1");
                        }

                        // Page ranges are zero-based and the text is one-based: ranges 0-0 and 2-4
                        // become "1, 3-5".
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
                    // With a source file the work is done in the background copy; without one,
                    // this path always ends by reporting a failure.
                    if (null != file)
                        return;
                    byte[] tmpArray = new byte[1036];
                    byte[] dstArray;

                    String rangesToString = rangesToString(ranges);
                    try {
                        dstArray = rangesToString.getBytes("UTF-16LE");
                        System.arraycopy(dstArray, 0, tmpArray, 0, dstArray.length);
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

            /**
             * A negative page count or missing document info is rejected; the temporary file may
             * be null and is checked later.
             */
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
            /**
             * The layout is always reported as changed, with the document info fixed at
             * construction.
             */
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
                // Keeps its own copy of the ranges so later changes to the caller's array do not
                // alter what the running task reports back to the print framework.
                if (!aPageRanges.equals(pageRanges)) {
                    pageRanges = aPageRanges.clone();
                    writeTask = new WriteFileTask(pageRanges, sourceFile, outputFd, cancellationSignal, callback);
                    writeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                };
            };
        }
        PdfPrintAdapter pda = new PdfPrintAdapter(iCountPages, info, tmpFile);
        // An empty file name would give an empty job name, so a fixed title is used instead.
        printManager.print(((DocFileName.length() == 0)?"Document from GarleRa" : DocFileName), pda, null);
    }

    public static boolean isScopedAccessActive(File rootFile) {

        // Scoped access is reported only when bit 8 of buildType is set, the device runs Android
        // 10 or later, and the root directory is not writable. A null root is replaced by the
        // shared storage root first.
        if ( (buildType & 8) > 0) {
            // Android 10 and later
            if (null == rootFile)
                rootFile = Environment.getExternalStorageDirectory();
            if (null != rootFile && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !rootFile.canWrite())
                return true;
        }
        return false;
    }
}
