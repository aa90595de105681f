/*
 * Launches Main under Robolectric and checks the version label and that the application holds nine
 * registered receivers, none left after destroy.
 */
package com.evvonor.fotaagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launchShowsVersionAndRegistersTheNineReceivers() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();

        // getText() returns a CharSequence, so toString() is needed for assertEquals to match the
        // String.
        assertEquals("ver.6.3.0", ((TextView) main.get().findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(9, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        main.destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
