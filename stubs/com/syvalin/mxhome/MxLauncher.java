/*
 * Stand-in launcher's runner: runs the theme under Robolectric from the command file that the system
 * property "commands" names (see README), printing each line, what the theme answers and sends,
 * the activities started, toasts and what the hub page posts.
 */
package com.syvalin.mxhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.licensing.R;
import com.syvalin.mxhome.webview.MxWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MxLauncher {
	private LauncherActivity launcher;
	private Activity web;
	private Intent picker;
	private String loaded;
	private int toasts;

	@Test
	public void run() throws Exception {
		launcher = Robolectric.setupActivity(LauncherActivity.class);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			System.out.println("> " + line);
			line = line.trim();
			String[] words = line.split(" ");
			String arg = words.length > 1 ? line.substring(line.indexOf(' ') + 1) : null;
			switch (words[0]) {
			case "Get": case "GetVarEX": case "Set": case "Launcher":
				Object result = launcher.send(line);
				System.out.println("= " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
				break;
			case "song":
				MediaStoreProvider.add(launcher, arg);
				break;
			case "wait":
				for (int i = 0; i < Integer.parseInt(arg); i++) {
					ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
					Thread.sleep(1000);
				}
				break;
			case "pick":
				Intent data = arg == null ? null : new Intent().setData(ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(arg)));
				shadowOf(launcher).receiveResult(picker, arg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
				break;
			case "focus":
				shadowOf(launcher.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
						.onAudioFocusChange(arg.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN);
				break;
			case "dialog":
				ShadowAlertDialog.getLatestAlertDialog().getButton(arg.equals("ok")
						? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "sim":
				shadowOf(launcher.getSystemService(TelephonyManager.class)).setSimOperatorName(arg);
				break;
			case "web":
				WebView view = web.findViewById(R.id.mx_webview);
				WebViewClient client = shadowOf(view).getWebViewClient();
				if (words[1].equals("link")) {
					client.shouldOverrideUrlLoading(view, words[2]);
				} else {
					client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", view.getUrl());
				}
				break;
			}
			ShadowLooper.idleMainLooper();
			report();
		}
	}

	private void report() {
		for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
			System.out.println("started " + started.getAction() + " " + started.getDataString() + " "
					+ started.getType() + " " + started.getComponent() + " " + started.getExtras());
			if (Intent.ACTION_GET_CONTENT.equals(started.getAction())) {
				picker = started;
			} else if (started.getComponent() != null
					&& started.getComponent().getClassName().equals(MxWebView.class.getName())) {
				web = Robolectric.buildActivity(MxWebView.class, started).setup().get();
			}
		}
		for (String[] message; (message = launcher.messages.poll()) != null; ) {
			System.out.println("callback " + Arrays.toString(message));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
		if (web != null) {
			ShadowPostWebView page = Shadow.extract(web.findViewById(R.id.mx_webview));
			if (page.postedUrl != null) {
				System.out.println("posted " + page.postedUrl + " " + new String(page.postedBody));
				page.postedUrl = null;
			}
			if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(loaded)) {
				loaded = page.getLastLoadedUrl();
				System.out.println("loaded " + loaded);
			}
			if (web.isFinishing()) {
				System.out.println("hub page closed");
				web = null;
			}
		}
	}
}
