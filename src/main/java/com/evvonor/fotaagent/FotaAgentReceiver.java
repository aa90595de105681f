/*
 * Handles three broadcast actions that drive a firmware update through recovery: verifying a
 * package signature, staging an update package and rebooting into recovery, and rebooting into
 * recovery alone. Staging moves the package into a target folder, writes the recovery command
 * file, the uncrypt file and a status marker, and sets their permissions. All of that must finish
 * before the reboot call at the end. Static helpers here run shell commands and set system
 * properties for the other receivers in the package, which also share its sender permission.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class FotaAgentReceiver extends BroadcastReceiver {
    private Context context;
    private IntentFilter intentFilter;

    public static final String TAG = "com.evvonor.fotaagent.FotaAgentReceiver";

    public static final String TESTAPP_PROPERTY_B2B = "sys.fota_agent.b2bstate";

    // The receivers take broadcasts only from senders holding this permission: adb shell and privileged apps.
    public static final String SENDER_PERMISSION = android.Manifest.permission.WRITE_SECURE_SETTINGS;

    public String FOTA_COMMAND = "--update_package=/data/fota/update.zip\n--carry_out=open_fota\n--locale=en_GB\n";
    /**
     * Recovery arguments written to /cache/recovery/command: install from the block map, name
     * /data/fota/update.zip as the original package, and pass the default locale. The locale is
     * read once, when the receiver is constructed, so a later locale change does not reach this
     * string.
     */
    public String FOTA_COMMAND_BACKUP1 = "--update_package=@/cache/recovery/block.map\n--update_org_package=/data/fota/update.zip\n--carry_out=open_fota\n" + "--locale="+Locale.getDefault().toString() + "\n";
    public String uncryptFile = "uncrypt_file";

    //Intents
    public static final String INTENT_ACTION_CP_FILE = "com.evvonor.fotaagent.intent.CP_FILE";
    public static final String INTENT_ACTION_RECOVERY_REBOOT = "com.evvonor.fotaagent.intent.recovery_reboot";
    public static final String INTENT_ACTION_CHECK_DELTA_SIGNING = "com.evvonor.fotaagent.intent.check_signing_of_delta";

    // Intent parameters
    public static final String INTENT_PARAMETER_CP_FILE = "CP_FILE";
    public static final String INTENT_PARAMETER_CP_LOCATION = "CP_LOC";
    public static final String INTENT_PARAMETER_CHECK_FILE = "CHECK_FILE";


    public FotaAgentReceiver(Context context) {
        Log.d(TAG, "FotaAgentReceiver() context=" + context);

        this.context = context;

        registerReceiver();
    }

    public void registerReceiver() {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_CP_FILE);
            intentFilter.addAction(INTENT_ACTION_RECOVERY_REBOOT);
            intentFilter.addAction(INTENT_ACTION_CHECK_DELTA_SIGNING);

            context.registerReceiver(this, intentFilter, SENDER_PERMISSION, null);
        }
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        /**
         * This intent is to check the Android verification of delta.zip file.
         */
        if (action.compareTo(INTENT_ACTION_CHECK_DELTA_SIGNING) == 0) {
            Log.i(TAG, "Signing of delta check Intent Received");

            try {
                String check_file = intent.getStringExtra(INTENT_PARAMETER_CHECK_FILE);
                File file = new File(check_file);

                if (!file.exists()) {
                    Log.e(TAG, "update.zip file is not exist");

                    return;
                }
                // verifyPackage throws when the signature does not check out, so reaching the next
                // line means the check passed; with a null certificates file the system default
                // set is used.
                RecoverySystem.verifyPackage(file, null, null);
                Log.i(TAG, "Signing check pass");

            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "Signing check failed");
                Log.e(TAG, e.toString());

                DoShellCmd("echo  > /sdcard/deltaConsistencyFail");
            }
            // This intent is to copy file & reboot
        } else if (action.compareTo(INTENT_ACTION_CP_FILE) == 0) {
            //Get Intent Parameter
            String cp_file = intent.getStringExtra(INTENT_PARAMETER_CP_FILE);
            String cp_loc = intent.getStringExtra(INTENT_PARAMETER_CP_LOCATION);

            File sourcepath = new File(cp_file);
            if (!sourcepath.exists()) {
                Log.e(TAG, "update.zip file is not exist");

                return;
            }

            File destfolder = new File(cp_loc);
            if (!destfolder.exists())
                destfolder.mkdir();

            // destpath names where the package will be after the mv below, e.g. CP_FILE
            // "/sdcard/update.zip" with CP_LOC "/data/fota" gives "/data/fota/update.zip".
            File destpath = new File(cp_loc, extractFile(cp_file));

            // Move into the new folder
            try {
                // Any stale block map is removed before the move, and both paths are single-quoted
                // so spaces or quotes in them reach mv as one argument each.
                DoShellCmd("rm /cache/recovery/block.map");
                DoShellCmd("mv " + shellQuote(cp_file) + " " + shellQuote(cp_loc));
            } catch (Exception e) {
                Log.e(TAG, "Exception happened : " + e.toString());
            }

            // Make command file to write command such as
            // "--update_package=(SD-CARD)XXXX\n--carry_out=open_fota"
            File extdir = new File("/cache/recovery");
            if (!extdir.exists())
                extdir.mkdir();
            StringBuilder strbld = new StringBuilder(1024);
            strbld.append(extdir);
            strbld.append('/');
            strbld.append("command");

            // Make command file.
            makeScriptFile(strbld.toString(), FOTA_COMMAND_BACKUP1);
            File cmdFile = new File(strbld.toString());

            // Write the update package path into the uncrypt file and set its permission.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder strbld2 = new StringBuilder(1024);
                File destUncrypt;
                strbld2.append(extdir);
                strbld2.append('/');
                strbld2.append(uncryptFile);
                try {
                    // On Lollipop and later the uncrypt file receives the canonical package path
                    // as one line ending in a newline; an IOException while resolving that path
                    // leaves the file unwritten.
                    makeScriptFile(strbld2.toString(), destpath.getCanonicalPath() + "\n");
                } catch(IOException ioe) { }

                destUncrypt = new File(strbld2.toString());
                FileUtils.setPermissions(destUncrypt, FileUtils.S_IXUSR | FileUtils.S_IWUSR | FileUtils.S_IRUSR | FileUtils.S_IXGRP | FileUtils.S_IRGRP | FileUtils.S_IXOTH | FileUtils.S_IROTH, -1, -1);
            }

            makeScriptFile("/cache/fota/fota.status", "FOTA");

            // Set File Permission
            // 755
            FileUtils.setPermissions(cmdFile, FileUtils.S_IXUSR | FileUtils.S_IWUSR | FileUtils.S_IRUSR | FileUtils.S_IXGRP | FileUtils.S_IRGRP | FileUtils.S_IXOTH | FileUtils.S_IROTH, -1, -1);
            FileUtils.setPermissions(destpath, FileUtils.S_IXUSR | FileUtils.S_IWUSR | FileUtils.S_IRUSR | FileUtils.S_IXGRP | FileUtils.S_IRGRP | FileUtils.S_IXOTH | FileUtils.S_IROTH, -1, -1);

            // Recovery Reboot
            try {
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                // Before Android N the reboot reason is "recovery"; from N on it is
                // "recovery-update". Exceptions, such as a SecurityException without reboot
                // permission, are only printed, and the broadcast then returns without rebooting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    pm.reboot("recovery");
                } else {
                    pm.reboot("recovery-update");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (action.compareTo(INTENT_ACTION_RECOVERY_REBOOT) == 0) {

            // Same reboot as at the end of the CP_FILE branch, without staging any files.
            try {
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    pm.reboot("recovery");
                } else {
                    pm.reboot("recovery-update");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Overwrites fileName with content, creating the file if missing; an IOException is logged
     * with the name and otherwise ignored, so callers never learn of a failed write.
     */
    public void makeScriptFile(String fileName, String content) {
        try {
            FileWriter fw = new FileWriter(fileName, false);
            fw.write(content);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            Log.e(TAG, "Error " + e.toString() + " fileName : " + fileName);
        }
    }

    /**
     * Returns the text after the last File.separator, e.g. "/data/fota/update.zip" gives
     * "update.zip"; a string without a separator gives null.
     */
    public String extractFile(String s) {
        String fileName = null;

        if (s.contains(File.separator)) {
            fileName = s.split(File.separator)[s.split(File.separator).length - 1];
        }

        return fileName;
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument.
    static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), e.g. it's becomes
        // 'it'\''s'; a null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Runs the command through /system/bin/sh -c, so pipes and redirections work, and blocks until
     * it exits. It returns 1 once the command ends, whatever its exit status, and -1 if the
     * command cannot start or the wait is interrupted.
     */
    public static int DoShellCmd(String _strCommand) {

        String[] cmdString = new String[3];
        cmdString[0] = "/system/bin/sh";
        cmdString[1] = "-c";
        cmdString[2] = _strCommand;

        try {
            Runtime.getRuntime().exec(cmdString).waitFor();
        } catch (IOException e) {
            Log.e(TAG, "DoShellCmd - IOException");
            return -1;
        } catch (SecurityException e) {
            Log.e(TAG, "DoShellCmd - SecurityException");
            return -1;
        } catch (InterruptedException e) {
            Log.e(TAG, "DoShellCmd - InterruptedException");
            return -1;
        }

        Log.i(TAG, "DoShellCmd complete");
        return 1;
    }

    public static void StateSet(String _sProperty, String _sValue) {
        try {
            // android.os.SystemProperties is reached by reflection; set is static, so the class
            // passed as the first invoke argument is ignored.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method set = SystemProperties.getMethod("set", String.class, String.class);

            // Values longer than 91 characters are cut to their first 90 before being set; every
            // failure, including a rejected property, is only logged.
            if (_sValue.length() > 91) {
                _sValue = _sValue.substring(0, 90);
            }

            set.invoke(SystemProperties, _sProperty, _sValue);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "StateSet() : IllegalArgumentException - " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "StateSet() - " + e.toString());
        }
    }
}
