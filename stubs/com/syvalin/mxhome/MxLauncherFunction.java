/*
 * Stand-in for the launcher's callback class, which the theme loads by reflection from the launcher
 * package's sourceDir. It hands the values to the handler that the launcher passed into command2, a
 * java.util.Queue that the launcher reads. It is loaded outside Robolectric's sandbox, so it uses
 * java.* types only.
 */
package com.syvalin.mxhome;

import java.util.Queue;

public class MxLauncherFunction {
	@SuppressWarnings("unchecked")
	public void callback(Object handler, Object context, int length, String[] values) {
		((Queue<String[]>) handler).add(values);
	}
}
