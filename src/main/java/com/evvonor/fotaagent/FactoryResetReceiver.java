package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class FactoryResetReceiver extends BroadcastReceiver {

    private Context context;
    private IntentFilter intentFilter;

    public static final String TAG = "com.evvonor.fotaagent.factory_reset";

    public static final String INTENT_FACTORY_RESET = "com.evvonor.fotaagent.intent.factory_reset";

    // Intent parameters
    public static final String INTENT_PARAMETER_LANG = "LANG";

    //Build type
    public static final String BUILD_TYPE = "ro.build.description";

    public FactoryResetReceiver(Context context) {
        Log.d(TAG, "FactoryResetReceiver() context=" + context);

        this.context = context;

        registerReceiver();
    }

    public void registerReceiver() {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_FACTORY_RESET);

            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().compareTo(INTENT_FACTORY_RESET) == 0) {
            Log.i(TAG, "Intent Received: " + INTENT_FACTORY_RESET);
            String locale = intent.getStringExtra(INTENT_PARAMETER_LANG);
            if (locale != null) {
                // The recovery command file holds one argument per line.
                locale = locale.replaceAll("[\\r\\n\\u0000]", "");
            }

            File file = new File("/cache/recovery/command");
            String cmd_wipe_data = "--wipe_data";
            String cmd_wipe_data_reason = "--reason=FactoryResetByFDM";
            String cmd_locale = "--locale=";
            String cmd_message = "Start Factory Reset";

            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
                bw.append(cmd_wipe_data);
                bw.newLine();
                bw.append(cmd_wipe_data_reason);
                bw.newLine();
                if (locale != null) {
                    bw.append(cmd_locale);
                    bw.append(locale);
                }
                bw.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Toast.makeText(context, cmd_message, Toast.LENGTH_LONG).show();

            try {
                Thread.sleep(3000);   //Wait 3 sec for TOAST Display
                FotaAgentReceiver.DoShellCmd("setprop sys.powerctl reboot,recovery");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
