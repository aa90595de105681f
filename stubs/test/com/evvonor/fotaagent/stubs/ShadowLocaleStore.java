// Stand-in for the system's locale store: Robolectric's IActivityManager answers null, so this one
// keeps the Configuration that LocalePicker.updateLocales hands it and returns it from
// getConfiguration, and hands every other call to Robolectric's own.
package com.evvonor.fotaagent.stubs;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Proxy;

@Implements(ActivityManager.class)
public class ShadowLocaleStore extends ShadowActivityManager {

    private static Configuration configuration;

    @Implementation
    protected static IActivityManager getService() {
        IActivityManager robolectric = ShadowActivityManager.getService();
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getConfiguration":
                            if (configuration == null) {
                                configuration = new Configuration(Resources.getSystem().getConfiguration());
                            }
                            return configuration;
                        case "updatePersistentConfigurationWithAttribution":
                            // Only this copy is kept. Unlike the real activity manager service,
                            // the new configuration is not applied to running activities or
                            // resources.
                            configuration = new Configuration((Configuration) args[0]);
                            return null;
                        default:
                            return method.invoke(robolectric, args);
                    }
                });
    }

    @Resetter
    public static void reset() {
        configuration = null;
        ShadowActivityManager.reset();
    }
}
