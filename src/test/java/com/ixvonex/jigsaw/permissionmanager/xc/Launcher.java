package com.ixvonex.jigsaw.permissionmanager.xc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the app as Android's launcher does and follows the launch gate's hand-over. */
final class Launcher {

    /** Starts the launcher activity of the manifest and returns the intent that it hands over to. */
    static Intent openApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity gate = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int waited = 0; waited < 15000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(gate).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the launch gate handed over to nothing");
    }

    /** Starts the web page that the gate handed over to and returns the url that its WebView loaded. */
    static String loadedUrl(Intent webPage) {
        Activity activity = Robolectric.buildActivity(WebActivity.class, webPage).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
