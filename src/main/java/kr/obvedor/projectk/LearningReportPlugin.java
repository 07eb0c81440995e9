/*
 * Provides two calls to the web layer. The print call copies the report page loaded in the app's
 * WebView, renders that copy in a second offscreen WebView and hands it to the system print
 * service. The share call sends report text through the system share chooser. Only one print can
 * be in progress at a time, tracked by three fields: pendingPrint holds the call awaiting an
 * answer, printView holds the offscreen WebView, and printTimeout is a 15-second fallback.
 * failPrint and releasePrintView clear that state. The print call resolves once a print job
 * exists, and the offscreen view is destroyed when the print framework finishes with it or when
 * the flow fails.
 */
package kr.obvedor.projectk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;

@CapacitorPlugin(name = "LearningReport")
public class LearningReportPlugin extends Plugin {
    /**
     * Limits in String.length units, checked by shareIntent. Text of 120,001 characters or a title
     * of 121 is rejected before any UI work.
     */
    static final int MAX_SHARE_TEXT = 120_000;
    static final int MAX_SHARE_TITLE = 120;
    /**
     * Runs the timeout and the destroy cleanup on the main thread, the same thread that runs the
     * print callbacks reading and writing the fields below.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the start of a print flow until that call is resolved or rejected. Callbacks
     * compare it with their own call to detect that they are stale.
     */
    private PluginCall pendingPrint;
    /**
     * Set to the offscreen WebView and kept until the print adapter finishes, which can be after
     * pendingPrint has been resolved.
     */
    private WebView printView;
    private Runnable printTimeout;

