/*
 * Each load reports onPageFinished on the main looper without loading anything, and progress is
 * 100 once any load was recorded. A real WebView loads asynchronously and reports progress as it
 * goes.
 */
package kr.obvedor.projectk.stubs;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in (Robolectric shadow) for the system WebView's engine, over Robolectric's ShadowWebView,
 * which renders nothing. It reports an installed WebView package, finishes each load as the engine
 * would (onPageFinished, on the main thread), reports progress 100 once a page was
 * loaded, and makes a print adapter that lays the loaded page out as one page and writes its
 * content to the destination. It runs no JavaScript: evaluateJavascript is only recorded.
 */
@Implements(WebView.class)
public class ShadowReportWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        finishLoad(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(
            String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finishLoad(historyUrl == null ? "about:blank" : historyUrl);
    }

    private void finishLoad(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished((WebView) realView, url);
            }
        });
    }

    @Implementation
    protected int getProgress() {
        return getLastLoadedUrl() != null || getLastLoadDataWithBaseURL() != null ? 100 : 0;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // This adapter writes the raw HTML last passed to loadDataWithBaseURL, or nothing if only
        // loadUrl ran, as one page. Android's adapter renders the page to PDF instead.
        byte[] content =
                getLastLoadDataWithBaseURL() == null
                        ? new byte[0]
                        : getLastLoadDataWithBaseURL().data.getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(
                    PrintAttributes oldAttributes,
                    PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal,
                    LayoutResultCallback callback,
                    Bundle extras) {
                callback.onLayoutFinished(
                        new PrintDocumentInfo.Builder(documentName)
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(1)
                                .build(),
                        true);
            }

            @Override
            public void onWrite(
                    PageRange[] pages,
                    ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                try {
                    new FileOutputStream(destination.getFileDescriptor()).write(content);
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
