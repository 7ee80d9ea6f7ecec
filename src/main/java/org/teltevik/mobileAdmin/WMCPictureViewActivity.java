/*
 * Shows one file whose path comes from the launching intent: image files get a preview and a
 * delete button, other files only show their name and size. The intent's TYPE picks a display
 * label and an upload category, and its direction decides whether a camera capture must be renamed
 * before the upload button appears. Uploading runs in SendToServerTask, which posts the file as
 * multipart data with basic auth built from the stored Token preference. Rename, delete and upload
 * all read the current path from txt_picture, and rename rewrites it. The preview bitmap built for
 * large-texture devices is recycled in onDestroy.
 */
package org.teltevik.mobileAdmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WMCPictureViewActivity extends Activity {

	private static String TAG = WMCPictureViewActivity.class.getSimpleName();
	/**
	 * Result of FileUtil.getFileInfo: index 0 is compared against image extensions, 1 is used as
	 * the file path, 2 is shown as the size and 3 as the name.
	 */
	private String[] fileInfo;
	private SharedPreferences PREF;
	private TextView txt_picture, txt_jpg;
	private Button btn_server_snd, btn_del;
	private ProgressDialog mProgressDialog;
	/**
	 * Only assigned in the decode-and-rotate preview branch; kept so onDestroy can recycle it.
	 */
	private Bitmap rotatedScaledImage;
	/**
	 * TYPE_NM and SERVER_TYPE start empty and stay empty when TYPE matches none of the five known
	 * values, so the delete prompt then has no label prefix and the upload sends an empty "type"
	 * field.
	 */
	private String txt_picture_file,TYPE, direction,TYPE_NM="",SERVER_TYPE="";
	/**
	 * Static holder for the last toast; each makeToast call replaces it.
	 */
	private static Toast _toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preference file supplies the "Token" value used for upload authentication.
		PREF = getSharedPreferences("WMC_MOBILE", Activity.MODE_PRIVATE);
		setContentView(R.layout.activity_detail_picture);
		// Must run before initBtnView, which attaches listeners to btn_server_snd and btn_del and
		// reads txt_picture, all assigned here.
		initView();
		initBtnView();
	}

	/*
	 * 화면처리.
	 */
	private void initView() {
		String path = getIntent().getStringExtra("path");
		//이미지타입확인
		TYPE =getIntent().getStringExtra("TYPE");
		direction = getIntent().getStringExtra("direction");

		//사진을 서버로 전송할경우 공지등 파일관련 설정처리 
		if("WMC_PICTURE_IMG".equals(TYPE)){
			TYPE_NM = getResources().getString(R.string.str_insa_pub);
			SERVER_TYPE = "baptism";
		}else if("WMC_BUILDING_IMG".equals(TYPE)){
			TYPE_NM = getResources().getString(R.string.str_thing_build);
			SERVER_TYPE = "building";
		}else if("WMC_ACCOUNT_IMG".equals(TYPE)){
			TYPE_NM = getResources().getString(R.string.str_account);
			SERVER_TYPE = "account";
		}else if("WMC_ETC_IMG".equals(TYPE)){
			TYPE_NM = getResources().getString(R.string.str_etc);
			SERVER_TYPE = "etc";
		}else if("WMC_PERSON_IMG".equals(TYPE)){
			TYPE_NM = getResources().getString(R.string.str_oveer);
			SERVER_TYPE = "private";
		}

		LinearLayout m_rename = (LinearLayout) findViewById(R.id.linear_filename);
		ImageView mImageView = (ImageView) findViewById(R.id.takePictureView);
		TextView m_txt_file = (TextView) findViewById(R.id.txt_file);
		txt_picture = (TextView) findViewById(R.id.txt_picture);
		btn_server_snd = (Button)findViewById(R.id.btn_server_snd);
		txt_jpg = (TextView)findViewById(R.id.txt_jpg);
		btn_del = (Button)findViewById(R.id.btn_del);
		
		// Camera captures show the rename row and hide upload until a rename succeeds;
		// file-chooser picks can be uploaded at once. Any other direction leaves the layout
		// defaults.
		if("CAMERA_CAPTURE_IMAGE".equals(direction)){
			m_rename.setVisibility(View.VISIBLE);
			m_txt_file.setVisibility(View.GONE);
			btn_server_snd.setVisibility(View.GONE);
		}else if("FILE_CHOSER".equals(direction)){
			m_rename.setVisibility(View.GONE);
			m_txt_file.setVisibility(View.VISIBLE);
			btn_server_snd.setVisibility(View.VISIBLE);
		}

		fileInfo = FileUtil.getFileInfo(path);

		// Returning here keeps the code below from indexing a null or empty array.
		if(fileInfo == null || fileInfo.length == 0){
			makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_preDeleteErr));
			finish();
			return;
		}else if(fileInfo[0].toLowerCase().equals("bmp") || fileInfo[0].toLowerCase().equals("gif") 
				|| fileInfo[0].toLowerCase().equals("png") || fileInfo[0].toLowerCase().equals("tif") || fileInfo[0].toLowerCase().equals("jpg")){
			// The extension test is case-insensitive, so "JPG" and "jpg" both get a preview.
			mImageView.setVisibility(View.VISIBLE);
			m_txt_file.setText(getResources().getString(R.string.txt_filenm) + " " + fileInfo[3] + "\n"
					+ getResources().getString(R.string.txt_filesize) + " " + fileInfo[2]);
			btn_del.setVisibility(View.VISIBLE);
			try{
				int[] maxSize = new int[1];
				// Reads the GL maximum texture size into a one-element array; it decides how the
				// preview is loaded.
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

				// Below 4096 the file is shown directly by URI, after checking that it still
				// exists.
				if(maxSize[0] < 4096){
					File mFilePath = new File(fileInfo[1]);

					if(mFilePath.exists()){
						mImageView.setImageURI(Uri.parse(fileInfo[1]));
					}else{
						makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_preDeleteErr));
						finish();
					}

				}else{
					// Two-pass decode: first only bounds, to pick a sample size, then the real
					// pixels at reduced size.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// 크기만 먼저 읽어 샘플 크기 계산
					BitmapFactory.decodeFile(fileInfo[1], options);
					options.inSampleSize = calculateInSampleSize(options, 320, 200);
					options.inJustDecodeBounds = false;
					Bitmap bmImage = BitmapFactory.decodeFile(fileInfo[1], options);
					if(bmImage != null){

						// The sampled bitmap is rescaled and then rotated 90 degrees. The result
						// is kept in the field so it can be recycled later.
						Bitmap scaledImage = Bitmap.createScaledBitmap(bmImage, bmImage.getHeight(),bmImage.getWidth()/2, false);
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						rotatedScaledImage = Bitmap.createBitmap(scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), matrix, true); 

						mImageView.setImageBitmap(rotatedScaledImage);					    
					}else{
						makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_preDeleteErr));
						finish();
					}

				}

				mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			}catch(Exception e){
				e.printStackTrace();
				makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_preTooLargeErr)+"["+e.getMessage()+"]");
			}

		}else{
			// Files that are not images get no preview and cannot be deleted from this screen.
			mImageView.setVisibility(View.GONE);
			m_txt_file.setText(getResources().getString(R.string.txt_filenm) + " " + fileInfo[3] + "\n"
					+ getResources().getString(R.string.txt_filesize) + " " + fileInfo[2]);
			btn_del.setVisibility(View.GONE);

		}

		// From here on txt_picture holds the working file path that rename, delete and upload
		// read.
		txt_picture.setText(fileInfo[1]);
		//공통 톱바 화면처리.
		final FrameLayout m_capture = (FrameLayout) findViewById(R.id.btn_preview);
		m_capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});
		TextView m_title = (TextView)findViewById(R.id.txt_title);
		m_title.setText(getResources().getString(R.string.str_upload));
	}


	/**
	 * Returns the largest power-of-two divisor that keeps both halved dimensions above the
	 * request. For a 4000x3000 image and a 320x200 request, the halves are 2000 and 1500, and the
	 * divisor doubles through 2 and 4 to 8. At 16 it stops, because 1500/16=93 is not above 200,
	 * so it returns 8 and the image decodes at about 500x375.
	 */
	public int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {   
		final int height = options.outHeight;   
		final int width = options.outWidth;   
		int inSampleSize = 1;   

		// An image already within the requested size keeps sample size 1.
		if (height > reqHeight || width > reqWidth) {   
			final int halfHeight = height / 2;   
			final int halfWidth = width / 2;   

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both   
			// height and width larger than the requested height and width.   
			while ((halfHeight / inSampleSize) > reqHeight   
					&& (halfWidth / inSampleSize) > reqWidth) {   
				// Doubling keeps the value a power of two, which the decoder handles exactly.
				inSampleSize *= 2;   
			}   
		}   

		return inSampleSize;   
	}

	/**
	 * 사진을 갤러리에 처리합니다.
	 */
	private void galleryAddPic(String path) {
		Log.i(TAG, "Android Version >= 14");
		// Broadcasts a scan of this single file so that media listings pick up the renamed
		// picture.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(path);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

	}

	/**
	 * 버튼 설정.
	 */
	private void initBtnView() {
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

		//이름변경버튼
		final EditText et_FileName = (EditText) findViewById(R.id.et_FileName);
		Button btn_rename = (Button) findViewById(R.id.btn_file_rename);
		btn_rename.setOnClickListener(new View.OnClickListener() {
			// The input method manager is fetched once, when the listener is created, and reused
			// on every click.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			@Override
			public void onClick(View v) {
				// An empty new name only shows a toast and puts focus and the keyboard on the
				// field.
				if("".equals(et_FileName.getText().toString())){
					makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_needSndFileNm)); 
					et_FileName.requestFocus();
					imm.showSoftInput(et_FileName, 0);
					return;
				}else{
					/* 사진파일이름변경 */
					String nChangeFileNm = FileUtil.renameFile(TYPE,txt_picture.getText().toString(),et_FileName.getText().toString()+txt_jpg.getText().toString());
					// The name is the typed text plus the extension shown in txt_jpg. An empty
					// return value counts as failure and leaves the path and buttons unchanged.
					if (!"".equals(nChangeFileNm)){
						imm.hideSoftInputFromWindow(et_FileName.getWindowToken(), 0);

						// Rescans the old path in "just" mode, which neither toasts nor finishes.
						// The path field is then switched to the new name before it is added to
						// the gallery, and upload becomes available.
						callBroadCast(txt_picture.getText().toString(),"just");
						txt_picture.setText(nChangeFileNm);
						galleryAddPic(txt_picture.getText().toString());
						btn_server_snd.setVisibility(View.VISIBLE);
						makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.msg_saveFileOk));
					}
				}
			}
		});
		// 서버로 전송하기.
		btn_server_snd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A positive status means some connection exists; uploading still needs a
				// confirmation in a dialog.
				int cntCon = MainActivity.networkStatus(WMCPictureViewActivity.this);

				if(cntCon > 0){
					new AlertDialog.Builder(WMCPictureViewActivity.this)
					.setTitle(getResources().getString(R.string.bt_server_snd))
					.setMessage(getResources().getString(R.string.msg_network))
					.setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendByFileManager();
						}
					}).setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();	

				}else{
					makeToast(WMCPictureViewActivity.this, getResources().getString(R.string.err_network));

				}

			}
		});
		/* 파일 삭제 */
		btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm text is prefixed with the category label from initView.
				new AlertDialog.Builder(WMCPictureViewActivity.this)
				.setTitle(getResources().getString(R.string.noti_confirm_delete))
				.setMessage(TYPE_NM+ getResources().getString(R.string.msg_q_confirm_delete))
				.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteImage();
					}
				}).setNegativeButton(getResources().getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});


		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leaves the screen without touching the file.
				makeToast(WMCPictureViewActivity.this,"이전 화면으로 이동됩니다.");
				finish();

			}
		});

	}
	/**
	 * Only an existing file is deleted. A successful delete goes through callBroadCast in "detail"
	 * mode, which toasts and closes the screen. A failed delete is only logged and the screen
	 * stays.
	 */
	private void deleteImage() {
		//	특정 디렉토리의 파일을 제거 하기
		File file = new File(txt_picture.getText().toString());
		if (file.exists()) {

			if (file.delete()) {
				Log.i(TAG, "file Deleted :" + txt_picture.getText().toString());
				//MTP설정
				callBroadCast(txt_picture.getText().toString(),"detail");
			} else {
				Log.i(TAG, "file not Deleted :" + txt_picture.getText().toString());
			}
		}
	}
	private void callBroadCast(String path,String mode) {

		Log.i(TAG, "Android Version >= 14");
		// Below Android M the whole external storage directory is scanned instead of the single
		// path. The completion callback only logs.
		MediaScannerConnection.scanFile(WMCPictureViewActivity.this, new String[] { Build.VERSION.SDK_INT < Build.VERSION_CODES.M?Environment.getExternalStorageDirectory().toString():path },null,
				new MediaScannerConnection.OnScanCompletedListener() {

					public void onScanCompleted(String path, Uri uri) {

						Log.i("ExternalStorage", "Scanned " + path + ":");

						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
		// Posting to the main looper lets the toast and finish run on the UI thread even when this
		// is called from elsewhere.
		if("detail".equals(mode)){
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					makeToast(WMCPictureViewActivity.this, TYPE_NM+getResources().getString(R.string.msg_ok_delete));  
					finish();
				}
			});
		}

	}
	private void sendByFileManager(){
		// Disabled so a second upload cannot start while one runs; onPostExecute enables it again.
		btn_server_snd.setEnabled(false);
		new SendToServerTask().execute(txt_picture.getText().toString());
	}

	/**
	 * Uploads one file and reports "OK" or "ERR" as its result.
	 */
	private class SendToServerTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			// Snapshot of the path on the UI thread, used as a fallback if the passed parameter is
			// null.
			txt_picture_file = txt_picture.getText().toString();
			mProgressDialog = new ProgressDialog(WMCPictureViewActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.msg_wait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		protected String doInBackground(String... params) {
			String response = "OK";
			String filePath = params[0]; 
			if(filePath == null) filePath = txt_picture_file;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postReq = null;
			HttpResponse httpResp = null;
			HttpEntity resEntity = null;
			InputStream isEntity = null;
			try {

				HttpParams httpParams = httpClient.getParams();
				// Allows 30 seconds to connect and 60 seconds of read inactivity.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);

				postReq = new HttpPost(FileUtil.WMC_DRIVE_SENDER_SERVER);
				// Basic auth credentials are the fixed user "MobileAdmin" and the stored token,
				// Base64-encoded without line breaks.
				String creds = "MobileAdmin:"+ PREF.getString("Token", "");
				String basicAuth = "Basic "
						+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
				postReq.setHeader("Authorization", basicAuth);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				InputStreamBody inBody = null;
				File file = new File(filePath);
				// 파일 이름 encoding
				String fName = URLEncoder.encode(file.getName(), "UTF-8");

				// The "upload" part is only added when the file exists on disk.
				if(file.exists()){
					inBody = new InputStreamBody(new FileInputStream(filePath), fName);
					builder.addPart("upload", inBody);
				}
				// add some text
				builder.addTextBody("group", "MobileAdmin");
				builder.addTextBody("type", SERVER_TYPE);

				postReq.setEntity(builder.build());

				httpResp = httpClient.execute(postReq);

				String charSet = inBody.getCharset();

				String fileName = inBody.getFilename();

				Log.i(TAG, "getCharset()=> " + charSet);

				Log.i(TAG, "getFilename()=> " + fileName);

				// Only HTTP 200 with a body counts as success. The body is read to the end and
				// discarded, so its content does not affect the result.
				if (httpResp.getStatusLine().getStatusCode() == 200) {
					resEntity = httpResp.getEntity();
					if (resEntity != null) {
						isEntity = resEntity.getContent();

						BufferedReader bReader = new BufferedReader(new InputStreamReader(isEntity, "iso-8859-1"), 8);

						while (bReader.readLine() != null) {
						}

						isEntity.close();
					} else {
						response = "ERR";
					}
				} else {
					response = "ERR";
				}
			} catch (ClientProtocolException cpe) {
				response = "ERR";
				cpe.printStackTrace();
			} catch (SocketTimeoutException ste) {
				response = "ERR";
				ste.printStackTrace();
			} catch (IOException ioe) {
				response = "ERR";
				Log.i(TAG, "IOException:"+ioe.getMessage());
				ioe.printStackTrace();
			} catch (Exception e) {
				response = "ERR";
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return response;
		}

		protected void onPostExecute(String result) {
			Log.i(TAG, "*** onPostExecute  ***");
			btn_server_snd.setEnabled(true);

			try {
				// Dismissal is wrapped so that a failure here does not crash; any exception in
				// this block is ignored.
				mProgressDialog.dismiss();
				mProgressDialog = null;

				if ( "OK".equals(result)) {
					makeToast(getApplicationContext(), getResources().getString(R.string.ok_send_server));
				} else {
					makeToast(getApplicationContext(), getResources().getString(R.string.err_send_server));
				}
			} catch (Exception ex) {

			}

		}

		/**
		 * On cancellation only the progress dialog is dismissed.
		 */
		protected void onCancelled() {
			Log.i(TAG, "*** onCancelled  ***");
			try {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception ex) {

			}
		}

	}
	/**
	 * Uses the application context, so the toast can outlive the activity; it is centered and
	 * long.
	 */
	public static void makeToast(Context context, String msg) {
		_toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}

	/**
	 * 백키로 액티비티 이동.
	 * 
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		this.finish();
	}

	/**
	 * 액티비티 시작시.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 액티비티 멈춤시.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 액티비티 종료시.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the decoded preview's pixel memory once the screen is destroyed, then requests a
		// garbage collection.
		if(rotatedScaledImage != null){
			if(!rotatedScaledImage.isRecycled())
				rotatedScaledImage.recycle();
			rotatedScaledImage = null;
			System.gc();
		}

	}

}
