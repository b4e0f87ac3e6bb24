/*
 * A FrameLayout that finds its child image view, progress bar and progress text once inflated.
 * This lets callers show loading text, hide the spinner and reach the image target.
 */
package com.dalvodor.wallpaper.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvodor.launcher.R;

public class WallpaperView extends FrameLayout {
	
	private ImageView imageView;
	
	private ProgressBar progressBar;
	private TextView progressText;
	
	protected void setProgressText(String text) {
		// Null or empty text hides the label instead of showing a blank one.
		if (!TextUtils.isEmpty(text)) {
			progressText.setText(text);
			progressText.setVisibility(View.VISIBLE);
		} else {
			progressText.setVisibility(View.GONE);
		}
	}
	
	protected void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}
	
	protected ImageView getImageView() {
		return imageView;
	}
	
	public WallpaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The views stay null until inflation finishes, so the other methods need a layout with
		// these ids to have been inflated first.
		imageView = (ImageView) findViewById(R.id.image_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressText = (TextView) findViewById(R.id.progress_text);
	}
}
