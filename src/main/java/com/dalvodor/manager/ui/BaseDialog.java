/*
 * Wraps an AlertDialog.Builder. The constructor fixes the theme and title. The button setters must
 * be called before showMessage, which sets the message and builds and shows the dialog in one
 * step.
 */
package com.dalvodor.manager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled dialog with up to two buttons; it shows when its message is given.
 */
public class BaseDialog {
	private AlertDialog.Builder builder;

	public BaseDialog(Context context, int styleRes, int titleRes) {
		builder = new AlertDialog.Builder(context, styleRes);
		builder.setTitle(titleRes);
	}

	public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(textRes, listener);
	}

	public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(textRes, listener);
	}

	public AlertDialog showMessage(String message) {
		builder.setMessage(message);
		// Each call builds a new dialog from the same builder, so a second call shows another
		// dialog with the same title and buttons.
		return builder.show();
	}
}
