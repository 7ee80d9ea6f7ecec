package org.teltevik.mobileAdmin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The server's admin page. app_menu, when given, picks the page, and the page opens the photo
 * drive through the "MobileAdmin" bridge.
 */
public class MyAdminWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new DriveBridge(), "MobileAdmin");
		setContentView(webView);

		String appMenu = getIntent().getStringExtra("app_menu");
		webView.loadUrl(appMenu == null ? CommonAdmin.adminPageUrl : CommonAdmin.adminPageUrl + "?menu=" + Uri.encode(appMenu));
	}

	/** Called by the admin page's script. */
	public class DriveBridge {
		@JavascriptInterface
		public void openDrive() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(MyAdminWebView.this, WMCDriveManager.class));
					// The drive opens the web view again when it is left.
					finish();
				}
			});
		}
	}
}
