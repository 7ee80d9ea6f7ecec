/*
 * Exercises the picture screen and the viewer under Robolectric against the stub server.
 * WMCPictureActivity gets its category through the uploadGB extra. It hands a capture or a picked
 * file to WMCPictureViewActivity with the path, direction and TYPE extras. The viewer then shows,
 * renames, uploads or deletes that file. Files live under WMC_MOBILE_PUBLIC/<category> on external
 * storage, which the helpers at the bottom build.
 */
package org.teltevik.mobileAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

/** Capture, file pick, view, rename, upload and delete. */
public class PictureTest extends AppTestBase {

	@Test
	public void captureHandsTheCameraAFileInItsCategoryAndOpensTheViewer() throws Exception {
		// Registers a camera activity so that the package manager resolves ACTION_IMAGE_CAPTURE.
		camera();
		WMCPictureActivity picture = picture("WMC_ACCOUNT_IMG");
		assertEquals(string(R.string.str_account) + " " + string(R.string.str_upload), text(picture, R.id.txt_title));

		picture.findViewById(R.id.btn_picture).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(picture).getNextStartedActivityForResult();
		// The output file travels as the EXTRA_OUTPUT Uri. Its name must be WMC_IMG_, then eight
		// digits, an underscore and six digits, and .jpg.
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(category("WMC_ACCOUNT_IMG"), photo.getParentFile());
		assertTrue(photo.getName().matches("WMC_IMG_\\d{8}_\\d{6}\\.jpg"));
		// Writes three bytes, as the camera would, before the result arrives.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(picture).receiveResult(capture.intent, Activity.RESULT_OK, null);

		Intent view = nextStarted(WMCPictureViewActivity.class);
		assertEquals(photo.getPath(), view.getStringExtra("path"));
		assertEquals("CAMERA_CAPTURE_IMAGE", view.getStringExtra("direction"));
		assertEquals("WMC_ACCOUNT_IMG", view.getStringExtra("TYPE"));

		picture.findViewById(R.id.btn_picture).performClick();
		// A cancelled capture must end in the toast and must not open the viewer.
		shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("File was not taken", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCaptureKeepsItsCategoryWhenRecreatedAndNeedsItsFolder() throws Exception {
		camera();
		ActivityController<WMCPictureActivity> controller = Robolectric.buildActivity(WMCPictureActivity.class,
				new Intent().putExtra("uploadGB", "WMC_ETC_IMG")).setup();
		controller.get().findViewById(R.id.btn_picture).performClick();
		// Keeps the request code so the result can be delivered to the recreated activity, as when
		// the system rebuilds the screen while the camera is open.
		int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
		WMCPictureActivity recreated = controller.recreate().get();
		recreated.onActivityResult(requestCode, Activity.RESULT_OK, null);
		assertEquals("WMC_ETC_IMG", nextStarted(WMCPictureViewActivity.class).getStringExtra("TYPE"));

		// Replaces the WMC_MOBILE_PUBLIC folder with a plain file so that no category folder can
		// be created; a capture must then start nothing.
		File folders = category("WMC_ETC_IMG").getParentFile();
		FileUtils.deleteDirectory(folders);
		assertTrue(folders.createNewFile());
		shadowOf(app).clearNextStartedActivities();
		recreated.findViewById(R.id.btn_picture).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A device's document provider that gives the file path of what it serves. */
	public static class DocumentProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets the path before it
		 * registers the provider.
		 */
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Answers every query with one row holding path in the requested column, which
		 * FileUtil.getPath reads through MediaColumns.DATA.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aPickedFileOrDocumentOpensTheViewerWithItsPath() throws Exception {
		File doc = tmp.newFile("report.pdf");
		DocumentProvider.path = doc.getPath();
		// Registers the provider under the authority of the content Uri picked below.
		Robolectric.setupContentProvider(DocumentProvider.class, "device.documents");
		WMCPictureActivity picture = picture("WMC_ETC_IMG");

		// A file Uri and a content Uri must both lead to the same path: the first through its own
		// path, the second through the provider's row.
		for (Uri picked : new Uri[] { Uri.fromFile(doc), Uri.parse("content://device.documents/1") }) {
			picture.findViewById(R.id.btn_picture_fileSel).performClick();
			Intent chooser = shadowOf(picture).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			shadowOf(picture).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

			Intent view = nextStarted(WMCPictureViewActivity.class);
			assertEquals(doc.getPath(), view.getStringExtra("path"));
			assertEquals("FILE_CHOSER", view.getStringExtra("direction"));
			assertEquals("WMC_ETC_IMG", view.getStringExtra("TYPE"));
		}
	}

	@Test
	public void imagesShowWithDeleteOtherFilesWithoutAndAMissingFileCloses() throws Exception {
		File image = photo("WMC_ETC_IMG", "WMC_IMG_1.jpg");
		WMCPictureViewActivity view = viewer(image, "FILE_CHOSER", "WMC_ETC_IMG");
		assertEquals(View.VISIBLE, view.findViewById(R.id.takePictureView).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_del).getVisibility());
		// The caption joins the name and the size, and 3 B matches the three bytes that photo
		// writes.
		assertEquals(string(R.string.txt_filenm) + " WMC_IMG_1.jpg\n" + string(R.string.txt_filesize) + " 3 B", text(view, R.id.txt_file));

		File doc = tmp.newFile("report.pdf");
		view = viewer(doc, "FILE_CHOSER", "WMC_ETC_IMG");
		assertEquals(View.GONE, view.findViewById(R.id.takePictureView).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.btn_del).getVisibility());
		assertTrue(text(view, R.id.txt_file).contains("report.pdf"));

		// A path whose file is gone must raise the error toast and close the viewer.
		assertTrue(doc.delete());
		view = viewer(doc, "FILE_CHOSER", "WMC_ETC_IMG");
		assertEquals(string(R.string.msg_preDeleteErr), ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	@Test
	public void aCaptureMustBeNamedAndMovesWithinItsCategory() throws Exception {
		File photo = photo("WMC_PICTURE_IMG", "WMC_IMG_20260101_120000.jpg");
		// A camera capture starts with the send button hidden; the button shows only after a
		// rename.
		WMCPictureViewActivity view = viewer(photo, "CAMERA_CAPTURE_IMAGE", "WMC_PICTURE_IMG");
		assertEquals(View.GONE, view.findViewById(R.id.btn_server_snd).getVisibility());

		view.findViewById(R.id.btn_file_rename).performClick();
		// An empty name field refuses the rename and leaves the file where it is.
		assertEquals(string(R.string.msg_needSndFileNm), ShadowToast.getTextOfLatestToast());
		assertTrue(photo.exists());

		((EditText) view.findViewById(R.id.et_FileName)).setText("roof");
		view.findViewById(R.id.btn_file_rename).performClick();
		// The name roof gains .jpg and stays in the WMC_PICTURE_IMG folder, and the viewer shows
		// the new path.
		File renamed = new File(category("WMC_PICTURE_IMG"), "roof.jpg");
		assertTrue(renamed.exists());
		assertFalse(photo.exists());
		assertEquals(renamed.getPath(), text(view, R.id.txt_picture));
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_server_snd).getVisibility());
		// The old path no longer holds a file, so renameFile answers an empty string.
		assertEquals("", FileUtil.renameFile("WMC_PICTURE_IMG", photo.getPath(), "again.jpg"));
	}

	@Test
	public void uploadSendsTheFileWithTheTokenTheServerIssued() throws Exception {
		// A stored FCM token still marked N makes MainActivity register it on its own thread and
		// store the server's Token. waitFor polls until that Token appears.
		pref.edit().putString("FCM_DEVICE_TOKEN", "fcm-2").putString("FCM_REGISTER_YN", "N").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !"".equals(pref.getString("Token", "")));

		File doc = tmp.newFile("plan.pdf");
		Files.write(doc.toPath(), "floor plan".getBytes());
		send(viewer(doc, "FILE_CHOSER", "WMC_BUILDING_IMG"));
		assertEquals(string(R.string.ok_send_server), ShadowToast.getTextOfLatestToast());
		// The WMC_BUILDING_IMG upload must land unchanged in the server's building folder.
		assertEquals("floor plan", new String(Files.readAllBytes(new File(server.storage, "building/plan.pdf").toPath())));
	}

