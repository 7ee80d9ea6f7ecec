/*
 * Lets the user supply an image for an upload category, either by taking a photo with a camera app
 * or by picking a file through a system chooser, and then opens WMCPictureViewActivity with the
 * result. The category arrives as the "uploadGB" intent extra. It sets the screen title and is
 * copied into TYPE when a capture or chooser is launched, so onActivityResult can forward it. For
 * the camera path, m_fileUri names the target file before launch. Both values are saved and
 * restored with instance state, so a recreated activity can still use them when the result comes
 * back.
 */
package org.teltevik.mobileAdmin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WMCPictureActivity extends Activity {

    /**
     * Request codes let onActivityResult tell a camera result from a chooser result.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

    private static final int FILE_CHOSER_REQUEST_CODE = 200;
    
    private static String TAG = "WMCPictureActivity";
	
	/**
	 * A single static reference that each makeToast call replaces with the newest toast.
	 */
	private static Toast _toast; 

	/**
	 * Stays empty until the user taps a capture or chooser target, which sets it before launching.
	 */
	private String TYPE = "";
	
	private Uri m_fileUri; // file uri to store the captured image
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final String uploadGB = this.getIntent().getStringExtra("uploadGB");
		
		setContentView(R.layout.activity_picture);

		this.initView(uploadGB);
		
		this.initText(uploadGB);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // If the activity is recreated while the camera app runs, this keeps the target Uri, because
	  // the camera result carries no path and onActivityResult reads m_fileUri directly.
	  outState.putParcelable("file_uri", m_fileUri);
	  outState.putString("TYPE", TYPE);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  m_fileUri = savedInstanceState.getParcelable("file_uri");
	  TYPE = savedInstanceState.getString("TYPE");
	}
    
	/**
     * 화면 뷰를 초기화 한다.
     */
    private void initView(final String uploadGB) {
    	
    	// The layout and its button each open the same action, so there are two tap targets per
    	// action.
    	RelativeLayout cameraLayout_view = (RelativeLayout) this.findViewById(R.id.picture_Layout);
    	
    	cameraLayout_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getCameraToExternal(uploadGB);
			}
		});
    	
    	RelativeLayout filSelLayout_view = (RelativeLayout) this.findViewById(R.id.fileSel_Layout);
    	
    	filSelLayout_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getFileChooserGallery(uploadGB);
			}
		});
    	 
    	
    	Button cameraButton = (Button) this.findViewById(R.id.btn_picture);
  
    	cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getCameraToExternal(uploadGB);
			}
		});
    	Button fileSelButton = (Button) this.findViewById(R.id.btn_picture_fileSel);
    	
    	fileSelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getFileChooserGallery(uploadGB);
			}
		});

		FrameLayout goBackView 		   = (FrameLayout) this.findViewById(R.id.btn_preview);
		
		goBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {	
					onBackActivity();
			}
		});

    }
    
    /**
     * 화면 상단 텍스트를 초기화 한다.
     */
    private void initText(String uploadGB) {
    	TextView title_view = (TextView) this.findViewById(R.id.txt_title);
    	
    	String titleString = "";
    	
    	// An unknown or null category leaves the title as a leading space plus the upload word;
    	// "WMC_ETC_IMG" gives str_etc + " " + str_upload.
    	if("WMC_PICTURE_IMG".equals(uploadGB)){
    		titleString = this.getResources().getString(R.string.str_insa_pub);
    	}else if("WMC_BUILDING_IMG".equals(uploadGB)){
    		titleString = this.getResources().getString(R.string.str_thing_build);
    	}else if("WMC_ACCOUNT_IMG".equals(uploadGB)){
    		titleString = this.getResources().getString(R.string.str_account);
    	}else if("WMC_ETC_IMG".equals(uploadGB)){
    		titleString = this.getResources().getString(R.string.str_etc);
    	}else if("WMC_PERSON_IMG".equals(uploadGB)){
    		titleString = this.getResources().getString(R.string.str_oveer);
    	}
    	
    	title_view.setText(titleString + " " + this.getResources().getString(R.string.str_upload));
    }
    
    /**
     * 디바이스 카메라를 이용하여 사진 촬영한다.
     */
    private void getCameraToExternal(String uploadGB){
    	
        // The toast appears before any checks, so it shows even when no camera app starts.
        makeToast(this, this.getResources().getString(R.string.msg_pictureGally)); 
		Intent cameraIntent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// TYPE is set before the file is made, so it updates even if the capture never starts.
		TYPE = uploadGB;
		
		try {
			
			m_fileUri = getOutputMediaFileUri(uploadGB);
			
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_fileUri);
			
			 // If the folder can't be made or no app can handle the capture intent, nothing starts,
			 // and the toast above is the only feedback.
			 if (m_fileUri != null && cameraIntent.resolveActivity(this.getPackageManager()) != null) { 
		     	  startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);  
		     } 
			
		} catch (ActivityNotFoundException e) {
			// Only ActivityNotFoundException is caught here, and resolveActivity above already
			// covers the case of no matching app.
			e.printStackTrace();
		}
		
	}
	
    /**
     * 파일 선택 창을 이용하여 파일을 선택한다.
     */
	private void getFileChooserGallery(String uploadGB){
		
		// 실제 선택되고 처리 작업을 위해 구분 값 저장
		TYPE = uploadGB;
		
       	Intent intent = new Intent();
       	intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); 
        
    	// Wraps the request in a chooser titled with msg_selFileWindow, so the user picks which
    	// app supplies the file.
    	startActivityForResult(Intent.createChooser(intent,this.getResources().getString(R.string.msg_selFileWindow)), FILE_CHOSER_REQUEST_CODE);	
  	
    }
	
	/**
	 * 촬영한 이미지를 저장할 Uri를 반환 한다.
	 */
	private Uri getOutputMediaFileUri(String uploadGB){
	   	  File mediaFile = getOutputMediaFile(uploadGB);
	   	  // Passes null through when the folder can't be made; otherwise it returns a file-scheme
	   	  // Uri whose getPath is the absolute file path.
	   	  return mediaFile == null ? null : Uri.fromFile(mediaFile); 
	}
	
	/**
	 * 촬영한 이미지를 저장할 파일을 반환한다.
	 *  WMC_MOBILE_PUBLIC -> uploadGB folder(create) -> files
	 */
	private File getOutputMediaFile(String uploadGB){
		// To be safe, you should check that the SDCard is mounted
	     // using Environment.getExternalStorageState() before doing this.
	  
		StringBuffer pathBuilder = new StringBuffer();
		
		// For "WMC_ETC_IMG" this is <external root>/WMC_MOBILE_PUBLIC/WMC_ETC_IMG, one folder per
		// category.
		pathBuilder.append(Environment.getExternalStorageDirectory().getPath() + File.separator + "WMC_MOBILE_PUBLIC" + File.separator).append(uploadGB);
		
	    File mediaStorageDir = new File(pathBuilder.toString());
	    
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.
	 
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // Returns null when the folder cannot be created; then no camera is started.
	        if (! mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }
	 
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	    
	    StringBuffer nameBuilder = new StringBuffer();
	    File mediaFile;

		// The name is unique only to the second, giving, for example,
		// .../WMC_ETC_IMG/WMC_IMG_<yyyyMMdd_HHmmss>.jpg.
		nameBuilder.append(mediaStorageDir.getPath()).append(File.separator).append("WMC_IMG_").append(timeStamp).append(".jpg");
		// Only a File object is made here; the camera app writes the image through EXTRA_OUTPUT.
		mediaFile = new File(nameBuilder.toString());

	    return mediaFile;
	}
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    String filePathAndName = "";
	    
	    // if the result is OK
	    if (resultCode == RESULT_OK) {
	    	
	    	Intent intent = new Intent(this, WMCPictureViewActivity.class);
	    	
	        // Only these two codes are ever launched; for any other code the view activity would
	        // start with just TYPE.
	        switch(requestCode) {
	        
        	case CAMERA_CAPTURE_IMAGE_REQUEST_CODE:
	        	// This depends on m_fileUri still being set, either from the launch or from the
	        	// restored instance state.
	        	filePathAndName = m_fileUri.getPath();
	        	this.galleryAddPic(filePathAndName);
	        	intent.putExtra("path", filePathAndName);
				intent.putExtra("direction", "CAMERA_CAPTURE_IMAGE");
	        	break;
	        case FILE_CHOSER_REQUEST_CODE:
	        	// data.getData() is the Uri the chooser returned; FileUtil.getPath turns it into
	        	// the path string passed on.
	        	filePathAndName = FileUtil.getPath(this, data.getData());
				intent.putExtra("path", filePathAndName);
				intent.putExtra("direction", "FILE_CHOSER");
	        	break;
	        }
	        
	        // TYPE holds the category from the tap that started this request.
	        intent.putExtra("TYPE", TYPE);
	    	
			startActivity(intent);
	        
	    } else if (resultCode == RESULT_CANCELED) {
	    	// Cancelled results and any other non-OK code both get the same message, and nothing
	    	// is started.
	    	makeToast(this, "File was not taken");
	    } else {
	 
	    	makeToast(this, "File was not taken");
	    }
	}
	
	/**
	 * 이미지 저장 갱신
	 */
	private void galleryAddPic(String filePathAndName) {
		
	    Log.i(TAG, "Android Version >= 14");
	    	
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    // Sends m_fileUri rather than the path argument, asking the media scanner to index the new
	    // photo so gallery apps can list it.
	    mediaScanIntent.setData(m_fileUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	
	
	/**
	 * 화면 뒤로 이전 화면으로 이동한다.
	 */
	private void onBackActivity(){
		this.finish();
	}
	
	/**
	 * 주어진 메세지를 토스트 뷰를 이용하여 보여 준다.
	 * @param context
	 * @param message
	 */
	public static void makeToast(Context context, String message){
		// Uses the application context, so the toast does not keep a reference to the calling
		// activity.
		_toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
		_toast.setGravity(Gravity.CENTER, 0, 0);
		_toast.show();
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		this.onBackActivity();
	}
	
	/**
	 * These lifecycle overrides only log the state change.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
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

}
