/*
 * Shows the version string and, on creation, constructs the package's broadcast receivers, each of
 * which registers itself with this activity as its context. They stay registered while the
 * activity lives and are unregistered in onDestroy, so the receivers respond only while this
 * activity exists.
 */
package com.evvonor.fotaagent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Main extends Activity {
    
    final Context context        = this;
    private static boolean video = false;
    private static boolean pixel = false;
    private static boolean atom  = false;
    
    public static final String TAG       = "com.evvonor.fotaagent.Main";
    public static final String VERSION_INFO = "ver.6.3.0";
    public static String txtVersion;
    
    private BroadcastReceiver mSetupWizardSkipReceiver;
    private BroadcastReceiver mFotaAgentReceiver;
    private BroadcastReceiver mVerizonHiddenReceiver;
    private BroadcastReceiver mLocalePickerReceiver;
    private BroadcastReceiver mMultiCommandReceiver;
    private BroadcastReceiver mFactoryResetReceiver;
    private BroadcastReceiver mSilentIMSLogEnablerReceiver;
    private BroadcastReceiver mCheckBtoBReceiver;
    private BroadcastReceiver mSetLDUReceiver;
       
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Log.d(TAG, "onCreate()");
        
        TextView txtView = findViewById(R.id.textViewVersion);
        txtView.setText(VERSION_INFO);

        // Construction alone registers each receiver, so no separate register call is needed;
        // creating a second instance would register a second receiver for the same actions.
        mSetupWizardSkipReceiver = new SetupWizardSkipReceiver(context);
    	mFotaAgentReceiver = new FotaAgentReceiver(context);
    	mVerizonHiddenReceiver = new VerizonHiddenMenu(context);
    	mLocalePickerReceiver = new LocalePickerReceiver(context);
    	mMultiCommandReceiver = new MultiCommandReceiver(context);
    	mFactoryResetReceiver = new FactoryResetReceiver(context);
    	mSilentIMSLogEnablerReceiver = new SilentIMSLogEnablerReceiver(context);
	mCheckBtoBReceiver = new CheckBtoBDeviceReceiver(context);
    	mSetLDUReceiver = new SetLDUReceiver(context);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.d(TAG, "onDestroy()");
	    // A single try covers every call, so an IllegalArgumentException from one, as for a
	    // receiver that is not registered, skips unregistering all that follow.
	    try {
            unregisterReceiver(mSetupWizardSkipReceiver);
            unregisterReceiver(mFotaAgentReceiver);
            unregisterReceiver(mVerizonHiddenReceiver);
            unregisterReceiver(mLocalePickerReceiver);
            // MultiCommandReceiver and SetLDUReceiver are unregistered from the application
            // context rather than from the activity.
            getApplicationContext().unregisterReceiver(mMultiCommandReceiver);
            unregisterReceiver(mFactoryResetReceiver);
            unregisterReceiver(mSilentIMSLogEnablerReceiver);
	    unregisterReceiver(mCheckBtoBReceiver);
            getApplicationContext().unregisterReceiver(mSetLDUReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException", e);
        }
    }
}
