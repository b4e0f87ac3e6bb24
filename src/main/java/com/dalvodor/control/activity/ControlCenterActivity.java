/*
 * Hosts a sliding-up control panel that opens 500 ms after creation and ends the activity once it
 * collapses or is hidden. Back presses and taps on the background only collapse the panel, so
 * every normal exit goes through onPanelCollapsed. Other components can close it at any time by
 * sending the cancel action through sendCancelBroadcast, which the registered CancelReceiver turns
 * into finish. The panel's expanded state is mirrored into the shared LockScreenPanelHelper
 * instance. On destroy the float window is shown again unless the lock screen activity is resumed,
 * and the receiver is unregistered.
 */
package com.dalvodor.control.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.LockScreenActivity;
import com.dalvodor.lockscreen.ui.ControlPanel;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;
import com.dalvodor.lockscreen.ui.SlidingUpPanelLayout;
import com.dalvodor.manager.service.AlwaysService;

public class ControlCenterActivity extends Activity implements SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Registered in onCreate, then unregistered and set to null in onDestroy; the null check there
     * keeps a second onDestroy pass from unregistering twice.
     */
    private BroadcastReceiver cancelReceiver;
    
    private LockScreenPanelHelper panelController;
    private SlidingUpPanelLayout panelLayout;
    
    private class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalvodor.wallpaper.ACTION_CONTROLCENTER_CANCEL")) {
                finish();
                // Zero transitions right after finish remove the exit animation, so the activity
                // disappears at once.
                overridePendingTransition(0, 0);
            }
        }
    }
    
    /**
     * Other components use this to close the control center without holding a reference to it; the
     * receiver registered in onCreate picks it up.
     */
    public static void sendCancelBroadcast(Context context) {
        Intent broadcastIntent = new Intent("com.dalvodor.wallpaper.ACTION_CONTROLCENTER_CANCEL");
        context.sendBroadcast(broadcastIntent);
    }

	@Override
	public void onPanelSlide(View panel, float slideOffset) {}

	@Override
	public void onBackPressed() {
		// Back does not finish directly: the panel animates closed and onPanelCollapsed then
		// finishes the activity.
		panelLayout.collapsePanel();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_slidingup_layout);
        // The camera shortcut belongs to the lock screen; the panel shows once its apps line is in.
        findViewById(R.id.lock_camera).setVisibility(View.GONE);
        ((ControlPanel) findViewById(R.id.control_panel)).loadAppsLine(0);
        
        View backgroundView = findViewById(R.id.control_background);
        backgroundView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps outside the panel take the same collapse-then-finish path as the back key.
				panelLayout.collapsePanel();
			}
		});
        
        cancelReceiver = new CancelReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvodor.wallpaper.ACTION_CONTROLCENTER_CANCEL");
		registerReceiver(cancelReceiver, filter);
		
		panelLayout = (SlidingUpPanelLayout)findViewById(R.id.control_slidingup_layout);
		panelLayout.setPanelSlideListener(this);
		// Shared helper that records whether the panel is expanded; it is updated in
		// onPanelExpanded and onPanelCollapsed.
		panelController = LockScreenPanelHelper.getInstance(this);
		
		// open the panel shortly after the activity is shown
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				panelLayout.expandPanel();
			}
		}, 500);
    }
	
	@Override
	protected void onDestroy() {
        // super.onDestroy runs first, and any exception from the steps below is swallowed so
        // destruction never fails on them.
        try {
            super.onDestroy();
            // The float window is brought back only when LockScreenActivity's static flag reports
            // that activity as not resumed.
            if (!LockScreenActivity.isResumed) {
            	AlwaysService.showFloatWindow(this);
            }
            if (null != cancelReceiver) {
                unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }
        } catch (Exception e) {
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key closes the control center, and the event still goes to super, so the
        // default volume handling runs too.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onPanelAnchored(View panel) {}

	@Override
	public void onPanelCollapsed(View panel) {
		// The collapsed state is written to the shared helper before finishing, so the helper does
		// not keep reporting the panel as expanded.
		panelController.setPanelExpanded(false);
		finish();
	}

	@Override
	public void onPanelExpanded(View panel) {
		panelController.setPanelExpanded(true);
	}

	@Override
	public void onPanelHidden(View panel) {
		// A hidden panel also ends the activity, the same as a collapsed one.
		finish();
	}
}
