/*
 * Shows a dialog-style permission prompt whose text, images and confirm action all depend on the
 * integer extra "type". onCreate fills the views for types 0 and 2–5 and slides the popup in.
 * Cancel and back slide it out, and the exit animation's end callback finishes the activity with a
 * fade. Confirm opens the matching target: notification listener settings for 2, developer options
 * plus a guide for 3, a security settings fragment plus a delayed guide for 4, a hold-app handler
 * for 5, and an app-permission editor for every other type. Only confirming type 0 returns
 * RESULT_FIRST_USER to the caller.
 */
package com.dalvodor.control.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.activity.DeveloperGuideActivity;
import com.dalvodor.lockscreen.activity.PersonalitySettingsActivity;
import com.dalvodor.lockscreen.activity.SecurityCenterGuideActivity;
import com.dalvodor.lockscreen.ui.LockScreenPanelHelper;

public class PermissionDialogActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {
	
	private LinearLayout popLayout;
	private ImageView imageView;
	private ImageView imageView2;
	private TextView titleView;
	private TextView subtitleView;
	private TextView subtitleView2;
	
    private Animation enterAnimation;
    private Animation exitAnimation;
    
    /**
     * Value of the "type" extra, 0 when absent; read in onCreate for the texts and again in
     * onClick to choose the confirm action.
     */
    private int dialogType;
    
	@Override
	public void onAnimationEnd(Animation animation) {
		finish();
		overridePendingTransition(0, R.anim.alpha_fade_out);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onBackPressed() {
		// Back plays the exit animation instead of finishing at once; the finish happens in
		// onAnimationEnd.
		popLayout.startAnimation(exitAnimation);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm) {
		    // If starting any target throws, for example because a component is not installed, the
		    // exception is caught below and the dialog still sets its result and finishes.
		    try {
		    	if (dialogType == 2) {
		    		// Type 2 opens the action string supplied by PersonalitySettingsActivity, then
		    		// falls through to setResult and finish below.
		    		startActivity(new Intent(PersonalitySettingsActivity.notificationListenerSettingsAction()));
		    	}
		    	else if (dialogType == 3) {
		    		// Type 3 opens developer options with no transition animation.
		    		startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
		    		overridePendingTransition(0, 0);
		    		final Context context = getApplicationContext();
				    // The guide is posted to run after this click handler returns. It starts from
				    // the application context with NEW_TASK because this activity finishes just
				    // below.
				    new Handler().post(new Runnable() {
				        @Override
				        public void run() {
				            Intent intent = new Intent(context, DeveloperGuideActivity.class);
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            context.startActivity(intent);
				            PermissionDialogActivity.this.overridePendingTransition(0, 0);
				        }
				    });
		    		finish();
				    // Returning early skips setResult, so the caller receives the default
				    // RESULT_CANCELED.
				    return;
		    	}
		    	else if (dialogType == 4) {
		    		// Type 4 opens system Settings directly at a named fragment with headers
		    		// hidden, clearing that task.
		    		Intent intent = new Intent(Intent.ACTION_MAIN);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		            intent.setComponent(new ComponentName("com.android.settings",
		                    "com.android.settings.Settings"));
		            intent.putExtra(":android:show_fragment_args", 0);
		            intent.putExtra(":android:no_headers", 1);
		            intent.putExtra(":android:show_fragment_short_title", 0);
		            intent.putExtra(":android:show_fragment",
		                    "com.android.settings.MiuiSecurityCommonSettings$MiuiSecurityCommonSettingsFragment");
		            startActivity(intent);
		            overridePendingTransition(0, 0);
		            final Context context = getApplicationContext();
		            // The guide starts 1000 ms later, after the settings screen; the application
		            // context is used because this activity is finished right after scheduling it.
		            new Handler().postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    Intent intent = new Intent(context, SecurityCenterGuideActivity.class);
		                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		                    context.startActivity(intent);
		                    PermissionDialogActivity.this.overridePendingTransition(0, 0);
		                }
		            }, 1000);
		            finish();
		    		return;
		    	}
		    	else if (dialogType == 5) {
		    		// When the helper reports the case as handled, the method returns without
		    		// setResult or finish, so the dialog stays open; otherwise it falls through to
		    		// finish.
		    		if (LockScreenPanelHelper.handleMiuiHoldApp()) {
		    			return;
		    		}
		    	}
		    	else {
			    	// Types 0, 1 and any unrecognised type open an external app-permission editor,
			    	// with this package passed in "extra_pkgname".
			    	Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	                intent.setComponent(new ComponentName("com.miui.securitycenter",
	                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
	                intent.putExtra("extra_pkgname", getPackageName());
	                startActivity(intent);
		    	}
            } catch (Exception ex) {
            }
			// Only type 0 reports RESULT_FIRST_USER, which PermissionsActivity reads as the float
			// permission being confirmed.
			setResult(dialogType == 0 ? RESULT_FIRST_USER : RESULT_CANCELED);
			// Confirm finishes at once, without the exit animation that cancel and back play.
			finish();
		}
		else if (v.getId() == R.id.cancel) {
			popLayout.startAnimation(exitAnimation);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_permissions_activity);
		titleView = (TextView) findViewById(R.id.dialog_title);
		subtitleView = (TextView) findViewById(R.id.dialog_subtitle);
		subtitleView2 = (TextView) findViewById(R.id.dialog_subtitle2);
		imageView = (ImageView) findViewById(R.id.dialog_image);
		imageView2 = (ImageView) findViewById(R.id.dialog_image2);
		
