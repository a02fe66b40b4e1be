/*
 * Stand-in for the system's side of Activity.startActivityIfNeeded, which Robolectric neither
 * starts nor records: the activity is started as startActivity starts it.
 */
package com.syvalin.mxhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowStartingActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		activity.startActivity(intent, options);
		// Always true; Android gives false if unneeded.
		return true;
	}
}
