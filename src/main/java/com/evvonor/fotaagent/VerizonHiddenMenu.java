/*
 * Toggles a device hidden mode in response to two permission-guarded broadcasts. Each one writes
 * ON or OFF into three files under /efs through shell commands and then shows a toast. The on and
 * off paths mirror each other: keystr always gets the opposite word to HiddenMenu and factorymode.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

public class VerizonHiddenMenu extends BroadcastReceiver{
    private Context context;


    public static final String INTENT_ACTION_HIDDEN_ON_VERIZON = "com.evvonor.fotaagent.intent.hidden_on_verizon";
    public static final String INTENT_ACTION_HIDDEN_OFF_VERIZON = "com.evvonor.fotaagent.intent.hidden_off_verizon";

    private IntentFilter intentFilter;
    public static final String TAG = "com.evvonor.fotaagent.VerizonHiddenMenuReceiver";

    public VerizonHiddenMenu(Context c){
        Log.d(TAG, "VerizonHiddenMenu() context="+c);

        // Stored as given rather than as the application context; only registration uses it.
        context = c;
        registerReceiver();
    }

    public void registerReceiver() {

        // Registers this instance only once, even if registerReceiver is called again.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_HIDDEN_ON_VERIZON);
            intentFilter.addAction(INTENT_ACTION_HIDDEN_OFF_VERIZON);
            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String str = intent.getAction();

        if (str.compareTo(INTENT_ACTION_HIDDEN_ON_VERIZON) == 0) {

            Log.i(TAG, "Intent Received: com.evvonor.fotaagent.intent.hidden_on_verizon");
            // The three writes run in this order, and the toast is shown whatever they return,
            // since their results are not used.
            FotaAgentReceiver.DoShellCmd("echo OFF > /efs/FactoryApp/keystr");
            FotaAgentReceiver.DoShellCmd("echo ON > /efs/carrier/HiddenMenu");
            FotaAgentReceiver.DoShellCmd("echo ON > /efs/FactoryApp/factorymode");
            Toast.makeText(context, "Turn On the Hidden Mode", Toast.LENGTH_LONG).show();

        }

        if (str.compareTo(INTENT_ACTION_HIDDEN_OFF_VERIZON) == 0) {

            Log.i(TAG, "Intent Received: com.evvonor.fotaagent.intent.hidden_off_verizon");
            // Exact reverse of the on path, so sending on and then off leaves keystr ON and the
            // other two files OFF.
            FotaAgentReceiver.DoShellCmd("echo ON > /efs/FactoryApp/keystr");
            FotaAgentReceiver.DoShellCmd("echo OFF > /efs/carrier/HiddenMenu");
            FotaAgentReceiver.DoShellCmd("echo OFF > /efs/FactoryApp/factorymode");
            Toast.makeText(context, "Turn Off the Hidden Mode", Toast.LENGTH_LONG).show();

        }

    }
}