    @PluginMethod
    public void print(PluginCall call) {
        Activity activity = getActivity();
        // getActivity returns null when the plugin is not attached to a screen, so there is
        // nothing to print from.
        if (activity == null) {
            call.reject("리포트 화면이 준비되지 않았어요. 앱에서 다시 시도해 주세요.");
            return;
        }
        // The WebView and print APIs must be used on the UI thread, so all state checks and
        // changes below happen there.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("앱 화면을 닫는 중이라 인쇄 화면을 열 수 없어요.");
                return;
            }
            // Either field being non-null means a flow is still open. After resolve, printView
            // stays set while the system print dialog is showing, so a second print is refused
            // until it closes.
            if (pendingPrint != null || printView != null) {
                call.reject("이미 인쇄 화면이 열려 있어요. 저장하거나 취소한 뒤 다시 시도해 주세요.");
                return;
            }
            try {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                WebView appWebView = getBridge().getWebView();
                // A progress value below 100 means the page is still loading, and copying its DOM
                // then could capture an incomplete report.
                if (printManager == null
                        || appWebView == null
                        || appWebView.getProgress() < 100) {
                    call.reject("인쇄 기능 또는 리포트 화면이 준비되지 않았어요. 잠시 뒤 다시 시도해 주세요.");
                    return;
                }

                // Stored before the timeout is posted so that the timeout's failPrint finds and
                // rejects this call.
                pendingPrint = call;
                printTimeout =
                        () ->
                                failPrint(
                                        "리포트를 준비하지 못했어요. 앱에서 다시 시도해 주세요.");
                // A single 15-second budget covers both the script evaluation and the offscreen
                // page load. onPageFinished removes it once loading is done.
                mainHandler.postDelayed(printTimeout, 15_000);
                // Returns null when no .report-body element exists, meaning the report is not on
                // screen. Otherwise it clones the document so the live page is untouched and
                // removes script and base elements, so relative URLs resolve against the base URL
                // given to loadDataWithBaseURL.
                String script =
                        "(()=>{if(!document.querySelector('.report-body'))return null;"
                                + "const page=document.documentElement.cloneNode(true);"
                                + "page.querySelectorAll('script,base').forEach(n=>n.remove());"
                                + "return '<!doctype html>'+page.outerHTML;})()";
                appWebView.evaluateJavascript(
                        script,
                        result -> {
                            // The result can arrive after the timeout or a destroy has already
                            // failed this call, or after a newer call has started. The identity
                            // check drops such results.
                            if (pendingPrint != call) return;
                            try {
                                // evaluateJavascript delivers the value JSON-encoded: a quoted,
                                // escaped string, or the literal null. Wrapping it in brackets and
                                // parsing it as an array decodes it, and a JSON null comes back
                                // here as the string "null".
                                String html =
                                        new JSONArray("[" + result + "]").getString(0);
                                // Rejects the no-report case and any page copy longer than
                                // 4,000,000 characters.
                                if ("null".equals(html) || html.length() > 4_000_000) {
                                    failPrint(
                                            "인쇄할 리포트를 준비하지 못했어요. "
                                                    + "리포트 화면에서 다시 시도해 주세요.");
                                    return;
                                }
                                // The app page's URL becomes both the base URL of the copy and the
                                // origin that preparePrint lets through to the local server.
                                preparePrint(activity, printManager, appWebView.getUrl(), html);
                            } catch (Exception e) {
                                failPrint("인쇄할 리포트를 준비하지 못했어요. 다시 시도해 주세요.");
                            }
                        });
            } catch (RuntimeException e) {
                // If the exception came after pendingPrint was set, failPrint also cancels the
                // timeout and clears the state. Before that point, only the call itself needs
                // rejecting.
                if (pendingPrint == call) {
                    failPrint("시스템 인쇄 화면을 열지 못했어요. 이 기기의 인쇄 기능을 확인해 주세요.");
                } else {
                    call.reject("시스템 인쇄 화면을 열지 못했어요. 이 기기의 인쇄 기능을 확인해 주세요.", e);
                }
            }
        });
    }

    /**
     * Runs on the UI thread from the script callback. It loads the HTML copy into a new WebView
     * and, when the page finishes, wraps that view's print adapter and opens the system print
     * dialog. A null baseUrl makes Uri.parse throw, which the caller's catch turns into failPrint.
     */
    private void preparePrint(
            Activity activity,
            PrintManager printManager,
            String baseUrl,
            String html) {
        Uri origin = Uri.parse(baseUrl);
        // printView is assigned at once so that the timeout or failPrint can destroy this view,
        // and so the guard in print sees the flow as open.
        WebView target = new WebView(activity);
        printView = target;
        // The copy is rendered as a static page: no scripts, no file or content access and no
        // network. Subresources can only come through the interceptor below.
        target.getSettings().setJavaScriptEnabled(false);
        target.getSettings().setAllowFileAccess(false);
        target.getSettings().setAllowContentAccess(false);
        target.getSettings().setBlockNetworkLoads(true);
        target.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView webView, WebResourceRequest request) {
                        Uri requested = request.getUrl();
                        // A request with the same scheme and authority as the app page, such as a
                        // stylesheet under the page's host, goes to the bridge's local server. A
                        // request to any other host, or one the server does not answer, gets an
                        // empty text/plain body.
                        if (origin.getScheme().equals(requested.getScheme())
                                && origin.getAuthority().equals(requested.getAuthority())) {
                            WebResourceResponse response =
                                    getBridge()
                                            .getLocalServer()
                                            .shouldInterceptRequest(request);
                            if (response != null) return response;
                        }
                        return new WebResourceResponse(
                                "text/plain",
                                "UTF-8",
                                new ByteArrayInputStream(new byte[0]));
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        // Ignores page-finished events for a view that failPrint has already
                        // released, or that arrive after the call was settled.
                        if (printView != target || pendingPrint == null) return;
                        mainHandler.removeCallbacks(printTimeout);
                        try {
                            PrintDocumentAdapter delegate =
                                    target.createPrintDocumentAdapter("스스로 학습 리포트");
                            // Forwards every callback to the WebView's own adapter. The only
                            // addition is destroying the WebView in onFinish, because the delegate
                            // renders from it during layout and write, and destroying it earlier
                            // would break those steps.
                            PrintDocumentAdapter delayedRelease = new PrintDocumentAdapter() {
                                @Override
                                public void onStart() {
                                    delegate.onStart();
                                }

                                @Override
                                public void onLayout(
                                        PrintAttributes oldAttributes,
                                        PrintAttributes newAttributes,
                                        CancellationSignal cancellationSignal,
                                        LayoutResultCallback callback,
                                        Bundle extras) {
                                    delegate.onLayout(
                                            oldAttributes,
                                            newAttributes,
                                            cancellationSignal,
                                            callback,
                                            extras);
                                }

                                @Override
                                public void onWrite(
                                        PageRange[] pages,
                                        ParcelFileDescriptor destination,
                                        CancellationSignal cancellationSignal,
                                        WriteResultCallback callback) {
                                    delegate.onWrite(
                                            pages,
                                            destination,
                                            cancellationSignal,
                                            callback);
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        delegate.onFinish();
                                    } finally {
                                        // Runs in finally so the view is released even if the
                                        // delegate's onFinish throws. releasePrintView ignores the
                                        // view if a newer one has replaced it.
                                        activity.runOnUiThread(
                                                () -> releasePrintView(target));
                                    }
                                }
                            };
                            // A4 and color are only the initial settings of the print dialog.
                            PrintJob job =
                                    printManager.print(
                                            "스스로 학습 리포트",
                                            delayedRelease,
                                            new PrintAttributes.Builder()
                                                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                                    .setColorMode(
                                                            PrintAttributes.COLOR_MODE_COLOR)
                                                    .build());
                            if (job == null) {
                                failPrint("시스템 인쇄 화면을 열지 못했어요.");
                                return;
                            }
                            // Resolves as soon as the print dialog is open, not when printing
                            // completes. Clearing pendingPrint first means a later failPrint
                            // cannot reject this call again.
                            PluginCall call = pendingPrint;
                            pendingPrint = null;
                            call.resolve();
                        } catch (RuntimeException e) {
                            failPrint("시스템 인쇄 화면을 열지 못했어요. 이 기기의 인쇄 기능을 확인해 주세요.");
                        }
                    }
                });
        target.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Cancels the timeout, rejects the pending call if there is one and destroys the current
     * offscreen view. When nothing is pending, a repeated call has no further effect.
     */
    private void failPrint(String message) {
        if (printTimeout != null) mainHandler.removeCallbacks(printTimeout);
        PluginCall call = pendingPrint;
        pendingPrint = null;
        releasePrintView(printView);
        if (call != null) call.reject(message);
    }

    private void releasePrintView(WebView view) {
        // Acts only on the current view, so a late onFinish from an earlier job cannot destroy a
        // newer flow's WebView.
        if (view == null || printView != view) return;
        printView = null;
        view.destroy();
    }

    @Override
    protected void handleOnDestroy() {
        // Posted so that it runs on the main thread alongside the other print state changes. It
        // rejects any print still pending when the plugin is destroyed.
        mainHandler.post(() -> failPrint("리포트 화면이 닫혀 인쇄 준비를 중단했어요."));
    }

    @PluginMethod
    public void share(PluginCall call) {
        final Intent intent;
        try {
            // A missing key gives null, which shareIntent rejects. Its exception message is passed
            // straight to the caller.
            intent = shareIntent(call.getString("text"), call.getString("title"));
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage(), e);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("리포트 화면이 준비되지 않았어요. 앱에서 다시 시도해 주세요.");
            return;
        }
        activity.runOnUiThread(
                () -> {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        call.reject("앱 화면을 닫는 중이라 공유 화면을 열 수 없어요.");
                        return;
                    }
                    try {
                        // Resolves once the chooser is started, regardless of whether the user
                        // picks an app.
                        activity.startActivity(Intent.createChooser(intent, "리포트 공유"));
                        call.resolve();
                    } catch (RuntimeException e) {
                        call.reject(
                                "시스템 공유 화면을 열지 못했어요. 공유 가능한 앱을 확인해 주세요.",
                                e);
                    }
                });
    }

    /**
     * Blank checks use trimmed text, but length limits count the untrimmed string. For example, a
     * title of three spaces fails as empty, and 121 characters fails as too long. The same title
     * goes into both the subject and title extras.
     */
    static Intent shareIntent(String text, String title) {
        if (text == null || text.trim().isEmpty() || text.length() > MAX_SHARE_TEXT) {
            throw new IllegalArgumentException("공유할 리포트 내용이 없거나 너무 길어요. 기간을 줄여 다시 시도해 주세요.");
        }
        if (title == null || title.trim().isEmpty() || title.length() > MAX_SHARE_TITLE) {
            throw new IllegalArgumentException("공유할 리포트 제목을 확인해 주세요.");
        }
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TITLE, title);
    }
}
