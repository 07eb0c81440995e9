/*
 * Connects the web app to the home-screen widget in both directions. The update call checks a
 * summary sent by the page, stores it through WidgetSnapshotStore and redraws every widget. A tap
 * on a widget's action arrives as a new intent, and its destination is held until the page takes
 * it, either through a pushed openFromWidget event or by calling getLaunchAction.
 * pendingDestination is read and cleared in one synchronized step, so each destination is
 * delivered at most once.
 */
package kr.obvedor.projectk;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "LearningWidget")
public class LearningWidgetPlugin extends Plugin {
    private String pendingDestination;

    @PluginMethod
    public void update(PluginCall call) {
        try {
            // updatedAt must be a JSON number with no fractional part. For example, 1000 passes,
            // while 1000.5, NaN, infinity or a string are rejected.
            Object rawTimestamp = call.getData().opt("updatedAt");
            if (!(rawTimestamp instanceof Number)) {
                throw new IllegalArgumentException("Missing widget update time");
            }
            double timestamp = ((Number) rawTimestamp).doubleValue();
            if (!Double.isFinite(timestamp) || timestamp != Math.floor(timestamp)) {
                throw new IllegalArgumentException("Invalid widget update time");
            }
            WidgetSnapshot snapshot =
                    WidgetSnapshot.create(
                            call.getString("heading"),
                            call.getString("detail"),
                            call.getString("actionLabel"),
                            call.getString("destination"),
                            (long) timestamp,
                            System.currentTimeMillis());
            // A false result from the store rejects the call without redrawing, so widgets keep
            // showing the previous summary.
            if (!new WidgetSnapshotStore(getContext()).save(snapshot)) {
                call.reject("학습 위젯 요약을 저장하지 못했어요.");
                return;
            }
            LearningWidgetProvider.updateAll(getContext());
            call.resolve();
        } catch (IllegalArgumentException | JSONException e) {
            call.reject("학습 위젯 요약 형식을 확인해 주세요.", e);
        }
    }

    @PluginMethod
    public void getLaunchAction(PluginCall call) {
        JSObject result = new JSObject();
        String destination = takeLaunchDestination();
        if (destination != null) result.put("destination", destination);
        call.resolve(result);
    }

    /**
     * Synchronized with handleOnNewIntent because the page's polling and the arriving intent can
     * run on different threads.
     */
    synchronized String takeLaunchDestination() {
        String value = pendingDestination;
        pendingDestination = null;
        return value;
    }

    @Override
    protected synchronized void handleOnNewIntent(Intent intent) {
        // Only intents built by LearningWidgetProvider.launchIntent carry this action.
        if (intent == null || !LearningWidgetProvider.ACTION_OPEN.equals(intent.getAction())) return;
        String destination = intent.getStringExtra(LearningWidgetProvider.EXTRA_DESTINATION);
        // Removing the extra means a later look at the same intent, which MainActivity keeps
        // through setIntent, does not find the destination again.
        intent.removeExtra(LearningWidgetProvider.EXTRA_DESTINATION);
        if (!WidgetSnapshot.isDestination(destination)) return;
        pendingDestination = destination;
        // With no listener registered, the destination stays pending until the page calls
        // getLaunchAction.
        if (hasListeners("openFromWidget")) {
            JSObject event = new JSObject();
            event.put("destination", takeLaunchDestination());
            notifyListeners("openFromWidget", event);
        }
    }
}
