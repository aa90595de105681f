/*
 * Handles broadcasts that finish first-run setup on authorised devices and that report whether the
 * device is authorised. isEmTest decides authorisation from the build description and, on non-eng
 * builds, from the engineering mode status; onReceive computes it for every action. When
 * authorised, the skip action may change the system locale. It then marks the device provisioned
 * and user setup complete, disables setup wizard packages, records the three agreement settings as
 * accepted, sets a finished property and force-stops this app's own package. The check action only
 * writes exist or not exist to a result file on shared storage.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.app.LocalePicker;
import com.samsung.android.service.EngineeringMode.EngineeringModeManager;

import java.util.Locale;

public class SetupWizardSkipReceiver extends BroadcastReceiver {
    /**
     * Stored exactly as passed in, not converted to the application context. The Wi-Fi step gets
     * its system service from it.
     */
    private Context context;

    /**
     * Status ids passed to EngineeringModeManager.getStatus; ro.em.version decides which one is
     * used.
     */
    private static final int MODE_TEST_ENV = 1;
    private static final int MODE_SKIP_SUW = 12;

    private IntentFilter intentFilter;
    public static final String INTENT_PARAMETER_LANG = "LANG";
    public static final String INTENT_ACTION_SUW_SKIP = "com.evvonor.fotaagent.intent.suw_skip";
    public static final String INTENT_ACTION_SUW_SKIP_ENG = "com.evvonor.fotaagent.intent.suw_skip_eng";
    public static final String INTENT_ACTION_CHECK_EMTOKEN = "com.evvonor.fotaagent.intent.check_emtoken";
    public static final String CUSTOMER = "ro.csc.sales_code";
    public static final String BUILD_TYPE = "ro.build.description";


    /**
     * These hold the values read during the most recent skip and are overwritten on the next one.
     */
    public int provision = 0;
    public int setup_completed = 0;
    public String eula_agree = "";
    public String samsung_pp_agree = "";
    public String samsung_errorlog_agree = "";


    public static final String TAG = "com.evvonor.fotaagent.SetupWizardSkipReceiver";


    /**
     * Registration happens here and there is no getInstance, so each construction registers a
     * separate receiver object.
     */
    public SetupWizardSkipReceiver(Context c){
        Log.d(TAG, "SetupWizardSkipReceiver() context="+c);

        context = c;
        registerReceiver();

    }

    public void registerReceiver() {

        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_SUW_SKIP);
            intentFilter.addAction(INTENT_ACTION_CHECK_EMTOKEN);
            intentFilter.addAction(INTENT_ACTION_SUW_SKIP_ENG);
            context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String lang;
        String str = intent.getAction();
        // Evaluated before the action is known, so even the check action triggers the engineering
        // mode lookup.
        boolean emTest = isEmTest(context);
        Log.d(TAG, "onReceive : "+str);

        if(str.compareTo(INTENT_ACTION_SUW_SKIP) == 0) {

            if (emTest) {
                // 변경할 SystemLocal 값 확인
                lang = intent.getStringExtra(INTENT_PARAMETER_LANG);
                // An unknown or missing LANG leaves the locale unchanged. Matching is exact and
                // case-sensitive, so "us" does nothing.
                if(lang != null) {
                    switch (lang) {
                        case "US":
                            LocalePicker.updateLocale(Locale.US);
                            break;
                        case "UK":
                            LocalePicker.updateLocale(Locale.UK);
                            break;
                        case "KOREA":
                            LocalePicker.updateLocale(Locale.KOREA);
                            break;
                        case "FRANCE":
                            LocalePicker.updateLocale(Locale.FRANCE);
                            break;
                        case "GERMANY":
                            LocalePicker.updateLocale(Locale.GERMANY);
                            break;
                        case "ITALY":
                            LocalePicker.updateLocale(Locale.ITALY);
                            break;
                        case "CHINA":
                            LocalePicker.updateLocale(Locale.SIMPLIFIED_CHINESE);
                            break;
                        default:
                            break;
                    }
                }

                try {
                    // Both branches set the same two flags, but the VZW branch also returns to the
                    // home screen and disables one more setup package. On VZW the flags are
                    // written before the packages are disabled; in the other branch they are
                    // written after.
                    if (SystemProperties.get(CUSTOMER).equals("VZW")) {
                        //on VZW
                        //start home launcher activity
                        provision = Settings.Global.getInt(context.getContentResolver(),
                                Settings.Global.DEVICE_PROVISIONED);
                        // getInt without a default throws when the setting is absent. That lands
                        // in the catch below and skips every later step, but the force-stop in
                        // finally still runs.
                        setup_completed = Settings.Secure.getInt(
                                context.getContentResolver(),
                                Settings.Secure.USER_SETUP_COMPLETE);
                        // Flags are written only when they are currently 0, so repeating the skip
                        // on a device that is already set up writes nothing.
                        if (provision == 0) {
                            Settings.Global.putInt(context.getContentResolver(),
                                    Settings.Global.DEVICE_PROVISIONED, 1);
                        }
                        if (setup_completed == 0) {
                            Settings.Secure.putInt(context.getContentResolver(),
                                    Settings.Secure.USER_SETUP_COMPLETE, 1);
                        }

                        FotaAgentReceiver.DoShellCmd("am start -a android.intent.action.MAIN -c android.intent.category.HOME --activity-clear-task");
                        FotaAgentReceiver.DoShellCmd("pm disable com.sec.android.app.SecSetupWizard");
                        FotaAgentReceiver.DoShellCmd("pm disable com.sec.android.app.SetupWizard");
                        FotaAgentReceiver.DoShellCmd("pm disable com.google.android.setupwizard");

                    } else {
                        FotaAgentReceiver.DoShellCmd("pm disable com.sec.android.app.SecSetupWizard");
                        FotaAgentReceiver.DoShellCmd("pm disable com.google.android.setupwizard");

                        provision = Settings.Global.getInt(context.getContentResolver(),
                                Settings.Global.DEVICE_PROVISIONED);
                        setup_completed = Settings.Secure.getInt(
                                context.getContentResolver(),
                                Settings.Secure.USER_SETUP_COMPLETE);

                        if (provision == 0) {
                            Settings.Global.putInt(context.getContentResolver(),
                                    Settings.Global.DEVICE_PROVISIONED, 1);
                        }

                        if (setup_completed == 0) {
                            Settings.Secure.putInt(context.getContentResolver(),
                                    Settings.Secure.USER_SETUP_COMPLETE, 1);
                        }

                    }

                    //Skip Term & Condition

                    eula_agree = Settings.System.getString(context.getContentResolver(), "samsung_eula_agree");
                    samsung_pp_agree = Settings.System.getString(context.getContentResolver(), "samsung_pp_agree");
                    samsung_errorlog_agree = Settings.System.getString(context.getContentResolver(), "samsung_errorlog_agree");
                    // A missing value or anything other than "1" is replaced with 1; for example,
                    // both "0" and null lead to a write.
                    if(TextUtils.isEmpty(eula_agree) || !eula_agree.equals("1")) {
                        Settings.System.putInt(context.getContentResolver(), "samsung_eula_agree", 1);
                    }
                    if(TextUtils.isEmpty(samsung_pp_agree) || !samsung_pp_agree.equals("1")) {
                        Settings.System.putInt(context.getContentResolver(), "samsung_pp_agree", 1);
                    }
                    if(TextUtils.isEmpty(samsung_errorlog_agree) || !samsung_errorlog_agree.equals("1")) {
                        Settings.System.putInt(context.getContentResolver(), "samsung_errorlog_agree", 1);
                    }

                    WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

                    // Wi-Fi is switched on only when the release string is exactly "11"; any other
                    // release leaves Wi-Fi as it is.
                    if(Build.VERSION.RELEASE.equals("11")){
                        Log.d(TAG, "Wifi is disabled. Turn on wifi.");
                        wifiManager.setWifiEnabled(true);
                    }

                    // This is written last inside the try, so it is set only when every earlier
                    // step ran without throwing.
                    SystemProperties.set("persist.sys.setupwizard", "FINISH");

                } catch(Exception e) {
                    Log.e(TAG, "TermsSettingException: " + e.getMessage());

                } finally {
                    Log.d(TAG, "Terminate Fota Agent");
                    // Placed in finally so the app stops itself whether the steps succeeded or
                    // threw.
                    FotaAgentReceiver.DoShellCmd("am force-stop com.evvonor.fotaagent");

                }

            } else {
                Log.d(TAG, "There is no EM Token");
                // Without authorisation nothing is changed: a toast tells the user, and the app
                // still stops itself.
                Toast.makeText(context, "There isn't EM Token, Please check your device's EM token", Toast.LENGTH_LONG).show();

                Log.d(TAG, "Terminate Fota Agent");
                FotaAgentReceiver.DoShellCmd("am force-stop com.evvonor.fotaagent");

            }

        } else if (str.compareTo(INTENT_ACTION_CHECK_EMTOKEN) == 0) {
            // 다른 로직에서 보낸 인텐트를 수신해서 EM token 여부 보냄.
            if(emTest) {
                // The file holds the word exist or not exist, so the result can be read back from
                // storage after the broadcast.
                FotaAgentReceiver.DoShellCmd("echo exist > /sdcard/emtokenCheckResult.txt");
            } else {
                FotaAgentReceiver.DoShellCmd("echo not exist > /sdcard/emtokenCheckResult.txt");
            }
        }

    }
    /**
     * A build description containing "eng" returns true without asking the engineering mode
     * manager. Otherwise ro.em.version, which defaults to 10, picks the status id: 20 or above
     * uses MODE_SKIP_SUW, anything lower uses MODE_TEST_ENV. Only a raw status of exactly 1
     * returns true. For example, version 21 with status 1 gives true, and version 10 with status 0
     * gives false. A non-numeric version makes parseInt throw NumberFormatException to the caller.
     */
    public final boolean isEmTest(Context context) {
        boolean isTest = false;
        boolean isDebug = false;
        String buildType = SystemProperties.get(BUILD_TYPE);
        int rawStatus = 0;
        if (buildType.contains("eng")) {
            isDebug = true;
        }

        isTest = true;
        if (!isDebug) {
            if (isTest) {
                // eng builds always pass; otherwise the EM token status decides
                EngineeringModeManager manager = new EngineeringModeManager(context);

                String em_ver = SystemProperties.get("ro.em.version", "10");
                if (Integer.parseInt(em_ver) >= 20) {
                    rawStatus = manager.getStatus(MODE_SKIP_SUW);
                } else {
                    rawStatus = manager.getStatus(MODE_TEST_ENV);
                }

                if (rawStatus == 1) {
                    isTest = true;
                } else {
                    isTest = false;
                }
            }
        }
        return isTest;
    }

}
