/*
 * Runs the adapter's start, layout, write and finish synchronously inside print and returns a job
 * that is already completed or failed. In Android, print only opens the system print dialog, and
 * the print spooler drives the adapter later.
 */
package kr.obvedor.projectk.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (Robolectric shadow) for the system print service, which Robolectric lacks.
 * print(name, adapter, attributes) runs the adapter through start, layout, write (to a file in the
 * cache folder) and finish, as the system print dialog does when the user saves, and returns the
 * print job, completed or failed.
 */
@Implements(PrintManager.class)
public class ShadowPrintService {
    @RealObject private PrintManager manager;
    private PrintJob lastPrintJob;
    private File lastDocument;

    public PrintJob getLastPrintJob() {
        return lastPrintJob;
    }

    public File getLastDocument() {
        return lastDocument;
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(name);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_FAILED);
        CancellationSignal cancellation = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attributes, cancellation,
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                        info.setDocumentInfo(document);
                    }
                }, new Bundle());
        try {
            lastDocument = File.createTempFile("print", ".pdf",
                    RuntimeEnvironment.getApplication().getCacheDir());
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(
                    lastDocument, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, cancellation,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                info.setPages(pages);
                                info.setState(PrintJobInfo.STATE_COMPLETED);
                            }
                        });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            adapter.onFinish();
        }
        lastPrintJob = ReflectionHelpers.callConstructor(PrintJob.class,
                from(PrintJobInfo.class, info), from(PrintManager.class, manager));
        return lastPrintJob;
    }
}
