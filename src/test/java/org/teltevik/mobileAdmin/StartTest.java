/*
 * Tests that run MainActivity and MyAdminWebView in Robolectric against the stub admin server,
 * using the server, preferences and helpers of AppTestBase. They check that the start hands its
 * menu extra to the admin view, registers the stored FCM token, shows the version or network
 * notice, and that the page's bridge opens the photo drive.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** The start, the version check, the device registration and the admin web view. */
public class StartTest extends AppTestBase {

	@Test
	public void startChecksTheVersionRegistersTheDeviceAndOpensTheAdminView() throws Exception {
		// Version 2 makes the check offer a newer version; version 1 in the no-notice test does
		// not.
		server.version = 2;
		// A stored FCM token with the flag at N makes the start register it.
		pref.edit().putString("FCM_DEVICE_TOKEN", "fcm-1").putString("FCM_REGISTER_YN", "N").commit();

		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("app_menu", "message")).setup();

		assertEquals("message", nextStarted(MyAdminWebView.class).getStringExtra("app_menu"));
		// Registration finishes asynchronously, so this polls until the server's issued token
		// equals the saved one.
		waitFor(() -> server.tokenFor("fcm-1") != null && server.tokenFor("fcm-1").equals(pref.getString("Token", "")));
		assertEquals("Y", pref.getString("FCM_REGISTER_YN", ""));
		// The version notice appears only after the async tasks complete.
		finishAsyncTasks();
		assertEquals(string(R.string.msg_newVersion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefusedRegistrationAnswersEmpty() {
		// With no fcm_token the server answers 400, and the call returns an empty string.
		assertEquals("", new SoaServiceManager(app, CommonAdmin.SERVER_URL).callMobileDeviceAuthSet(new HashMap<String, String>()));
	}

	@Test
	public void aVersionThatIsNotNewerGivesNoNotice() throws Exception {
		server.version = 1;
		Robolectric.buildActivity(MainActivity.class).setup();
		finishAsyncTasks();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTheStartSaysSoAndStillOpensTheAdminView() {
		offline();
		pref.edit().putString("FCM_DEVICE_TOKEN", "fcm-1").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(string(R.string.err_network), ShadowToast.getTextOfLatestToast());
		nextStarted(MyAdminWebView.class);
		// Offline, no registration reaches the server, so no token is issued.
		assertNull(server.tokenFor("fcm-1"));
	}

	@Test
	public void adminViewShowsThePageOfItsMenuAndItsBridgeOpensTheDrive() {
		MyAdminWebView view = Robolectric.buildActivity(MyAdminWebView.class, new Intent().putExtra("app_menu", "admin")).setup().get();
		WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(CommonAdmin.adminPageUrl + "?menu=admin", shadowOf(webView).getLastLoadedUrl());

		((MyAdminWebView.DriveBridge) shadowOf(webView).getJavascriptInterface("MobileAdmin")).openDrive();
		// openDrive's work runs on the main looper, so idling it is needed before checking the
		// started drive and the finishing view.
		shadowOf(Looper.getMainLooper()).idle();
		nextStarted(WMCDriveManager.class);
		assertTrue(view.isFinishing());
	}
}
