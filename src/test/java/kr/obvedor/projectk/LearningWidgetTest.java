/*
 * Tests the home-screen widget against Robolectric's ShadowAppWidgetManager. A LearningWidget
 * update call from the page saves a summary and redraws placed widgets, and a summary with a bad
 * time is refused without saving. A launcher update broadcast redraws a widget from the store.
 * Tapping the widget's action opens the app with a destination that the page can read once or
 * receive as an event. createWidget places a widget and draws it through the provider; getViewFor
 * returns its current view.
 */
package kr.obvedor.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class LearningWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets =
            shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Package-private and static so that WidgetRulesTest can reuse it; it throws
     * ClassCastException if the id is not a TextView.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static JSONObject summary(long updatedAt) throws Exception {
        // The heading has outer spaces and a line break; the first test expects '분수의 덧셈', so
        // saving trims and joins this whitespace.
        return new JSONObject()
                .put("heading", "  분수의\n덧셈  ")
                .put("detail", "문제 12개 중 10개를 맞혔어요.")
                .put("actionLabel", "이어서 풀기")
                .put("destination", "resume")
                .put("updatedAt", updatedAt);
    }

    @Test
    public void updateFromThePageSavesSummaryAndRedrawsPlacedWidget() throws Exception {
        int widgetId = widgets.createWidget(LearningWidgetProvider.class, R.layout.learning_widget);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One minute in the past keeps the time inside the snapshot's accepted range, which
        // WidgetRulesTest bounds at five minutes ahead of now.
        long updatedAt = System.currentTimeMillis() - 60_000;

        JSONObject answer =
                new WebPage(activity).call("LearningWidget", "update", summary(updatedAt));

        assertTrue(answer.getBoolean("success"));
        View widget = widgets.getViewFor(widgetId);
        assertEquals("분수의 덧셈", text(widget, R.id.widget_heading));
        // In the normal form, two spaces and an arrow follow the label.
        assertEquals("이어서 풀기  →", text(widget, R.id.widget_action));
        // The expected text is built the same way the widget shows it: Korean locale, minute
        // precision, the test machine's time zone.
        String time = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA).format(new Date(updatedAt));
        assertEquals(time + " 저장", text(widget, R.id.widget_updated));
        assertEquals("학습 요약 저장 시각. " + time,
                widget.findViewById(R.id.widget_updated).getContentDescription());
    }

    @Test
    public void updateRejectsMissingOrFractionalTime() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebPage page = new WebPage(activity);
        JSONObject missing = summary(1);
        missing.remove("updatedAt");
        // A missing updatedAt and the non-integer 1.5 must both be refused with the same message.
        for (JSONObject options : new JSONObject[] {missing, summary(1).put("updatedAt", 1.5)}) {
            JSONObject answer = page.call("LearningWidget", "update", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("학습 위젯 요약 형식을 확인해 주세요.",
                    answer.getJSONObject("error").getString("message"));
        }
        // The store is still empty, so neither refused call saved anything.
        assertEquals(null, new WidgetSnapshotStore(context).read());
    }

    @Test
    public void launcherUpdateDrawsEmptyStateThenSavedSummary() throws Exception {
        int widgetId = widgets.createWidget(LearningWidgetProvider.class, R.layout.learning_widget);
        // Nothing is saved right after placement, so the provider draws its empty state.
        assertEquals("아직 저장된 학습 요약이 없어요", text(widgets.getViewFor(widgetId), R.id.widget_heading));
        assertEquals("오늘 학습 열기  →", text(widgets.getViewFor(widgetId), R.id.widget_action));

        long now = System.currentTimeMillis();
        new WidgetSnapshotStore(context)
                .save(WidgetSnapshot.create("곱셈 복습", "", "복습하기", "today", now, now));
        // setPackage limits the broadcast to this app's receivers, and the ids extra names the
        // widgets to redraw.
        context.sendBroadcast(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setPackage(context.getPackageName())
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // The broadcast is delivered through the main looper, so idling runs the provider before
        // the view is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("곱셈 복습", text(widgets.getViewFor(widgetId), R.id.widget_heading));
    }

    /** Taps the widget's action; Android hands the activity its own copy of the intent. */
    private Intent tap(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.widget_action).performClick();
        // getNextStartedActivity also removes the intent from the queue, so each tap is read
        // exactly once.
        return new Intent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void widgetTapOpensAppAtSavedDestination() throws Exception {
        long now = System.currentTimeMillis();
        new WidgetSnapshotStore(context)
                .save(WidgetSnapshot.create("분수", "", "이어서 풀기", "resume", now, now));
        int widgetId = widgets.createWidget(LearningWidgetProvider.class, R.layout.learning_widget);

        // Cold start: the tap launches the app, and the page asks for the destination once.
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, tap(widgetId)).setup();
        WebPage page = new WebPage(app.get());
        assertEquals("resume",
                page.call("LearningWidget", "getLaunchAction", new JSONObject())
                        .getJSONObject("data").getString("destination"));
        // The second read has no destination, so the launch action is handed out only once.
        assertFalse(page.call("LearningWidget", "getLaunchAction", new JSONObject())
                .getJSONObject("data").has("destination"));

        // Warm app: a listening page is told at once.
        String listener = page.post("LearningWidget", "addListener",
                new JSONObject().put("eventName", "openFromWidget"));
        page.call("LearningWidget", "getLaunchAction", new JSONObject());
        // newIntent delivers the second tap to the running activity instead of building a new one,
        // and the answer to the saved listener call carries the destination.
        app.newIntent(tap(widgetId));
        assertEquals("resume",
                page.answer(listener).getJSONObject("data").getString("destination"));
    }
}
