/*
 * Stand-in for the launcher, a host program that is not rebuilt here: the Activity that the theme's
 * command2 receives. It holds one MxThemeFunction, registers the launcher package where the
 * callback class is, hands activity results to the theme, and sets up the phone the theme runs on:
 * the media store stand-in and no SIM (operator names "").
 */
package com.syvalin.mxhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.syvalin.mxhome.theme.musicTrial.MxThemeFunction;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.Robolectric;

public class LauncherActivity extends Activity {
	/** What the theme sent through MxLauncherFunction.callback, oldest first. */
	public final Queue<String[]> messages = new ConcurrentLinkedQueue<String[]>();
	public final MxThemeFunction theme = new MxThemeFunction();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.syvalin.mxhome";
		launcher.applicationInfo = new ApplicationInfo();
		launcher.applicationInfo.packageName = launcher.packageName;
		launcher.applicationInfo.sourceDir = new File("target/test-classes").getAbsolutePath();
		shadowOf(getPackageManager()).installPackage(launcher);
		TelephonyManager phone = getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimOperatorName("");
		shadowOf(phone).setNetworkOperatorName("");
	}

	/** Sends a command line, such as "Set MUSIC_PLAYER2 INIT", to the theme; returns its answer. */
	public Object send(String line) {
		String[] words = line.split(" ");
		return theme.command2(messages, this, words.length, words);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		theme.commandobject(1, new Object[] { data });
		send("Launcher onActivityResult " + requestCode + " " + resultCode);
	}
}
