/*
 * Resolves the package's launch intent the way a home-screen launcher does, drives the named
 * activity through create, start and resume, and prints the component started, the URL the
 * bridge's WebView last loaded, and the registered plugin names. main runs start through JUnitCore
 * and turns the run's result into the exit code: 0 on success, 1 otherwise.
 */
package kr.obvedor.projectk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app on Robolectric the way Android's launcher does and
 * prints what came up. Not a test (surefire does not pick it up); main runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        System.exit(junit.run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent rather than MainActivity directly, so the
        // manifest's launcher entry is what gets exercised; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity =
                Robolectric.buildActivity(main, launch).create().start().resume().get();
        Bridge bridge = ((BridgeActivity) activity).getBridge();
        // The plugin map is read from Bridge's private field by reflection; setAccessible must run
        // before plugins.get below, or get throws IllegalAccessException.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Started " + launch.getComponent().flattenToShortString());
        System.out.println("Loaded URL: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // TreeSet sorts the names so the printed list has the same order on every run.
        System.out.println(
                "Plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet()));
    }
}
