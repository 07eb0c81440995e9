/*
 * Drives the LearningReport plugin through the bridge the way the web page would. Share is checked
 * through the chooser intent the activity starts, and print through the print service's shadow.
 * Printing takes two steps: the plugin evaluates a script in the app's WebView to fetch the report
 * page, and the test answers that script's callback itself because no JavaScript runs under
 * Robolectric. Only after that answer does the print call resolve. startPrint, script and answer
 * carry out this exchange.
 */
package kr.obvedor.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.obvedor.projectk.stubs.ShadowPrintService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LearningReportTest {
    /**
     * Field initializers run in order, so the activity is fully set up, with its bridge and
     * WebView in place, before page reads that WebView.
     */
    private final ActivityController<MainActivity> app =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final WebPage page = new WebPage(app.get());

    private String reportPage() throws Exception {
        try (InputStream in = app.get().getAssets().open("public/index.html")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts print and waits until the plugin asks the app's WebView for the report page. */
    private String startPrint() throws Exception {
        // Recording a script with a null callback makes script() return null, so the loop below
        // waits for this print's script and not one left over from an earlier print.
        app.get().getBridge().getWebView().evaluateJavascript("", null); // forget earlier scripts
        String callbackId = page.post("LearningReport", "print", new JSONObject());
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each round so that posted bridge work runs; on timeout the id is still returned and
        // script() stays null.
        for (int tries = 0; tries < 500 && script() == null; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callbackId;
    }

    private ValueCallback<String> script() {
        return page.webView.getLastEvaluatedJavascriptCallback();
    }

    /** The WebView's answer to the plugin's script: the page as a JSON string, or null. */
    private static void answer(ValueCallback<String> script, String value) {
        // Idling after the value is delivered lets any work the plugin posts to the main looper
        // run before the test asserts.
        script.onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowPrintService printService() {
        // Shadow.extract returns whatever shadow is attached to the PrintManager; the assignment
        // works only when ShadowPrintService is that shadow, and otherwise throws
        // ClassCastException.
        return Shadow.extract(app.get().getSystemService(Context.PRINT_SERVICE));
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void shareOpensChooserWithReportText() throws Exception {
        JSONObject answer = page.call("LearningReport", "share",
                new JSONObject().put("text", "이번 주 12문제를 풀었어요.").put("title", "주간 리포트"));

        assertTrue(answer.getBoolean("success"));
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("리포트 공유", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("이번 주 12문제를 풀었어요.", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("주간 리포트", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("주간 리포트", send.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void shareIntentRejectsEmptyOrTooLongTextAndTitle() {
        // Rows are {text, title}: blank text, null text, text one character over 120,000, a blank
        // title, and a title one character over 120; the check after the loop shows that exactly
        // 120,000 and 120 are accepted.
        String[][] bad = {
            {" \n", "리포트"}, {null, "리포트"}, {"a".repeat(120_001), "리포트"},
            {"내용", " "}, {"내용", "a".repeat(121)}
        };
        for (String[] values : bad) {
            assertThrows(IllegalArgumentException.class,
                    () -> LearningReportPlugin.shareIntent(values[0], values[1]));
        }
        assertEquals("a".repeat(120_000), LearningReportPlugin.shareIntent("a".repeat(120_000),
                "a".repeat(120)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void printHandsReportPageToPrintServiceAndReleasesOffScreenView() throws Exception {
        String callbackId = startPrint();
        String html = reportPage();
        // JSONObject.quote makes the HTML a JSON string literal, the form evaluateJavascript hands
        // back for a string result.
        answer(script(), JSONObject.quote(html));

        assertTrue(page.answer(callbackId).getBoolean("success"));
        PrintJobInfo job = printService().getLastPrintJob().getInfo();
        assertEquals("스스로 학습 리포트", job.getLabel());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.getAttributes().getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.getAttributes().getColorMode());
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        // The document file holds exactly the HTML answered above, so the page reached the print
        // adapter unchanged.
        assertEquals(html, Files.readString(printService().getLastDocument().toPath()));
        // startPrint clears the recorded callback first, so a non-null script() can come only from
        // a new print's script.
        startPrint();
        assertTrue("the off-screen WebView is released, so a new print starts", script() != null);
    }

    @Test
    public void printRejectsPageWithoutReportBodySecondPrintAndClosedScreen() throws Exception {
        String first = startPrint();
        ValueCallback<String> firstScript = script();
        // The second print is posted while the first still waits for its answer, so it fails at
        // once and call can read that failure.
        assertEquals("이미 인쇄 화면이 열려 있어요. 저장하거나 취소한 뒤 다시 시도해 주세요.",
                error(page.call("LearningReport", "print", new JSONObject())));
        // The JSON literal null stands for a script result with no report body, which fails the
        // first print with the preparing message.
        answer(firstScript, "null");
        assertEquals("인쇄할 리포트를 준비하지 못했어요. 리포트 화면에서 다시 시도해 주세요.",
                error(page.answer(first)));

        startPrint();
        ValueCallback<String> lastScript = script();
        // The screen is torn down while the script is still pending, so the late answer below must
        // not produce a print job.
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        answer(lastScript, JSONObject.quote(reportPage()));
        assertEquals("a closed screen's print is dropped", null, printService().getLastPrintJob());
    }
}
