package org.teltevik.mobileAdmin;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The program's start (mvn -q test -Dtest=Start, see the README): the server of stubs/ and the app
 * in Robolectric, its host, which delivers an FCM token as a device would and then opens the
 * launcher, MainActivity. It prints which screen opened and what it shows.
 */
public class Start extends AppTestBase {

	@Test
	public void run() throws Exception {
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-fcm-token");

		Robolectric.buildActivity(MainActivity.class).setup();
		finishAsyncTasks();
		waitFor(() -> !"".equals(pref.getString("Token", "")));
		String notice = ShadowToast.getTextOfLatestToast();
		System.out.println("Notice: " + (notice == null ? "none" : notice));
		System.out.println("Device registered: " + pref.getString("FCM_REGISTER_YN", "") + ", token " + pref.getString("Token", ""));

		Intent next = nextStarted(MyAdminWebView.class);
		Robolectric.buildActivity(MyAdminWebView.class, next).setup();
		System.out.println("Screen opened: " + next.getComponent().getShortClassName() + " showing " + CommonAdmin.adminPageUrl);
		try (InputStream page = new URL(CommonAdmin.adminPageUrl).openStream()) {
			System.out.println(new String(page.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
