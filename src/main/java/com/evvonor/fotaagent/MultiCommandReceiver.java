/*
 * Listens for one permission-guarded broadcast. If the device exposes the reboot_multicmd kernel
 * module parameter, it leaves a pass marker file on shared storage and reboots with a fixed reason
 * string; otherwise it leaves a fail marker instead. The marker files are the only result a sender
 * can see, since a broadcast returns nothing.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

public class MultiCommandReceiver extends BroadcastReceiver {
    /**
     * Application context captured at construction, so registration is not tied to a shorter-lived
     * component.
     */
    private Context context;

    public static final String INTENT_SET_MULTI_CMD = "com.evvonor.fotaagent.intent.set_multicmd";
    public String TAG = "FotaAgentReceiver";

    private IntentFilter intentFilter;

    private static  MultiCommandReceiver instance;

    public MultiCommandReceiver(Context c){
        context = c.getApplicationContext();
        registerReceiver();
    }

    public void registerReceiver() {

        // The null check means each instance registers at most once; calling registerReceiver
        // again does nothing.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_SET_MULTI_CMD);
            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }

    public static MultiCommandReceiver getInstance(Context context) {
        // Lazily creates the shared receiver. Constructing it also registers it, so the first call
        // is what starts listening.
        if (instance == null)
            instance = new MultiCommandReceiver(context.getApplicationContext());
        return instance;
    }

    private static final String MULTI_STR_ON = "multicmd:debug0x494d:cpdebug0x5500:forceupload0x5";

    @Override
    public void onReceive(Context context, Intent intent) {
        String str = intent.getAction();

        if (str.compareTo(INTENT_SET_MULTI_CMD) == 0) {

            // Only the file's existence is checked; its contents are never read.
            File file = new File("/sys/module/sec_debug/parameters/reboot_multicmd");

            if (file.exists()) {
                Log.i(TAG, "Intent Received: com.evvonor.fotaagent.intent.set_multicmd");

                // The pass marker is requested before rebooting because a successful reboot call
                // does not return to run anything after it.
                FotaAgentReceiver.DoShellCmd("echo > /sdcard/multiCommandPass");

                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                pm.reboot(MULTI_STR_ON);
            } else {
                Log.i(TAG, "reboot_multicmd does not exist");
                FotaAgentReceiver.DoShellCmd("echo > /sdcard/multiCommandFail");
            }
        }
    }
}
