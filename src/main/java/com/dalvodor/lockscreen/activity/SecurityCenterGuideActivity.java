/*
 * Shows the same dimmed guide card as DeveloperGuideActivity, through its package-level
 * createGuideView, with the secure lock text and image; the helper is reachable because both
 * classes share a package.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dalvodor.launcher.R;

/**
 * A hint shown over the security settings: how to turn the system screen lock off. A tap anywhere
 * closes it and leaves the settings in front.
 */
public class SecurityCenterGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DeveloperGuideActivity.createGuideView(this, R.string.disable_secure_locker_content,
				R.drawable.disalbe_secure_locker_image));
	}
}
