/*
 * Base activity for screens that can run either over the lock screen or inside the manager app,
 * with the mode chosen by an intent extra. In lock-screen mode it registers a screen-off receiver
 * that finishes the activity, finishes on resume while a call is not idle, and sends Back to the
 * lock screen. Otherwise Back returns to MainActivity with a slide animation.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;

public class BaseLockActivity extends Activity {
	private BroadcastReceiver screenOffReceiver;
	private TelephonyManager telephonyManager;
	
	/**
	 * True unless the intent carries "running_in_lockscreen" set to false; a missing extra or a
	 * missing intent counts as lock-screen mode. Receiver, telephony and Back handling all branch
	 * on it.
	 */
	protected boolean runningInLockscreen;
	
	@Override
	public void onBackPressed() {
		if (runningInLockscreen) {
			LockScreenActivity.tryStartLockScreen(this);
			// Zero animations make the swap back to the lock screen instant.
			overridePendingTransition(0, 0);
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    if (intent == null || intent.getBooleanExtra("running_in_lockscreen", true)) {
	    	runningInLockscreen = true;
	    }
	    
	    if (runningInLockscreen) {
	        screenOffReceiver = new ScreenOffReceiver();
	        IntentFilter screenStatusIf = new IntentFilter();
	        screenStatusIf.addAction(Intent.ACTION_SCREEN_OFF);
	        registerReceiver(screenOffReceiver, screenStatusIf);
	        
	        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (runningInLockscreen) {
	        // Cleared after unregistering so a second call cannot unregister the same receiver
	        // twice.
	        if (screenOffReceiver != null) {
	            unregisterReceiver(screenOffReceiver);
	            screenOffReceiver = null;
	        }
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    if (runningInLockscreen && telephonyManager != null) {
	    	if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
	    		finish();
	    	}
	    }
	}
	
	class ScreenOffReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
	            finish();
	        }
	    }
	}
	
}
