/*
 * Drives WMCDriveManager under Robolectric. Its five buttons must start the picture screen with
 * the matching category extra, and its top bar and back must return to the web view. When it
 * starts, it must purge photos in the WMC_MOBILE_PUBLIC folders that are older than a number of
 * days. Online that number comes from the stub server and is saved; offline the saved value is
 * used.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The photo drive's menu and the purge of old photos. */
public class DriveTest extends AppTestBase {

	@Test
	public void buttonsOpenTheirCategoriesAndTheTopBarAndBackOpenTheWebView() {
		WMCDriveManager drive = Robolectric.buildActivity(WMCDriveManager.class).setup().get();
		// The two arrays are paired by index, so each button's expected uploadGB sits at the same
		// position.
		int[] buttons = { R.id.btn_insa_pub, R.id.btn_thing_build, R.id.btn_account, R.id.btn_etc, R.id.btn_oveer };
		String[] categories = { "WMC_PICTURE_IMG", "WMC_BUILDING_IMG", "WMC_ACCOUNT_IMG", "WMC_ETC_IMG", "WMC_PERSON_IMG" };
		for (int i = 0; i < buttons.length; i++) {
			drive.findViewById(buttons[i]).performClick();
			assertEquals(categories[i], nextStarted(WMCPictureActivity.class).getStringExtra("uploadGB"));
		}
		drive.findViewById(R.id.btn_preview).performClick();
		nextStarted(MyAdminWebView.class);
		drive.onBackPressed();
		nextStarted(MyAdminWebView.class);
		assertTrue(drive.isFinishing());
	}

	@Test
	public void onlineThePurgeKeepsTheServersDaysAndSavesThem() throws Exception {
		server.retentionDays = 20;
		// With 20 days kept, the 25-day-old file must go and the 15-day-old one must stay. The
		// test waits for the AsyncTasks before it checks.
		File old = photo("WMC_ETC_IMG", 25);
		File kept = photo("WMC_PERSON_IMG", 15);
		Robolectric.buildActivity(WMCDriveManager.class).setup();
		finishAsyncTasks();
		assertFalse(old.exists());
		assertTrue(kept.exists());
		assertEquals(20, pref.getInt("wmcdrivedata", 0));
	}

	@Test
	public void offlineThePurgeUsesTheSavedDays() throws Exception {
		offline();
		// commit writes at once, so the activity reads 5 days: the 7-day-old file goes and the
		// 3-day-old one stays.
		pref.edit().putInt("wmcdrivedata", 5).commit();
		File old = photo("WMC_PICTURE_IMG", 7);
		File kept = photo("WMC_BUILDING_IMG", 3);
		Robolectric.buildActivity(WMCDriveManager.class).setup();
		finishAsyncTasks();
		assertFalse(old.exists());
		assertTrue(kept.exists());
	}

	private static File photo(String category, int daysOld) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "WMC_MOBILE_PUBLIC/" + category);
		dir.mkdirs();
		File file = new File(dir, "WMC_IMG_" + daysOld + ".jpg");
		assertTrue(file.createNewFile());
		// Age is given only through the modification time, moved back by the given number of days.
		file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
		return file;
	}
}
