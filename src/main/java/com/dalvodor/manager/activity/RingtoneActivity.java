/*
 * Shows the system ringtone picker with the current default ringtone preselected and no Default
 * entry. On an OK result it writes the picked URI as the phone's default ringtone. It finishes on
 * any result.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the system ringtone picker; the picked ringtone becomes the phone's default ringtone.
 */
public class RingtoneActivity extends Activity {
	private static final int REQUEST_PICK_RINGTONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The picker is launched only on the first create; after a recreation it is already
		// running and its result still arrives here.
		if (savedInstanceState == null) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// With no Default entry, the returned URI is a real tone or null for Silent, never the
			// default-ringtone alias.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
			startActivityForResult(intent, REQUEST_PICK_RINGTONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_RINGTONE && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI, from choosing Silent, sets the default ringtone to none.
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
		}
		// Runs on every result, cancelled or not, so this invisible activity never stays on top by
		// itself.
		finish();
	}
}