		// Type 1 and any unrecognised value keep the layout's own texts and images. Types 2–5 use
		// the first subtitle and image and hide the second pair, while type 0 fills only the
		// second pair.
		dialogType = getIntent().getIntExtra("type", 0);
		if (dialogType == 0) {
			titleView.setText(R.string.enable_float_title);
			subtitleView2.setText(R.string.enable_float_content);
			imageView2.setBackgroundResource(R.drawable.enable_popup_window);
		}
		else if (dialogType == 1) {
		}
		else if (dialogType == 2) {
			titleView.setText(R.string.notification_read_title);
			// The app's label from the package manager is inserted into the
			// notification_read_content format string.
			String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
			subtitleView.setText(getResources().getString(R.string.notification_read_content, appName));
			imageView.setBackgroundResource(R.drawable.enable_popup_notification);
			subtitleView2.setVisibility(View.GONE);
			imageView2.setVisibility(View.GONE);
		}
		else if (dialogType == 3) {
			titleView.setText(R.string.disable_none_locker_title);
			subtitleView.setText(getResources().getString(R.string.disable_none_locker_content));
			imageView.setBackgroundResource(R.drawable.enable_developer_image);
			subtitleView2.setVisibility(View.GONE);
			imageView2.setVisibility(View.GONE);
		}
		else if (dialogType == 4) {
			titleView.setText(R.string.disable_secure_locker_title);
			subtitleView.setText(getResources().getString(R.string.disable_secure_locker_content));
			imageView.setBackgroundResource(R.drawable.disalbe_secure_locker_image);
			subtitleView2.setVisibility(View.GONE);
			imageView2.setVisibility(View.GONE);
		}
		else if (dialogType == 5) {
			titleView.setText(R.string.miui_hold_app_title);
			subtitleView.setText(getResources().getString(R.string.miui_hold_app_content));
			imageView.setBackgroundResource(R.drawable.miui_hold_app);
			subtitleView2.setVisibility(View.GONE);
			imageView2.setVisibility(View.GONE);
		}
		
		enterAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_fade_in);
		exitAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_fade_out);
		// Only the exit animation gets the listener, so the enter animation never triggers finish.
		exitAnimation.setAnimationListener(this);
		popLayout = (LinearLayout)findViewById(R.id.pop_win_layout);
		popLayout.startAnimation(enterAnimation);
		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
}
