/*
 * Permissions screen with rows that open PermissionDialogActivity through startPermissionDialog,
 * using request code 0. Every result for that request shows the float window again, and a
 * RESULT_FIRST_USER result sets a static flag. onResume runs after onActivityResult, sees the
 * flag, refreshes the float window once and clears it. Back returns to ControlSettingsActivity
 * with a slide transition.
 */
package com.dalvodor.control.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvodor.control.util.ControlModeHelper;
import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.service.AlwaysService;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class PermissionsActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;
    private View enableFloatView;
    private View autoStartView;
    
    /**
     * Static flag set in onActivityResult and consumed in the onResume that follows it, so the
     * refresh happens once for each confirmed dialog.
     */
    private static boolean returnedFromDialog;
    
    /**
     * Public and static so other activities can open the dialog too; request code 0 is the one
     * onActivityResult matches.
     */
    public static void startPermissionDialog(Activity activity, int type) {
        Intent intent = new Intent(activity, PermissionDialogActivity.class);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, 0);
        // The fade-in transition replaces the default open animation of the dialog.
        activity.overridePendingTransition(R.anim.alpha_fade_in, 0);
        
        // In float-button mode, when the float window is not movable (an unset value counts as not
        // movable here), a hide broadcast is sent for it.
        if (ControlModeHelper.getMode(activity) == ControlModeHelper.MODE_FLOAT_BUTTON &&
        		!PreferenceHelper.getBoolean(activity, "float_movable", false)) {
			// The hide broadcast is sent right after the dialog is started.
			Intent broadcastIntent = new Intent("com.dalvodor.wallpaper.ACTION_MOVE_FLOATWND_HIDE");
			activity.sendBroadcast(broadcastIntent);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // The float window is shown for every result from the dialog, including a cancel.
            AlwaysService.showFloatWindow(this);
            
            // the dialog returns RESULT_FIRST_USER after the float window permission was confirmed
            if (resultCode == RESULT_FIRST_USER) {
                returnedFromDialog = true;
            }
        }
    }
    
	@Override
	public void onBackPressed() {
		// ControlSettingsActivity is started before super finishes this activity, so the slide
		// transition applies to that move.
		startActivity(new Intent(this, ControlSettingsActivity.class));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		}
		else if (v == enableFloatView) {
			// dialog type 0: enable float window
			PermissionsActivity.startPermissionDialog(this, 0);
		}
		else if (v == autoStartView) {
			// dialog type 1: auto start
			PermissionsActivity.startPermissionDialog(this, 1);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_permissions_layout);
		
		backButton = (ImageView)findViewById(R.id.selector_back_button);
		backButton.setOnClickListener(this);
		
		enableFloatView = findViewById(R.id.control_enable_float);
		enableFloatView.setOnClickListener(this);
		
		autoStartView = findViewById(R.id.control_auto_start);
		autoStartView.setOnClickListener(this);
		
		TextView versionCode = (TextView) findViewById(R.id.version_code);
		versionCode.setText(WallpaperHelper.getAppVersionName(this));
		MainActivity.showCoins(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (returnedFromDialog) {
		    // The refresh passes false, and the flag is cleared so later resumes without a new
		    // confirmation skip it.
		    ControlModeHelper.refreshFloatWindow(this, false);
		    returnedFromDialog = false;
		}
	}
}
