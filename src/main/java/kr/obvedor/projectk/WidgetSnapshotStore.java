/*
 * Persists a single WidgetSnapshot as a JSON string under one key in private shared preferences
 * and rebuilds it on read. Reading sends the stored fields back through WidgetSnapshot.create, so
 * saved data is validated again against the current clock.
 */
package kr.obvedor.projectk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class WidgetSnapshotStore {
    static final String PREFERENCES = "agl-project-k-widget-v1";
    private static final String SNAPSHOT = "snapshot";

    private final SharedPreferences preferences;

    WidgetSnapshotStore(Context context) {
        this(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    WidgetSnapshotStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    boolean save(WidgetSnapshot snapshot) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("heading", snapshot.heading);
        json.put("detail", snapshot.detail);
        json.put("actionLabel", snapshot.actionLabel);
        json.put("destination", snapshot.destination);
        json.put("updatedAt", snapshot.updatedAt);
        // commit writes synchronously and reports success; each save replaces the previous
        // snapshot.
        return preferences.edit().putString(SNAPSHOT, json.toString()).commit();
    }

    WidgetSnapshot read() {
        try {
            String raw = preferences.getString(SNAPSHOT, null);
            if (raw == null) return null;
            JSONObject json = new JSONObject(raw);
            return WidgetSnapshot.create(json.getString("heading"), json.getString("detail"),
                    json.getString("actionLabel"), json.getString("destination"),
                    json.getLong("updatedAt"), System.currentTimeMillis());
        } catch (JSONException | IllegalArgumentException | ClassCastException ignored) {
            return null;
        }
    }
}
