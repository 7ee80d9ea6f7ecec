/*
 * Activity offering five photo categories: each button opens WMCPictureActivity with an uploadGB
 * naming that category, and the preview area or Back leads to MyAdminWebView. When the activity is
 * created, a background task deletes old photos from the five matching folders under
 * WMC_MOBILE_PUBLIC on external storage. When online, the age limit in days comes from the server
 * and is cached in "wmcdrivedata"; offline it comes from that cache, with 30 as the fallback. On
 * success the cleanup is only logged, and on failure a toast is shown.
 */
package org.teltevik.mobileAdmin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class WMCDriveManager extends Activity {

	private static String TAG = "WMCDriveManager";
	/**
	 * Held statically, so each makeToast call replaces the reference to the previous toast.
	 */
	private static Toast _toast;
	
	private SharedPreferences PREF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PREF = getSharedPreferences("WMC_MOBILE", Activity.MODE_PRIVATE);		
		setContentView(R.layout.activity_wmc_drive);
		this.initView();
		// The cleanup runs every time this activity is created, off the main thread.
		new ASyncPictureDelete().execute();
	}

	private void initView() {

		Button btnInsaPub	= (Button)findViewById(R.id.btn_insa_pub);
		Button btnThingBuild = (Button)findViewById(R.id.btn_thing_build);
		Button btnAccount = (Button)findViewById(R.id.btn_account);
		Button btnEtc = (Button)findViewById(R.id.btn_etc);
		Button btnOveer = (Button)findViewById(R.id.btn_oveer);
		FrameLayout btnBdPreView = (FrameLayout)findViewById(R.id.btn_preview);

		btnInsaPub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The uploadGB values equal the folder names that ASyncPictureDelete cleans, so a
				// renamed category has to change in both places.
				nextActivity("WMC_PICTURE_IMG");
			}
		});
		btnThingBuild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextActivity("WMC_BUILDING_IMG");
			}
		});
		
		btnAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextActivity("WMC_ACCOUNT_IMG");
			}
		});
		
		btnEtc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextActivity("WMC_ETC_IMG");
			}
		});

		btnOveer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nextActivity("WMC_PERSON_IMG");
			}
		});
		
		btnBdPreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackActivity();
			}
		});
	}
	
	private void nextActivity(String uploadGB){
		Intent intent = new Intent(WMCDriveManager.this, WMCPictureActivity.class);
		intent.putExtra("uploadGB", uploadGB);
		// SINGLE_TOP reuses WMCPictureActivity if it is already on top, passing this intent to it
		// instead of creating another instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
	}
	
	public static void makeToast(Context context, String message){
		 // Using the application context keeps the toast from holding on to the calling activity.
		 _toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
		 _toast.setGravity(Gravity.CENTER, 0, 0);
		 _toast.show();
	}
	
	/*
	 * WebView Activity로 이동..
	 */
	private void onBackActivity(){
		Intent intent = new Intent(WMCDriveManager.this, MyAdminWebView.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The superclass finishes this activity, and the web view is then started in its place.
		super.onBackPressed();
		
		onBackActivity();
	}

	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    Log.v(TAG, "RESUME");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "STOP");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "DESTORY");
	}

	private class ASyncPictureDelete extends AsyncTask<String, Void, String> {
		String result = "";

		@Override
		protected String doInBackground(String... arg0) {

			String dpDirPath1 = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "WMC_MOBILE_PUBLIC"
					+ File.separator + "WMC_PICTURE_IMG";

			File sdcardDir1 = new File(dpDirPath1);

			String dpDirPath2 = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "WMC_MOBILE_PUBLIC"
					+ File.separator + "WMC_BUILDING_IMG";

			File sdcardDir2 = new File(dpDirPath2);

			String dpDirPath3 = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "WMC_MOBILE_PUBLIC"
					+ File.separator + "WMC_ACCOUNT_IMG";

			File sdcardDir3 = new File(dpDirPath3);

			String dpDirPath4 = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "WMC_MOBILE_PUBLIC"
					+ File.separator + "WMC_ETC_IMG";

			File sdcardDir4 = new File(dpDirPath4);

			String dpDirPath5 = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "WMC_MOBILE_PUBLIC"
					+ File.separator + "WMC_PERSON_IMG";

			File sdcardDir5 = new File(dpDirPath5);


			try {
				// 네트워크 연결이 되어 있을 때에는 서버에 접속하여 삭제 기준 일수를 가지고 온다.
				int networkStatus = MainActivity.networkStatus(WMCDriveManager.this);
				// 30 days is the fallback when neither the server nor the cache supplies a value.
				int prevData = 30;
				if ( networkStatus > 0 ) {
					prevData = checkWmcDrivedelete();
				} else {
					prevData = PREF.getInt("wmcdrivedata", 30);
				}

				// The cutoff is prevData days before now, and AgeFileFilter accepts files last
				// modified at or before it. With 30, a file changed 31 days ago is deleted and one
				// changed yesterday is kept.
				Date beforeDate = FileUtil.addDate(-prevData,TAG,"D");

				Log.i(TAG, "\nBefore " + beforeDate);

				File[] files1 = displayFiles(sdcardDir1, new AgeFileFilter(beforeDate));
				File[] files2 = displayFiles(sdcardDir2, new AgeFileFilter(beforeDate));
				File[] files3 = displayFiles(sdcardDir3, new AgeFileFilter(beforeDate));
				File[] files4 = displayFiles(sdcardDir4, new AgeFileFilter(beforeDate));
				File[] files5 = displayFiles(sdcardDir5, new AgeFileFilter(beforeDate));
				// listFiles returns null when a folder does not exist or cannot be read, so each
				// array is checked before deleting.
				if (files1 != null && files1.length > 0) {
					deleteFolder(files1);
				}
				if (files2 != null && files2.length > 0) {
					deleteFolder(files2);
				}
				if (files3 != null && files3.length > 0) {
					deleteFolder(files3);
				}
				if (files4 != null && files4.length > 0) {
					deleteFolder(files4);
				}
				if (files5 != null && files5.length > 0) {
					deleteFolder(files5);
				}

				result = "OK";

			} catch (Exception ex) {
				// Any exception here becomes "ERR", which onPostExecute turns into a toast.
				result = "ERR";
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String res) {

			if ("OK".equals(res)) {
				Log.i(TAG, "이전 사진에 대한 자동 삭제가 처리 되었습니다.");
			} else {
				makeToast(WMCDriveManager.this, getResources().getString(R.string.msg_prePictureErr));
			}
		}

		// File 객체를 이용하여 파일 목록을 보여주는 메소드
		private File[] displayFiles(File parentFolder, FileFilter filter) {

			return parentFolder.listFiles(filter);
		}

		// File 객체를 이용하여 파일 목록을 삭제하는 메소드
		private void deleteFolder(File[] files) {

			if (files != null && files.length > 0) {

				for (int i = 0; i < files.length; i++) {
					try {
						// Only regular files are removed and subfolders are skipped; the media
						// scan runs only after a successful delete.
						if (files[i].isFile() && files[i].delete()) {
							callBroadCast(files[i].getPath());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		private void callBroadCast(String file_path) {
			Log.i(TAG, "Android Version >= 14");
			// Scanning the now-missing path lets the media store drop its entry for the deleted
			// picture.
			MediaScannerConnection.scanFile(WMCDriveManager.this,
					new String[] { file_path }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path
									+ ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});
		}

		/**
		 * Returns the deletion age in days from the server's plain-text reply and caches it for
		 * offline use. A 200 reply such as " 14 " yields 14 and is stored. A non-200 or empty
		 * reply returns 30 without touching the cache. A non-numeric body or a network error
		 * (5-second connect and read timeouts) is caught and also yields 30.
		 */
		private int checkWmcDrivedelete() {

			int prevData = 30;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpParams params = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);

				HttpPost httpPost = new HttpPost(FileUtil.WMC_DRIVE_DELETE_DATA_URL);

				HttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content,
									HTTP.ISO_8859_1), 8);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = buffer.readLine()) != null) {
						sb.append(line);
					}
					content.close();

					String wmcDriveData = sb.toString().trim();

					Log.i(TAG, "WMC Drive DELETE DATA: " + wmcDriveData);
					if ( wmcDriveData == null || "".equals(wmcDriveData)) {
						return prevData;
					} else {
						prevData = Integer.parseInt(wmcDriveData);

						SharedPreferences.Editor edit = PREF.edit();
						edit.putInt("wmcdrivedata", prevData);
						// commit writes synchronously; this runs on the worker thread, not the
						// main thread.
						edit.commit();
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Shutdown runs on every path, including the early return for an empty reply.
				httpClient.getConnectionManager().shutdown();
			}
			return prevData;
		}
	}
}
