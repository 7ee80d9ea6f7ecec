/*
 * Handles Firebase Cloud Messaging callbacks: each new token is saved to the "WMC_MOBILE"
 * preferences, and incoming messages become system notifications. Data messages are routed by
 * their numeric work_gb value. Types 1 and 2 raise the stored badge count and post a notification
 * that opens MainActivity. Type 3 posts a plain notification, and messages without data use their
 * notification title and body. onMessageReceived and onNewToken assign PREF, and
 * launchUpdateBadgeCnt reads it, so it relies on one of those callbacks having run on the same
 * instance.
 */
package org.teltevik.mobileAdmin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FMS";
	private static final String WORK_GB_REG_OK = "reg_ok";
    private SharedPreferences PREF;
    
    private boolean inLockMsgProgress = false;

	@Override
	public void onNewToken(String device_token)  {
		super.onNewToken(device_token);
		
		PREF = getApplicationContext().getSharedPreferences("WMC_MOBILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = PREF.edit();
		editor.putString("FCM_DEVICE_TOKEN", device_token);
		// Each new token resets FCM_REGISTER_YN to "N", so a token saved earlier is no longer
		// marked registered.
		editor.putString("FCM_REGISTER_YN", "N");
		editor.apply();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if (remoteMessage == null) return;

		// message, data 처리.
		if (remoteMessage.getData().size() > 0) {
			String pp_message = remoteMessage.getData().get("message");
			String msg_no = remoteMessage.getData().get("msg_no");
			String work_gb = remoteMessage.getData().get("work_gb");

			PREF = getApplicationContext().getSharedPreferences("WMC_MOBILE", Context.MODE_PRIVATE);

			// A missing work_gb becomes 0, which matches no case, so such a data message posts
			// nothing.
			int work_gb_int = (work_gb != null) ? Integer.valueOf(work_gb) :0;
			switch(work_gb_int) {
				case 1:
					// 관리자 푸쉬.
					launchUpdateBadgeCnt("add", 1);
					// For admin pushes the app name is the title and the message is the text, with
					// "admin" passed on as the app_menu extra.
					sendNotification(getResources().getString(R.string.app_name), pp_message, "admin");
					break;

				case 2:
					// 결재 요청 및 업무 일반 메세지 푸쉬.
					launchUpdateBadgeCnt("add", 1);
					// Here the roles swap: the message text is the title and the fixed new-message
					// string is the body.
					sendNotification(pp_message, getResources().getString(R.string.str_newMessage), "message");
					break;

				case 3:
					popNotification(getResources().getString(R.string.app_name), pp_message);
					break;
			}
		} else {
			popNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
		}
	}

	/**
	 * Adjusts the persisted badge count: "add" and "minus" shift the saved value by cnt, and any
	 * other cal_type sets it to cnt directly. The result is clamped at zero before it is shown and
	 * saved; for example, a saved 3 with ("minus", 5) gives -2, which is stored as 0. Being
	 * synchronized keeps two updates from reading the same saved value.
	 */
	public synchronized void launchUpdateBadgeCnt(String cal_type, int cnt) {

		int badge_cnt = 0;
		int saved_cnt = PREF.getInt("badgeCnt", 0);
		int new_cnt = cnt;

		if ( cal_type.equals("add") ) {
			new_cnt = (saved_cnt + cnt);
		} else if ( cal_type.equals("minus") ) {
			new_cnt = (saved_cnt - cnt);
		}

		badge_cnt = (new_cnt >= 0) ? new_cnt : 0;
		CommonAdmin.updateBadgeCount(this, badge_cnt);

		SharedPreferences.Editor editor = PREF.edit();
		editor.putInt("badgeCnt", badge_cnt);
		editor.apply();
	}

	//JSON Parsing..
	private void parseMsgResult(String body, String pp_message, String appMenu) {
		try
		{
			JSONObject root = new JSONObject(body);
			int badge_cnt = Integer.parseInt(root.getString("OUT_UNREAD_MSG_CNT").trim());

			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
				CommonAdmin.updateBadgeCount(this, badge_cnt);
			}

			if ( root.getString("OUT_MSG_READ_YN").trim().equals("N") ) {
				sendNotification(pp_message, getResources().getString(R.string.str_newMessage), appMenu);
			}
		}
		catch (Exception e)
		{
			Log.d("parseMsgResult:", e.getMessage());
		}
	}

	private synchronized void sendNotification(String headline, String pp_message, String appMenu) {
		try {
			Intent intent = new Intent(this, MainActivity.class);
			// An empty appMenu adds no extra, so MainActivity then receives no app_menu value.
			if ( appMenu.length() > 0) {
				intent.putExtra("app_menu", appMenu);
			}

			// CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top
			// instead of stacking a new one; NEW_TASK is needed when starting an activity from a
			// non-activity context.
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP );

			// The id is the current time in whole seconds and serves as both the PendingIntent
			// request code and the notification id, so two notifications in the same second would
			// replace each other.
			int intent_id = Integer.parseInt(Long.toString(System.currentTimeMillis()/1000));
			PendingIntent piLaunchMainActivity = null;
			// Android 12 and later require an explicit mutability flag; older versions use
			// UPDATE_CURRENT so a reused request code carries the new extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				piLaunchMainActivity = PendingIntent.getActivity(this, intent_id, intent, PendingIntent.FLAG_IMMUTABLE);
			else
				piLaunchMainActivity = PendingIntent.getActivity(this, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
					.setContentTitle(headline)
					.setContentText(pp_message)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(true)
					.setContentIntent(piLaunchMainActivity);

			// On Android 8+ a notification on an unregistered channel is not shown, so "default"
			// is created each time; re-creating an existing channel id keeps the user's settings.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				NotificationChannel channel = new NotificationChannel("default", "defaultChannel", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(true);
				notificationManager.createNotificationChannel(channel);
			}

			notificationManager.notify(intent_id, notificationBuilder.build());
			// This method and popNotification are synchronized on the same instance, so the
			// one-second pause makes any following call read a later second and get a different
			// id.
			Thread.sleep(1000);

		} catch(Exception e) {
			Log.d("sendNotification:", e.getMessage());
		}
	}

	/**
	 * Builds the same kind of notification as sendNotification but without a content intent, so
	 * tapping it opens no screen, and its channel is created without the badge setting.
	 */
	private synchronized void popNotification(String title, String body) {

		try {
			int intent_id = Integer.parseInt(Long.toString(System.currentTimeMillis()/1000));

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
					.setContentTitle(title)
					.setContentText(body)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(true);

			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
				NotificationChannel channel = new NotificationChannel("default","defaultChannel", NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}

			notificationManager.notify(intent_id, notificationBuilder.build());
			Thread.sleep(1000);

		} catch(Exception ex) {
			Log.d("popNotification ex", ex.getMessage());
		}
	}
}
