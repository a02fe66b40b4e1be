/*
 * Stand-in for the WebView's network side: it records what the page posts, where Robolectric's
 * shadow records only loadUrl.
 */
package com.syvalin.mxhome;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {
	public String postedUrl;
	public byte[] postedBody;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		// Only records; WebView would post and load.
		postedBody = postData;
	}
}
