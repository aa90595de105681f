/*
 * Turns three permission-guarded broadcasts into shell actions. Two of them copy activation fields
 * from intent extras into an am start command line for an external activity; the third probes
 * connectivity and reports the result by creating a marker file on shared storage. Every extra
 * goes through shellQuote before it is spliced into the command, so values with spaces or quotes
 * stay single arguments. The store and channel paths differ only in which location fields they
 * forward.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

public class SetLDUReceiver extends BroadcastReceiver {
    private Context context;

    public static final String INTENT_SET_LDU_BYSTORE = "com.evvonor.fotaagent.intent.setldu_bystore";
    public static final String INTENT_SET_LDU_BYCHANNEL = "com.evvonor.fotaagent.intent.setldu_bychannel";
    public static final String INTENT_CHECK_NETWORK = "com.evvonor.fotaagent.intent.check_network";

    public static final String INTENT_PARAMETER_PASSWORD = "PASSWORD";
    public static final String INTENT_PARAMETER_REGION = "REGION";
    public static final String INTENT_PARAMETER_SUBSIDIARY = "SUBSIDIARY";
    public static final String INTENT_PARAMETER_STORECODE = "STORECODE";
    public static final String INTENT_PARAMETER_CHANNEL = "CHANNEL";
    public static final String INTENT_PARAMETER_SUBCHANNEL = "SUBCHANNEL";

    public String TAG = "FotaAgentReceiver";
    private IntentFilter intentFilter;

    /**
     * Single shared instance created lazily by getInstance. The constructor registers, so
     * obtaining the instance starts listening.
     */
    private static  SetLDUReceiver instance;

	public SetLDUReceiver(Context c){
        context = c.getApplicationContext();
        registerReceiver();
    }

    public void registerReceiver() {

        // Keeps the same instance from registering twice when registerReceiver is called again.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_SET_LDU_BYSTORE);
            intentFilter.addAction(INTENT_SET_LDU_BYCHANNEL);
            intentFilter.addAction(INTENT_CHECK_NETWORK);
            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }

    public static SetLDUReceiver getInstance(Context context) {
        if (instance == null)
            instance = new SetLDUReceiver(context.getApplicationContext());
        return instance;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String str = intent.getAction();
        boolean isNetworkConnected;

        if (str.compareTo(INTENT_SET_LDU_BYSTORE) == 0) {
            String commandStr = null;

            Log.i(TAG, "Intent Received: com.evvonor.fotaagent.intent.setldu_bystore");

            // Missing extras come back as null and are not rejected. shellQuote turns a null into
            // the quoted word 'null', so the command still runs.
            String password = intent.getStringExtra(INTENT_PARAMETER_PASSWORD);
            String region = intent.getStringExtra(INTENT_PARAMETER_REGION);
            String subsidiary = intent.getStringExtra(INTENT_PARAMETER_SUBSIDIARY);
            String storeCode = intent.getStringExtra(INTENT_PARAMETER_STORECODE);

            // Each %s receives an already quoted value; for example, a region of US East becomes
            // 'US East' and reaches the target as one argument.
            commandStr = String.format("am start -n com.samsung.rms.retailagent.global/com.samsung.sea.rm.ui.IntentActivationActivity --es source com.evvonor.fdmagent --es password %s --es region %s --es subsidiary %s --es store_code %s", shellQuote(password), shellQuote(region), shellQuote(subsidiary), shellQuote(storeCode));

            FotaAgentReceiver.DoShellCmd(commandStr);
        } else if(str.compareTo(INTENT_SET_LDU_BYCHANNEL) == 0) {
            String commandStr = null;

            Log.i(TAG, "Intent Received: com.evvonor.fotaagent.intent.setldu_bychannel");

            String password = intent.getStringExtra(INTENT_PARAMETER_PASSWORD);
            String region = intent.getStringExtra(INTENT_PARAMETER_REGION);
            String subsidiary = intent.getStringExtra(INTENT_PARAMETER_SUBSIDIARY);
            String channel = intent.getStringExtra(INTENT_PARAMETER_CHANNEL);
            String subChannel = intent.getStringExtra(INTENT_PARAMETER_SUBCHANNEL);

            // Same command as the store path, but it sends channel and sub_channel in place of
            // store_code.
            commandStr = String.format("am start -n com.samsung.rms.retailagent.global/com.samsung.sea.rm.ui.IntentActivationActivity --es source com.evvonor.fdmagent --es password %s --es region %s --es subsidiary %s --es channel %s --es sub_channel %s", shellQuote(password), shellQuote(region), shellQuote(subsidiary), shellQuote(channel), shellQuote(subChannel));

            FotaAgentReceiver.DoShellCmd(commandStr);
        } else if(str.compareTo(INTENT_CHECK_NETWORK) == 0) {

            isNetworkConnected = isNetworkConnected();

            // The marker file's name is the whole answer; its content is only the newline that
            // echo writes.
            if (!isNetworkConnected) {
                Log.i(TAG, "Network isn't connected.");
                FotaAgentReceiver.DoShellCmd("echo > /sdcard/NetworkDisconnected");
            } else {
                Log.i(TAG, "Network is connected.");
                FotaAgentReceiver.DoShellCmd("echo > /sdcard/NetworkConnected");
            }
        }
    }

    // Wraps a value in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String value) {
        // A quote inside the value closes the quoted run, adds an escaped quote and reopens the
        // run. For example, O'Neil becomes 'O'\''Neil', which the shell reads back as O'Neil.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Counts as connected only when an active network exists and reports itself connected; no
        // active network counts as disconnected.
        return (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected());
    }
}
