/*
 * Hosts the web bridge, registers the two plugins, and pads the content view so the page stays
 * clear of system bars and display cutouts.
 */
package kr.obvedor.projectk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there from
        // the registered list.
        registerPlugin(LearningWidgetPlugin.class);
        registerPlugin(LearningReportPlugin.class);
        super.onCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        // Returns the insets unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
                content,
                (view, rawInsets) -> {
                    Insets insets =
                            rawInsets.getInsets(
                                    WindowInsetsCompat.Type.systemBars()
                                            | WindowInsetsCompat.Type.displayCutout());
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return rawInsets;
                });
        // Requests an insets pass right away so the padding is applied on first layout.
        ViewCompat.requestApplyInsets(content);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the newest intent. super hands it to the bridge, which
        // is how LearningWidgetPlugin's handleOnNewIntent receives widget taps.
        setIntent(intent);
        super.onNewIntent(intent);
    }
}
