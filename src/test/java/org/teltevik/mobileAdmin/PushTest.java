/*
 * Tests MyFirebaseMessagingService under Robolectric. onNewToken stores the token and marks it
 * unregistered, and onMessageReceived posts notifications and badge broadcasts. A data push's
 * work_gb picks what happens: 1 opens the admin menu, 2 opens the message menu with a fixed text,
 * and 3 opens nothing. Without work_gb, no notification is posted. A notification's tap intent
 * goes to MainActivity, which passes app_menu on to the web view.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The push token, push messages with the badge, and the notification's tap. */
public class PushTest extends AppTestBase {

	private MyFirebaseMessagingService service;
	private NotificationManager notifications;

	@Before
	public void startService() {
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aNewTokenIsStoredAsNotYetRegistered() {
		// Starts as registered so the test can see the new token reset the flag to N, which makes
		// MainActivity.registerDevice register again.
		pref.edit().putString("FCM_REGISTER_YN", "Y").commit();
		service.onNewToken("fcm-new");
		assertEquals("fcm-new", pref.getString("FCM_DEVICE_TOKEN", ""));
		assertEquals("N", pref.getString("FCM_REGISTER_YN", ""));
	}

	@Test
	public void adminAndMessagePushesCountOnTheBadgeAndOpenTheirMenu() {
		service.onMessageReceived(data("1", "server down"));
		service.onMessageReceived(data("2", "approve request"));

		// The extras are the ones CommonAdmin.updateBadgeCount sends. The second push must carry
		// count 2, so the count adds up across pushes.
		List<Intent> badges = shadowOf(app).getBroadcastIntents();
		assertEquals(2, badges.size());
		assertEquals(2, badges.get(1).getIntExtra("badge_count", -1));
		assertEquals(app.getPackageName(), badges.get(1).getStringExtra("badge_count_package_name"));
		// The class name must be that of the launcher activity, MainActivity.
		assertEquals(MainActivity.class.getName(), badges.get(1).getStringExtra("badge_count_class_name"));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(2, posted.size());
		assertEquals("admin", tapOf(find(posted, "server down")).getStringExtra("app_menu"));
		Notification message = find(posted, "approve request");
		// The type 2 notification is found by its message in the extras, but its text is the fixed
		// new-message string.
		assertEquals(string(R.string.str_newMessage), message.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("message", tapOf(message).getStringExtra("app_menu"));
	}

	@Test
	public void noticesOpenNothingAndAPushWithoutWorkGbPostsNothing() {
		// A push without work_gb must post nothing.
		service.onMessageReceived(new RemoteMessage.Builder("admin@fcm").addData("message", "lost").build());
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		service.onMessageReceived(data("3", "maintenance tonight"));
		Bundle notice = new Bundle();
		// The gcm.n keys make the RemoteMessage carry a notification with this title and body.
		notice.putString("gcm.n.e", "1");
		notice.putString("gcm.n.title", "Notice");
		notice.putString("gcm.n.body", "holiday");
		service.onMessageReceived(new RemoteMessage(notice));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(2, posted.size());
		assertNull(find(posted, "maintenance tonight").contentIntent);
		assertNull(find(posted, "holiday").contentIntent);
		// Neither a type 3 push nor a notice may change the badge.
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void theBadgeNeverGoesBelowZeroAndAnUnknownTypeSetsTheCount() {
		service.onMessageReceived(data("1", "one"));
		// Subtracting 5 from 1 stops at 0. An unknown type such as set stores the given number as
		// the count.
		service.launchUpdateBadgeCnt("minus", 5);
		assertEquals(0, pref.getInt("badgeCnt", -1));
		service.launchUpdateBadgeCnt("set", 7);
		assertEquals(7, pref.getInt("badgeCnt", -1));
	}

	@Test
	public void theTapOpensTheAdminViewOnThePageOfThePush() {
		service.onMessageReceived(data("1", "server down"));
		Intent tap = tapOf(shadowOf(notifications).getAllNotifications().get(0));

		// The tap intent launches MainActivity, which forwards app_menu to MyAdminWebView.
		// Building that started intent shows which address was loaded.
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		MyAdminWebView view = Robolectric.buildActivity(MyAdminWebView.class, nextStarted(MyAdminWebView.class)).setup().get();
		// setContentView makes the WebView the only child of the content frame.
		WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(CommonAdmin.adminPageUrl + "?menu=admin", shadowOf(webView).getLastLoadedUrl());
	}

	private static RemoteMessage data(String workGb, String message) {
		return new RemoteMessage.Builder("admin@fcm").addData("work_gb", workGb).addData("message", message).build();
	}

	private static Notification find(List<Notification> posted, String text) {
		for (Notification notification : posted) {
			// Matches on the extras' string form, so text in either the title or the body counts.
			if (notification.extras.toString().contains(text)) return notification;
		}
		throw new AssertionError("no notification with " + text);
	}

	private static Intent tapOf(Notification notification) {
		// getSavedIntent gives the intent that the PendingIntent wraps.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