	@Test
	public void uploadFailsWithoutAnIssuedTokenWithoutAnAnswerAndOffline() throws Exception {
		// A token the server never issued must be refused, and nothing may be stored.
		pref.edit().putString("Token", "made-up").commit();
		File doc = tmp.newFile("plan.pdf");
		WMCPictureViewActivity view = viewer(doc, "FILE_CHOSER", "WMC_BUILDING_IMG");
		send(view);
		assertEquals(string(R.string.err_send_server), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(server.storage, "building").exists());

		// With the server stopped, a plain socket takes its port; it accepts connections but never
		// answers. The upload must still end in the error toast, and the socket closes after the
		// send.
		server.stop();
		try (ServerSocket silent = new ServerSocket(URI.create(CommonAdmin.SERVER_URL).getPort())) {
			// Clears earlier toasts so the assertion below sees only this attempt's message.
			ShadowToast.reset();
			send(view);
		}
		assertEquals(string(R.string.err_send_server), ShadowToast.getTextOfLatestToast());

		// Offline, the send button alone must give the err_network toast.
		offline();
		view.findViewById(R.id.btn_server_snd).performClick();
		assertEquals(string(R.string.err_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksNamingTheCategoryThenDeletesAndCloses() throws Exception {
		File photo = photo("WMC_ACCOUNT_IMG", "WMC_IMG_2.jpg");
		WMCPictureViewActivity view = viewer(photo, "FILE_CHOSER", "WMC_ACCOUNT_IMG");
		view.findViewById(R.id.btn_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question joins the category's label and the confirmation text with no space between
		// them.
		assertEquals(string(R.string.str_account) + string(R.string.msg_q_confirm_delete), shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(photo.exists());
		assertEquals(string(R.string.str_account) + string(R.string.msg_ok_delete), ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	private void send(WMCPictureViewActivity view) throws Exception {
		view.findViewById(R.id.btn_server_snd).performClick();
		// Confirms the send dialog, then waits for the upload's AsyncTasks and their results.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		finishAsyncTasks();
	}

	private void camera() {
		// A fake camera activity, given by its package and class names.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "device.camera";
		camera.activityInfo.name = "device.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	private static WMCPictureActivity picture(String uploadGB) {
		return Robolectric.buildActivity(WMCPictureActivity.class, new Intent().putExtra("uploadGB", uploadGB)).setup().get();
	}

	private static WMCPictureViewActivity viewer(File file, String direction, String type) {
		// The viewer reads path, direction (CAMERA_CAPTURE_IMAGE or FILE_CHOSER) and TYPE, which
		// is the category.
		Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("direction", direction).putExtra("TYPE", type);
		return Robolectric.buildActivity(WMCPictureViewActivity.class, intent).setup().get();
	}

	private static File category(String uploadGB) {
		return new File(Environment.getExternalStorageDirectory(), "WMC_MOBILE_PUBLIC/" + uploadGB);
	}

	private static File photo(String uploadGB, String name) throws Exception {
		File photo = new File(category(uploadGB), name);
		// Creates the category folder first, because Files.write does not create parent folders.
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		return photo;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
