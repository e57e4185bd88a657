/*
 * Replaces PrintManager.print in Robolectric so that a print job runs straight through. It starts
 * the adapter and lays it out for A4. From the layout callback it opens the PDF file, asks for all
 * pages to be written, and logs the outcome through Engine.log before onFinish. print itself
 * returns null instead of a PrintJob.
 */
package launch;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Engine;

/**
 * The device's print spooler (Robolectric has none; robolectric.properties installs this shadow):
 * a print job is laid out and written at once, all pages, into app.out/print-JOB.pdf, as when
 * the user prints it to a PDF; the transcript gets host> printed JOB pages=N bytes=B.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // The PDF lands in the same app.out folder as the transcript and PNGs, with the job name
        // in the file name: job "Slides" gives print-Slides.pdf.
        File pdf = new File(System.getProperty("app.out", "target/run"), "print-" + jobName + ".pdf");
        CancellationSignal signal = new CancellationSignal();
        // The calls keep the adapter's order: onStart, onLayout, onWrite from inside the layout
        // callback, and onFinish from the write callback.
        adapter.onStart();
        // A null oldAttributes marks this as the first layout, and only the media size is set. The
        // one CancellationSignal is shared by layout and write and is never cancelled here.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                signal, new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        ParcelFileDescriptor fd;
                        try {
                            // CREATE with TRUNCATE lets a rerun with the same job name replace the
                            // old PDF instead of leaving stale trailing bytes.
                            fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                                    | ParcelFileDescriptor.MODE_WRITE_ONLY);
                        } catch (FileNotFoundException e) {
                            // The callback cannot throw a checked exception, so a file that cannot
                            // be opened (for example, a missing folder) surfaces as an unchecked
                            // one.
                            throw new IllegalStateException(e);
                        }
                        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, signal, new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The page count comes from the layout's PrintDocumentInfo, not
                                // from the written ranges. The byte count is read after the
                                // adapter reports that the write is done.
                                Engine.log("host> printed " + jobName + " pages=" + info.getPageCount() + " bytes=" + pdf.length());
                                adapter.onFinish();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Engine.log("host> print of " + jobName + " failed: " + error);
                                adapter.onFinish();
                            }
                        });
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        // A failed layout opens no file, so no PDF appears for this job.
                        Engine.log("host> print of " + jobName + " failed: " + error);
                    }
                }, new Bundle());
        return null;
    }
}
