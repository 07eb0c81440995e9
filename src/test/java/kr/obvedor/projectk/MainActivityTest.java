/*
 * Follows the launcher path into MainActivity: the launch intent must name it, its bridge must
 * register both project plugins, and its content view must turn window insets into padding. The
 * insets mix system bars with a display cutout so the expected padding shows where each side comes
 * from.
 */
package kr.obvedor.projectk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsBridgeWithBothPluginsAndPadsContentForSystemBars() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms the manifest's launcher entry is MainActivity, so building from launch matches
        // a real start.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Bridge bridge = activity.getBridge();
        assertTrue(bridge.getPlugin("LearningWidget").getInstance() instanceof LearningWidgetPlugin);
        assertTrue(bridge.getPlugin("LearningReport").getInstance() instanceof LearningReportPlugin);

        View content = activity.findViewById(android.R.id.content);
        WindowInsetsCompat insets =
                new WindowInsetsCompat.Builder()
                        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(32, 0, 0, 0))
                        .build();
        // Worked example: top 24 and bottom 48 come from the system bars, left 32 from the cutout,
        // and right is 0 because neither type sets it.
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(32, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(0, content.getPaddingRight());
        assertEquals(48, content.getPaddingBottom());
    }
}
