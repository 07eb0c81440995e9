/*
 * Draws the home-screen widget from the last saved WidgetSnapshot, or from string resources when
 * none is stored, and adapts the layout to the widget's height and the font scale. System updates,
 * resize events and updateAll, which the plugin calls after saving, all read the store and go
 * through update. update chooses compact mode, and buildViews fills in the RemoteViews. The action
 * button opens MainActivity with ACTION_OPEN and a destination extra, which LearningWidgetPlugin
 * picks up.
 */
package kr.obvedor.projectk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LearningWidgetProvider extends AppWidgetProvider {
    static final String ACTION_OPEN = "kr.obvedor.projectk.OPEN_LEARNING_WIDGET";
    static final String EXTRA_DESTINATION = "learningWidgetDestination";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        WidgetSnapshot snapshot = new WidgetSnapshotStore(context).read();
        for (int widgetId : widgetIds) update(context, manager, widgetId, snapshot);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int widgetId,
            Bundle newOptions) {
        // Fires when the widget is resized, and redraws only that widget so compact mode follows
        // its new height.
        update(context, manager, widgetId, new WidgetSnapshotStore(context).read());
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds =
                manager.getAppWidgetIds(
                        new ComponentName(context, LearningWidgetProvider.class));
        // Calls onUpdate directly on a new instance rather than sending a broadcast. This works
        // because onUpdate uses no instance state.
        new LearningWidgetProvider().onUpdate(context, manager, widgetIds);
    }

    private static void update(
            Context context,
            AppWidgetManager manager,
            int widgetId,
            WidgetSnapshot snapshot) {
        // The minimum height is in dp, and a missing value counts as 160, which is compact. For
        // example, 200 dp is compact and 250 dp is not.
        boolean compact =
                manager.getAppWidgetOptions(widgetId)
                                .getInt(
                                        AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                                        160)
                        < 240;
        manager.updateAppWidget(widgetId, buildViews(context, widgetId, snapshot, compact));
    }

    static RemoteViews buildViews(
            Context context,
            int widgetId,
            WidgetSnapshot snapshot,
            boolean compactHeight) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.learning_widget);
        String heading =
                snapshot == null
                        ? context.getString(R.string.widget_empty_heading)
                        : snapshot.heading;
        String detail =
                snapshot == null
                        ? context.getString(R.string.widget_empty_detail)
                        : snapshot.detail;
        String action =
                snapshot == null
                        ? context.getString(R.string.widget_open)
                        : snapshot.actionLabel;
        float fontScale = context.getResources().getConfiguration().fontScale;
        // Text is shrunk only when both conditions hold. At a font scale of 1.3 a compact widget
        // hides its detail and brand row but keeps normal sizes, while at 1.6 it also uses the
        // smaller text and tighter padding.
        boolean compactAccessibility = compactHeight && fontScale > 1.5f;
        String exactTime =
                snapshot == null
                        ? ""
                        : new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA)
                                .format(new Date(snapshot.updatedAt));
        // In compact accessibility mode only the date is shown, through widget_saved_date.
        // Otherwise the date and time are shown through widget_saved_at.
        String status =
                snapshot == null
                        ? context.getString(R.string.widget_empty_status)
                        : context.getString(
                                compactAccessibility
                                        ? R.string.widget_saved_date
                                        : R.string.widget_saved_at,
                                compactAccessibility
                                        ? new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
                                                .format(new Date(snapshot.updatedAt))
                                        : exactTime);

        views.setTextViewText(R.id.widget_heading, heading);
        views.setTextViewText(R.id.widget_detail, detail);
        views.setTextViewText(R.id.widget_updated, status);
        // The spoken label always carries the full date and time, even when the visible text shows
        // only the date.
        views.setContentDescription(
                R.id.widget_updated,
                context.getString(R.string.widget_summary_label)
                        + ". "
                        + (snapshot == null ? status : exactTime));
        // The arrow is dropped in compact accessibility mode to save width.
        views.setTextViewText(
                R.id.widget_action,
                compactAccessibility ? action : action + "  →");

        views.setInt(R.id.widget_heading, "setMaxLines", compactHeight ? 1 : 2);
        views.setInt(R.id.widget_detail, "setMaxLines", compactHeight ? 1 : 2);
        views.setViewVisibility(R.id.widget_detail, compactHeight ? View.GONE : View.VISIBLE);
        views.setViewVisibility(
                R.id.widget_brand_row,
                compactHeight && fontScale > 1.2f
                        ? View.GONE
                        : View.VISIBLE);
        if (compactAccessibility) {
            // Converts 4 dp to pixels. At a density of 2.5 this gives 10.
            int padding = Math.round(context.getResources().getDisplayMetrics().density * 4);
            views.setViewPadding(android.R.id.background, padding, padding, padding, padding);
            views.setTextViewTextSize(R.id.widget_heading, TypedValue.COMPLEX_UNIT_SP, 14f);
            views.setTextViewTextSize(R.id.widget_updated, TypedValue.COMPLEX_UNIT_SP, 10f);
            views.setTextViewTextSize(R.id.widget_action, TypedValue.COMPLEX_UNIT_SP, 12f);
        }
        views.setContentDescription(R.id.widget_heading, heading + ". " + detail);
        views.setContentDescription(
                R.id.widget_action,
                context.getString(R.string.widget_action_accessibility, action));

        // Intent matching ignores extras, so the widget id is used both as the request code and
        // inside the data URI. This gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its destination on each redraw.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        widgetId,
                        launchIntent(
                                context,
                                widgetId,
                                snapshot == null ? "today" : snapshot.destination),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_action, contentIntent);
        return views;
    }

    /**
     * An unrecognized destination falls back to "today". CLEAR_TOP with SINGLE_TOP delivers the
     * intent to a running MainActivity through onNewIntent instead of stacking a new one.
     */
    static Intent launchIntent(Context context, int widgetId, String destination) {
        return new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN)
                .setData(Uri.parse("agl-project-k://widget/" + widgetId))
                .putExtra(
                        EXTRA_DESTINATION,
                        WidgetSnapshot.isDestination(destination)
                                ? destination
                                : "today")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
