/*
 * Stand-in for the phone's equalizer effect: five bands centred at 60, 230, 910, 3600 and 14000 Hz,
 * with levels from -15 to 15 dB, given as the effect's defaults. Robolectric's own shadow keeps the
 * levels that are set.
 */
package com.syvalin.mxhome;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {
	private static final int[] CENTRES_HZ = { 60, 230, 910, 3600, 14000 };

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
		ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
		if (key.getInt(0) == Equalizer.PARAM_LEVEL_RANGE) {
			value.putShort((short) -1500).putShort((short) 1500);
		} else if (key.getInt(0) == Equalizer.PARAM_CENTER_FREQ) {
			value.putInt(CENTRES_HZ[key.getInt(4)] * 1000);
		} else {
			return super.getDefaultParameter(parameter);
		}
		value.flip();
		return Optional.of(value);
	}
}
