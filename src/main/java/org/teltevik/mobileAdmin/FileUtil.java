package org.teltevik.mobileAdmin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the photo drive: the server's drive addresses, dates, paths, file details and renames.
 */
public class FileUtil {

	/** Answers the number of days that photos are kept. */
	public static final String WMC_DRIVE_DELETE_DATA_URL = CommonAdmin.SERVER_URL + "wmcDriveDeleteData";

	/** Receives the multipart upload of a photo or file. */
	public static final String WMC_DRIVE_SENDER_SERVER = CommonAdmin.SERVER_URL + "wmcDriveUpload";

	/**
	 * Returns now moved by amount days; the callers' unit is "D".
	 */
	public static Date addDate(int amount, String tag, String unit) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, amount);
		Log.d(tag, "addDate " + amount + unit + " = " + cal.getTime());
		return cal.getTime();
	}

	/**
	 * The file path behind a file Uri, or behind a content Uri whose provider gives its data
	 * column; null otherwise.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * {extension, path, size text, file name} of a file, or null when there is no such file.
	 */
	public static String[] getFileInfo(String path) {
		if (path == null) return null;
		File file = new File(path);
		if (!file.isFile()) return null;

		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0) ? name.substring(dot + 1) : "";
		return new String[] { extension, file.getPath(), sizeText(file.length()), name };
	}

	private static String sizeText(long bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/**
	 * Moves the file to newName in the folder of its category and returns the new path, or "" when
	 * it can't be moved.
	 */
	public static String renameFile(String type, String path, String newName) {
		File from = new File(path);
		File to = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
				+ "WMC_MOBILE_PUBLIC" + File.separator + type, newName);
		return (from.isFile() && from.renameTo(to)) ? to.getPath() : "";
	}
}
