/*
 * Switches the system locale to the one named by the LANG extra of a broadcast and reports the
 * outcome. onReceive normalizes the tag with getFormedLocaleString and rejects malformed or
 * unsupported tags. It then applies the locale through LocalePicker and rereads the active list to
 * confirm it. Every outcome is written to /sdcard/LocaleResult.txt by a shell echo and shown as a
 * toast.
 */
package com.evvonor.fotaagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.app.LocalePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocalePickerReceiver extends BroadcastReceiver {

	private Context context;
	private IntentFilter intentFilter;

	public static final String TAG = "com.evvonor.fotaagent.LocalePickerReceiver";

	public static final String INTENT_ACTION_SET_LOCALE = "com.evvonor.fotaagent.intent.set_locale";

	// Intent parameters
	public static final String INTENT_PARAMETER_LANG = "LANG";

	//Result report
	public static final String RESULT_FILE_PATH = "/sdcard/LocaleResult.txt";

	public LocalePickerReceiver(Context context) {
		Log.d(TAG, "LocalePickerReceiver() context=" + context);
		this.context = context;
		registerReceiver();
	}

	public void registerReceiver() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_ACTION_SET_LOCALE);
			context.registerReceiver(this, intentFilter, FotaAgentReceiver.SENDER_PERMISSION, null);
		}
	}

    @Override
    public void onReceive(Context sContext, Intent intent) {

    	String action = intent.getAction();
    	Log.d(TAG, "onReceive : " + action);

    	try {
    		if (action.compareTo(INTENT_ACTION_SET_LOCALE) == 0) {

    			String message;
    			String param = intent.getStringExtra(INTENT_PARAMETER_LANG);
    			param = getFormedLocaleString(param);

    			// An empty result means the tag had other than two or three hyphen-separated
    			// parts, e.g. "en" or "en_US". Throwing here and below skips the remaining steps,
    			// and the outer catch only logs.
    			if (param.length() == 0 || !param.contains("-")) {
    				message = String.format("Parameter Error: LANG %s", param);
    				Log.e(TAG, message);
    				// The message is single-quoted so the shell writes it literally into the
    				// result file, replacing any earlier content.
    				FotaAgentReceiver.DoShellCmd(String.format("echo %s > %s", FotaAgentReceiver.shellQuote(message), RESULT_FILE_PATH));
    				Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
    				throw new Exception(message);
    			} // Check if locale is supported.

    			// The match is an exact, case-sensitive string comparison against the supported
    			// list, so the normalized form must appear in it as is.
    			String[] supportedLocales = LocalePicker.getSupportedLocales(sContext);
    			List<String> stringOfLocale = new ArrayList<String>(Arrays.asList(supportedLocales));
    			if (!stringOfLocale.contains(param)) {
    				message = String.format("No such locale: %s", param);
    				Log.e(TAG, message);
    				FotaAgentReceiver.DoShellCmd(String.format("echo %s > %s", FotaAgentReceiver.shellQuote(message), RESULT_FILE_PATH));
    				Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
    				throw new Exception(message);
    			}

    			// Get locale object from given string containing language, optional script and country code.

    			Locale locale = Locale.forLanguageTag(param);
    			LocalePicker.updateLocale(locale);
    			LocaleList localeList = LocalePicker.getLocales();

    			// The check is a substring test on the list's text: for "zh-Hant-TW" it looks for
    			// "zh" and "TW" and ignores the script.
    			if (!localeList.toString().contains(locale.getLanguage()) || !localeList.toString().contains(locale.getCountry())) { // Check if locale is set successfully.
    				message = String.format("Failed to change locale: %s", param);
    				Log.e(TAG, message);
    				FotaAgentReceiver.DoShellCmd(String.format("echo %s > %s", FotaAgentReceiver.shellQuote(message), RESULT_FILE_PATH));
    				Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
    			} else {
    				message = String.format("Successfully change locale: %s", param);
    				Log.e(TAG, message);
    				FotaAgentReceiver.DoShellCmd(String.format("echo %s > %s", FotaAgentReceiver.shellQuote(message), RESULT_FILE_PATH));
    				Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
    			}
    		}
    	} catch (Exception e) {
    		// A missing LANG extra also ends here, because the null reaches split in
    		// getFormedLocaleString.
    		Log.e(TAG, "Exception Thrown", e);
    	}
    }

    /**
     * Normalizes casing by part count: "EN-us" gives "en-US", "ZH-hant-tw" gives "zh-Hant-TW", and
     * any other count, such as "en", gives an empty string. A null locale throws.
     */
    private String getFormedLocaleString(String locale) {
    	String result = "";
    	String[] mLanguage = locale.split("-");

    	if (mLanguage.length == 2) {  // lower-UPPER format
    		mLanguage[0] = mLanguage[0].toLowerCase();
    		mLanguage[1] = mLanguage[1].toUpperCase();
    		result = String.format("%s-%s", mLanguage[0], mLanguage[1]);
    	} else if (mLanguage.length == 3) {    //lower-Title-UPPER format
    		mLanguage[0] = mLanguage[0].toLowerCase();
    		mLanguage[1] = mLanguage[1].substring(0, 1).toUpperCase() + mLanguage[1].substring(1).toLowerCase();
    		mLanguage[2] = mLanguage[2].toUpperCase();
    		result = String.format("%s-%s-%s", mLanguage[0], mLanguage[1], mLanguage[2]);
    	}
    	return result;
    }
}
