/*
 * Reports through the system property sys.fota_agent.b2bstate whether a bulk-enrollment profile is
 * present on the device. The receiver registers itself when constructed and accepts its action
 * only from senders holding FotaAgentReceiver.SENDER_PERMISSION. Each broadcast stores "pass" or
 * "fail|..." through FotaAgentReceiver.StateSet, and an OPTION extra can then end the app's own
 * process.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.util.Log;

import java.io.File;

public class CheckBtoBDeviceReceiver extends BroadcastReceiver {

	private Context context;
	private IntentFilter intentFilter;

	public static final String TAG = "com.evvonor.fotaagent.check_B2B";

	private static final String UMC_DATA_PATH = "/efs/umc";
	private static final String BULK_ENROLL_DATA_FILE = "BulkEnrollmentProfile";

	public static final String INTENT_CHECK_B2B = "com.evvonor.fotaagent.intent.check_b2b";

	// Intent parameters
	public static final String INTENT_PARAMETER_OPTION = "OPTION";

	public CheckBtoBDeviceReceiver(Context context) {
		Log.d(TAG, "FactoryResetReceiver() context=" + context);

		this.context = context;

		registerReceiver();
	}

	/**
	 * The null check on intentFilter makes a second call do nothing, so the receiver is never
	 * registered twice.
	 */
	public void registerReceiver() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_CHECK_B2B);

			context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String option = intent.getStringExtra(INTENT_PARAMETER_OPTION);

		try {
			File bulkEnrollFolder = new File(UMC_DATA_PATH);

			if (bulkEnrollFolder.exists() && bulkEnrollFolder.isDirectory()) {
				File bulkEnrollmentProfile = new File(UMC_DATA_PATH,
						BULK_ENROLL_DATA_FILE);

				// A missing file, or one of at most one byte, counts as no profile; a 2048-byte
				// file instead stores "fail|2048".
				if ((!bulkEnrollmentProfile.exists())
						|| (bulkEnrollmentProfile.length() <= 1)) {
					FotaAgentReceiver.StateSet(
							FotaAgentReceiver.TESTAPP_PROPERTY_B2B, "pass");
				} else {
					FotaAgentReceiver.StateSet(
							FotaAgentReceiver.TESTAPP_PROPERTY_B2B, "fail|"
									+ bulkEnrollmentProfile.length());

					// OPTION "f" or "F" ends the process only on a fail result, before the "x"
					// check below is reached.
					if (option != null && option.toLowerCase().equals("f")) {
						Process.killProcess(Process.myPid());
					}
				}
			} else {
				FotaAgentReceiver.StateSet(
						FotaAgentReceiver.TESTAPP_PROPERTY_B2B, "pass");
			}

			// OPTION "x" ends the process after any result has been stored, pass or fail.
			if (option != null && option.toLowerCase().equals("x")) {
				Process.killProcess(Process.myPid());
			}
		} catch (Exception e) {
			e.printStackTrace();
			FotaAgentReceiver.StateSet(
					FotaAgentReceiver.TESTAPP_PROPERTY_B2B, "fail|"
							+ e.getMessage());
		}
	}
}
