/*
 * Builds its whole screen in code through createGuideView, which SecurityCenterGuideActivity
 * reuses with its own text and image. Only the root has a click listener. The card and its
 * children are not made clickable, so a tap on them also reaches the root and closes the guide.
 */
package com.dalvodor.lockscreen.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;

/**
 * A hint shown over the developer settings: how to set the system screen lock to none. A tap
 * anywhere closes it and leaves the settings in front.
 */
public class DeveloperGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createGuideView(this, R.string.disable_none_locker_content, R.drawable.enable_developer_image));
	}

	/**
	 * A dimmed screen with a card at the bottom holding the hint text and image; a tap anywhere
	 * finishes the activity.
	 */
	static View createGuideView(final Activity activity, int textRes, int imageRes) {
		// 16 dp in pixels for the current screen, used for the card's padding and for the space
		// above and below the image.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				activity.getResources().getDisplayMetrics());

		FrameLayout root = new FrameLayout(activity);
		// Dims the settings screen behind the card.
		root.setBackgroundColor(Color.parseColor("#99000000"));
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
				// Replaces the closing animation with a fade out and gives no enter animation to
				// the screen left in front.
				activity.overridePendingTransition(0, R.anim.alpha_fade_out);
			}
		});

		LinearLayout card = new LinearLayout(activity);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		card.setBackgroundColor(Color.WHITE);
		card.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(activity);
		text.setText(textRes);
		text.setTextColor(Color.parseColor("#212121"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		card.addView(text);

		ImageView image = new ImageView(activity);
		image.setImageResource(imageRes);
		image.setPadding(0, padding, 0, padding);
		card.addView(image);

		TextView close = new TextView(activity);
		close.setText(R.string.cc_guide_close);
		close.setTextColor(Color.parseColor("#757575"));
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		card.addView(close);

		// Full width and as high as its content, held at the bottom of the dimmed screen.
		root.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return root;
	}
}
