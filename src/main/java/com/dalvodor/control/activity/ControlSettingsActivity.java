/*
 * Settings screen for the control center, with three switches that read and write boolean
 * preferences: the feature toggle, float movability and hiding in landscape. Turning the feature
 * on also asks for the overlay permission on API 23 and above when it is missing, then shows the
 * float window; turning it off hides the window. The launch intent decides whether leaving the
 * screen also opens the Launcher. The move switch row is also handed to the FloatGridView in the
 * layout.
 */
package com.dalvodor.control.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.dalvodor.control.ui.FloatGridView;
import com.dalvodor.control.ui.FloatWindowControl;
import com.dalvodor.launcher.R;
import com.dalvodor.manager.activity.MainActivity;
import com.dalvodor.manager.ui.SettingRowSwitch;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.dalvodor.wallpaper.util.WallpaperHelper;

public class ControlSettingsActivity extends Activity {

    private ImageView backButton;
    private SettingRowSwitch enableSwitch;
    private SettingRowSwitch moveSwitch;
    private SettingRowSwitch landscapeSwitch;
    
    /**
     * True when started from the float window or with no intent; when false, leaving this screen
     * also opens the Launcher.
     */
    private boolean launchedFromFloat;
    
    public static boolean canDrawOverlays(Context context) {
        boolean result = false;
        // looked up by reflection so it also builds against older SDKs
        try {
            // Calls the static Settings.canDrawOverlays(Context). If the call fails for any
            // reason, for example because the method is absent before API 23, the stack trace is
            // printed and false is returned.
            result = (Boolean) Settings.class.getMethod("canDrawOverlays", new Class[]{Context.class}).invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
	@Override
	public void onBackPressed() {
		// super finishes the activity first; the Launcher is then started only for launches that
		// did not come from the float window.
		super.onBackPressed();
		if (!launchedFromFloat) {
			startActivity(new Intent(this, Launcher.class));
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_setting_activity);
        
        Intent intent = getIntent();
        // A missing intent is treated like a float-window launch, so back will not open the
        // Launcher.
        if (intent == null || intent.getBooleanExtra("clicked_by_floatwnd", false)) {
        	launchedFromFloat = true;
        }
        
        backButton = (ImageView)findViewById(R.id.selector_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        enableSwitch = (SettingRowSwitch)findViewById(R.id.enable_control_center);
        // The feature counts as off when the key has never been stored.
        enableSwitch.setChecked(PreferenceHelper.getBoolean(this, "enable_controlcenter", false));
        enableSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is saved before the permission check, so the feature stays
				// enabled even if the user then refuses the overlay permission.
				PreferenceHelper.putBoolean(ControlSettingsActivity.this, "enable_controlcenter", isChecked);
				if (isChecked) {
	            	// On API 23 and above without overlay permission, the system
	            	// overlay-permission screen for this package is opened. Failure to start it is
	            	// ignored, and FloatWindowControl.show still runs either way.
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(getApplicationContext())) {
			            try {
			                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			                intent.setData(Uri.parse("package:" + getPackageName()));
			                startActivity(intent);
			            } catch (Exception e) {
			            }
	            	}
					FloatWindowControl.show(ControlSettingsActivity.this, false);
				}
				else {
					FloatWindowControl.hide(false);
				}
			}
		});
        
        moveSwitch = (SettingRowSwitch)findViewById(R.id.control_setting_move);
        // Defaults to true here, while PermissionsActivity reads the same key with a default of
        // false.
        moveSwitch.setChecked(PreferenceHelper.getBoolean(this, "float_movable", true));
        moveSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.putBoolean(ControlSettingsActivity.this, "float_movable", isChecked);
			}
		});
        
        landscapeSwitch = (SettingRowSwitch)findViewById(R.id.control_setting_landscape);
        // Hiding in landscape counts as on when the key has never been stored.
        landscapeSwitch.setChecked(PreferenceHelper.getBoolean(this, "hide_landscape", true));
        landscapeSwitch.setOnToggleListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceHelper.putBoolean(ControlSettingsActivity.this, "hide_landscape", isChecked);
			}
		});
        
        TextView versionCode = (TextView) findViewById(R.id.version_code);
        versionCode.setText(WallpaperHelper.getAppVersionName(this));
        MainActivity.showCoins(this);
        FloatGridView gridView = (FloatGridView) findViewById(R.id.float_gridview);
        // The grid receives the switch row itself, not only its current value.
        gridView.setMoveSwitch(moveSwitch);
    }
}
