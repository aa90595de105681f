/*
 * Sets up Main, prints the version label it shows, and only for a non-empty action property builds
 * an intent with string extras from the extras property. It sends the intent through the
 * application, idles the main looper so the receivers run, and prints the toasts they showed.
 * Last, it takes the activity through pause, stop and destroy.
 */
package com.evvonor.fotaagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches Main as the launcher does, then, given -Daction (and -Dextras=KEY=VALUE,...),
 * sends that broadcast as `adb shell am broadcast -a ACTION --es KEY VALUE` does on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Broadcast {

    @Test
    public void run() {
        // Sends Robolectric's log output, android.util.Log calls included, to standard output.
        ShadowLog.stream = System.out;
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        System.out.println("Shown: " + ((TextView) main.get().findViewById(R.id.textViewVersion)).getText());

        String action = System.getProperty("action", "");
        if (!action.isEmpty()) {
            Intent intent = new Intent(action);
            for (String extra : System.getProperty("extras", "").split(",")) {
                // The limit 2 keeps any later '=' in the value, so "K=a=b" gives key K and value
                // "a=b". An entry without '=' is skipped, such as the single empty string that an
                // unset extras property splits into.
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
            Application application = RuntimeEnvironment.getApplication();
            application.sendBroadcast(intent);
            // Delivery is only queued on the main looper; without this idle no receiver would have
            // run and no toast would be recorded yet.
            shadowOf(Looper.getMainLooper()).idle();
            for (Toast toast : shadowOf(application).getShownToasts()) {
                System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
        }
        main.pause().stop().destroy();
    }
}
