/*
 * Stand-in for the phone's media player where it differs from Robolectric's: as on a phone, the
 * position while a seek is pending is the seek's target.
 */
package com.syvalin.mxhome;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {
	@Override
	@Implementation
	protected int getCurrentPosition() {
		return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
	}
}
