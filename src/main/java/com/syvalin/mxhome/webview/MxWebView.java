/*
 * Activity that loads a remote page in a WebView by posting device, locale and store details to a
 * URL passed in its Intent. onCreate fills a vendor table, then init reads the URL and MID extras,
 * the device model and locale, and picks a store code and in-app flag from the phone's operator
 * name and the installed store apps. display then posts these fields as a form body, or shows a
 * toast and finishes when offline. The nested client sends non-http and market links to outside
 * activities, shows the progress bar while a page loads, and opens a store search whenever a load
 * fails.
 */
package com.syvalin.mxhome.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.licensing.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class MxWebView extends Activity {

	private WebView webView;
	private ProgressBar progressbar;
	private Context mContext;
	private String urlData;

	private String tidData;
	private String midData;
	private String typeData;
	private String lngData;
	private String store_name = "D";//디폴트 D
	private String isVenderMarcket = "N";//인앱 을 사용하는 벤더 유무 N
	private String vender_package = null;
	private String vender;
	private HashMap<String, String> venderMap = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept so the inner client can hand this activity to startActivityException.
		mContext = this;
		setContentView(R.layout.webview);
		// Each value is "storeCode/package", with several candidate packages joined by "|"; init
		// splits on both separators.
		venderMap.put("sktelecom", "T/com.skt.skaf.A000Z00040");
		venderMap.put("kt","K/com.kt.olleh.storefront|com.kt.olleh.istore");
		venderMap.put("olleh","K/com.kt.olleh.storefront|com.kt.olleh.istore");

		// init has to run first, since display only reads the fields that init sets.
		init();
		display();
	}
	private void init() {
		webView = (WebView) findViewById(R.id.mx_webview);
		webView.setWebViewClient(new MxWebViewClient());
		webView.setHorizontalScrollBarEnabled(false);
		//스크롤 기본 false
		webView.setVerticalScrollBarEnabled(false);

		progressbar= (ProgressBar)findViewById(R.id.mx_web_progressbar);
		
		Intent intent = getIntent();

		urlData = intent.getStringExtra("URL");
		
		tidData = Build.MODEL;
		
		midData = intent.getStringExtra("MID");

		typeData = "a";

		Locale locale = getResources().getConfiguration().locale;
		lngData = locale.toString();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is the key into venderMap, so it is lower-cased below to match the
		// table's keys.
		vender  = tm.getSimOperatorName();

		String networkVender = tm.getNetworkOperatorName();

		// The longer of the SIM and network operator names wins; for example, "kt" against "olleh"
		// gives "olleh".
		if(vender !=null && networkVender !=null){
			if(networkVender.length() > vender.length()){
				vender = networkVender;
			}
		}

		vender = vender.toLowerCase();

		if(venderMap.containsKey(vender))
		{
			// Part 0 of the table value is the store code and part 1 the package list; an unknown
			// operator keeps the defaults "D" and "N".
			store_name = venderMap.get(vender).split("/")[0];
			String vd_packgeName = venderMap.get(vender).split("/")[1]; //구매받을 패키지명

			if(vd_packgeName.contains("|"))
			{
				// The pipe is escaped because split takes a regular expression.
				String [] arrPackingName = vd_packgeName.split("\\|");
				for (String packagename : arrPackingName)
				{
					if(isVenderMarketInstalled(this, packagename))
					{
						// For code K a package counts only at versionCode 1102 or higher, and the
						// first such package ends the loop; for other codes there is no break, so
						// the last installed package in the list wins.
						if(store_name.equals("K"))
						{
							//olleh 의 경우 버전 1102 이상만 사용한다.
							try {
								PackageInfo packageInfo =getPackageManager ().getPackageInfo (packagename, 0);
								if(packageInfo.versionCode >= 1102){
									vender_package = packagename;
									isVenderMarcket = "Y";
									break;
								}
							} catch (PackageManager.NameNotFoundException e) { }
						}
						else
						{
							vender_package = packagename;
							isVenderMarcket = "Y";
						}
					}
				}
			}
			else
			{
				if(isVenderMarketInstalled(this, vd_packgeName)){
					vender_package =  vd_packgeName;
					isVenderMarcket = "Y";
				}
			}
		}
	}
	
	private void display()
	{	
		// With no active network nothing is posted and the activity closes.
		if(!isCheckInternet())
		{
			Toast.makeText(mContext, getString(R.string.check_internet), 2000).show();
			finish();
		} else {
			StringBuilder postData = new StringBuilder(1024);

			// midData is appended verbatim after the leading "&", so it must carry its own name
			// and value; "mid=7" gives "&mid=7&tid=...".
			postData.append("&").append(midData)
					.append("&tid=").append(tidData)
					.append("&ttype=").append(typeData)
					.append("&lng=").append(lngData)
					.append("&market=").append(store_name)
					.append("&inapp=").append(isVenderMarcket);

			webView.postUrl(urlData, EncodingUtils.getBytes(postData.toString(), "BASE64"));
		}	
	}

	/**
	 * Checks every installed app and counts a match when the package name merely contains the
	 * argument, so a prefix of a real package also matches.
	 */
	public static boolean isVenderMarketInstalled (Context con, String vMarcketPName)
	{
		boolean isInstalled = false;
		PackageManager pm = con.getPackageManager ();
		List<ApplicationInfo> appList = pm.getInstalledApplications (0);
		int nSize = appList.size ();
		for (int nCnt = 0; nCnt < nSize; nCnt++)
		{
			ApplicationInfo app = appList.get (nCnt);
			if (app.packageName.indexOf (vMarcketPName) != -1)
			{
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	public void goSearchMarket()
	{
		// Generic store search by default; a detected vendor package swaps in that store's own URI
		// scheme.
		String SchemaUrl = "market://search?q=mxhome";
		if (vender_package != null)
		{
			//olleh
			if(vender_package.equals("com.kt.olleh.storefront")
					|| vender_package.equals("com.kt.olleh.istore")) //kt 설치가 된 경우
			{
				//cstore
				SchemaUrl = "cstore://search?N_ID=A&KEYWORD=mxhome";
			}
			//lgt
			else if(vender_package.equals("android.lgt.appstore")) //lg
			{
				//오즈
				SchemaUrl = "ozstore://SEARCH/mxhome";
			}
			//sklt
			else if(vender_package.equals("com.skt.skaf.A000Z00040"))// TSTORE
			{
				SchemaUrl = "tstore://SEARCH_ACTION/0/mxhome";
			}
		}
		startActivityException(this, SchemaUrl);
	}

	public static boolean startActivityException(Context con, String uri)
	{
		boolean ret = true;
		// The cast throws ClassCastException if con is not an Activity.
		Activity act = (Activity)con;
		try
		{
			Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse (uri));
			// Request code -1 asks for no result, and the activity closes only when a new activity
			// actually starts; false is returned only when nothing can handle the URI.
			if (act.startActivityIfNeeded (i, -1)) {act.finish();}
		}
		catch (ActivityNotFoundException mye)
		{
			mye.printStackTrace ();
			ret = false;
		}
		return ret;
	}

	public boolean isCheckInternet()
	{
		ConnectivityManager cm =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null){
			return false;
		} else {
			// A connection that is still being set up counts as online.
			return ni.isConnectedOrConnecting();
		}
	}

	class MxWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Non-http schemes and market.android.com links are decoded and opened outside; every
			// other URL loads here, and returning true marks each URL as handled by this client.
			if (url != null && (!url.startsWith("http")
					|| url.startsWith("https://market.android.com")
					|| url.startsWith("http://market.android.com"))) {
				// Marketplace URL
				String s = URLDecoder.decode(url);
				startActivityException((Activity)mContext, s);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressbar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			progressbar.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    {
			// Any load error falls back to a store search, which may close this activity.
			goSearchMarket();
			super.onReceivedError(view, errorCode, description, failingUrl);	        
	    }
	}
}
