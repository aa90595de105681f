/*
 * Starts or stops IMS logging and a silent modem log in response to two permission-guarded
 * broadcasts, by starting services in an external logger package. Each broadcast first sends an
 * IMS log start or stop event. It then changes the silent log only when the dev.silentlog.on
 * property shows the opposite state, so a repeated broadcast does not resend the silent log
 * command. controlSilentLog picks the target service by platform level, and on chipsets whose name
 * contains exynos it never sends the off action.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

public class SilentIMSLogEnablerReceiver extends BroadcastReceiver {
    private Context context;

    public static final String TAG = "com.evvonor.fotaagent.SilentIMSLogEnablerReceiver";
    public static final String STARTED_PROPERTYNAME = "dev.silentlog.on";
    /**
     * Created lazily by getInstance. Direct construction also registers, so each constructed
     * object listens on its own.
     */
    private static SilentIMSLogEnablerReceiver instance = null;

    private IntentFilter intentFilter;
    public static final String INTENT_ACTION_SILENT_IMS_ENABLE = "com.evvonor.fotaagent.intent.silent_ims_enable";
    public static final String INTENT_ACTION_SILENT_IMS_DISABLE = "com.evvonor.fotaagent.intent.silent_ims_disable";

    public static final int IMS_LOG_START = 0;
    public static final int IMS_LOG_STOP = 1;
    public static final String SILENT_LOG_TYPE_DEFAULT = "default";
    public static final int SILENT_LOG_ON = 2;
    public static final int SILENT_LOG_OFF = 3;


    public SilentIMSLogEnablerReceiver(Context c){
        Log.d(TAG, "SilentIMSLogEnablerReceiver() context="+c);

        context = c;
        registerReceiver();
    }

    public static SilentIMSLogEnablerReceiver getInstance(Context context) {
        if (instance == null)
        {
            instance = new SilentIMSLogEnablerReceiver(context.getApplicationContext());
        }

        return instance;
    }

    public void registerReceiver() {

        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_SILENT_IMS_ENABLE);
            intentFilter.addAction(INTENT_ACTION_SILENT_IMS_DISABLE);
            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String str = intent.getAction();
        Log.d(TAG, "onReceive : "+str);

        // The two checks are separate ifs rather than else-if, but an action can match only one of
        // them.
        if (str.compareTo(INTENT_ACTION_SILENT_IMS_ENABLE) == 0) {

            saveIMSLog(context, IMS_LOG_START);

            //silent log start
            if (!isSilentLogStarted()) {
                Context applicationContext = context.getApplicationContext();
                controlSilentLog(applicationContext, SILENT_LOG_ON);
            }

        }
        if (str.compareTo(INTENT_ACTION_SILENT_IMS_DISABLE) == 0) {

            saveIMSLog(context, IMS_LOG_STOP);

            //silent log stop
            if (isSilentLogStarted()) {
                Context applicationContext = context.getApplicationContext();
                controlSilentLog(applicationContext, SILENT_LOG_OFF);
            }
        }
    }

    /**
     * A failure to start the service for lack of permission is logged and swallowed; other
     * exceptions from startService reach the caller.
     */
    public static void saveIMSLog(Context context, int actionType) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.sec.imslogger", "com.sec.imslogger.services.IntentServiceForEvents");
            intent.putExtra("DebugInfoType", 16);
            intent.putExtra("action_type", actionType);
            context.getApplicationContext().startService(intent);
        } catch (SecurityException e) {
            Log.e(TAG, "Needs System UID for IMSLogger service..");
        }
    }

    public static boolean isSilentLogStarted() {
        // Case-insensitive match on "On". An unset property reads as an empty string and so counts
        // as not started.
        if (SystemProperties.get(STARTED_PROPERTYNAME).equalsIgnoreCase("On")) {
            return true;
        }
        return false;
    }

    public static void controlSilentLog(Context context, int action) {
        // Off is turned into on when isQualcommChipset is false, so on those devices the disable
        // broadcast sends the on action again.
        if (!isQualcommChipset() && action == SILENT_LOG_OFF) {
            action = SILENT_LOG_ON;
        }
        Intent intent = new Intent();
        // Release S or later, or a preview whose codename is S, targets ExternalCommandService;
        // older releases use the same service as saveIMSLog.
        if (Build.VERSION.CODENAME.equalsIgnoreCase("S") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent.setClassName("com.sec.imslogger", "com.sec.imslogger.services.ExternalCommandService");
        } else {
            intent.setClassName("com.sec.imslogger", "com.sec.imslogger.services.IntentServiceForEvents");
        }
        intent.putExtra("modem_profile", SILENT_LOG_TYPE_DEFAULT);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    public static boolean isQualcommChipset() {
        // Any chip name that does not contain exynos, including an empty one, returns true here.
        return !SystemProperties.get("ro.hardware.chipname").contains("exynos");
    }
}
