/*
 * Opens MxWebView the way the theme's buy dialog starts it, with URL and MID extras. It checks
 * what the page posts to the hub and how its WebViewClient handles progress, links and load
 * errors. It also checks how the operator name, an installed store app and connectivity change the
 * post and the fallback store. The post is read from ShadowPostWebView's recorded url and body.
 */
package com.syvalin.mxhome.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.licensing.R;
import com.syvalin.mxhome.LauncherActivity;
import com.syvalin.mxhome.ShadowPostWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MxWebViewTest {
	private static final String URL = "http://theme-hub.example/app/Info.do?cmd=getUrl";
	private LauncherActivity launcher;

	@Before
	public void phone() {
		launcher = Robolectric.setupActivity(LauncherActivity.class);
	}

	/** The hub page as the theme starts it from the launcher. */
	private MxWebView open() {
		// These are the same extras that the buy dialog's OK sends in MxThemeFunctionTest.
		Intent hub = new Intent(launcher, MxWebView.class).putExtra("URL", URL).putExtra("MID", "mid=M1");
		return Robolectric.buildActivity(MxWebView.class, hub).setup().get();
	}

	private static WebView page(MxWebView web) {
		return web.findViewById(R.id.mx_webview);
	}

	private static String posted(MxWebView web) {
		// ShadowPostWebView records the last post, and every post must go to the hub URL.
		ShadowPostWebView page = Shadow.extract(page(web));
		assertEquals(URL, page.postedUrl);
		return new String(page.postedBody);
	}

	private void install(String store, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = store;
		info.versionCode = version;
		shadowOf(launcher.getPackageManager()).installPackage(info);
	}

	/** Lets the page fail to load, as the WebView does; returns what it opened. */
	private String failLoad(MxWebView web) {
		// Calls the client's error callback as the WebView would on a failed host lookup; the page
		// then opens a store search, whose Uri is returned.
		shadowOf(page(web)).getWebViewClient().onReceivedError(page(web), WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
		return shadowOf(launcher).getNextStartedActivity().getDataString();
	}

	@Test
	public void hubPagePostsThemeAndPhoneAndShowsProgressWhileLoading() {
		MxWebView web = open();
		// With empty SIM and network operator names, as LauncherActivity sets them, the market is
		// D and inapp is N; tid is the device model and lng the locale.
		assertEquals("&mid=M1&tid=" + Build.MODEL + "&ttype=a&lng=en_US&market=D&inapp=N", posted(web));
		WebViewClient client = shadowOf(page(web)).getWebViewClient();
		View progress = web.findViewById(R.id.mx_web_progressbar);
		client.onPageStarted(page(web), URL, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(page(web), URL);
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void storeLinksOpenOutsideAndOtherLinksLoadInThePage() {
		MxWebView web = open();
		WebViewClient client = shadowOf(page(web)).getWebViewClient();
		client.shouldOverrideUrlLoading(page(web), "http://theme-hub.example/next");
		assertEquals("http://theme-hub.example/next", shadowOf(page(web)).getLastLoadedUrl());
		assertFalse(web.isFinishing());
		client.shouldOverrideUrlLoading(page(web), "market://details?id=theme%201");
		Intent store = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// market: links go to ACTION_VIEW with the Uri decoded, here %20 to a space, and the page
		// closes.
		assertEquals("market://details?id=theme 1", store.getDataString());
		assertTrue(web.isFinishing());
	}

	@Test
	public void failedLoadSearchesTheMarket() {
		assertEquals("market://search?q=mxhome", failLoad(open()));
	}

	@Test
	public void operatorStoreIsUsedWhenInstalled() {
		shadowOf(launcher.getSystemService(TelephonyManager.class)).setSimOperatorName("SKTelecom");
		// The SIM operator name selects market T. inapp turns Y only once that store's package is
		// installed, and a load error then opens that store's search.
		assertTrue(posted(open()).endsWith("&market=T&inapp=N"));
		install("com.skt.skaf.A000Z00040", 1);
		MxWebView web = open();
		assertTrue(posted(web).endsWith("&market=T&inapp=Y"));
		assertEquals("tstore://SEARCH_ACTION/0/mxhome", failLoad(web));
	}

	@Test
	public void ollehStoreCountsFromVersion1102() {
		shadowOf(launcher.getSystemService(TelephonyManager.class)).setNetworkOperatorName("olleh");
		// Here the network operator name selects market K, and inapp needs store version 1102 or
		// later, so 1101 still gives N.
		install("com.kt.olleh.storefront", 1101);
		assertTrue(posted(open()).endsWith("&market=K&inapp=N"));
		install("com.kt.olleh.storefront", 1102);
		MxWebView web = open();
		assertTrue(posted(web).endsWith("&market=K&inapp=Y"));
		assertEquals("cstore://search?N_ID=A&KEYWORD=mxhome", failLoad(web));
	}

	@Test
	public void withoutConnectionItToastsAndCloses() {
		shadowOf(launcher.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MxWebView web = open();
		// Without an active network, the page shows a toast, closes and posts nothing.
		assertEquals(launcher.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		assertNull(((ShadowPostWebView) Shadow.extract(page(web))).postedUrl);
	}
}
