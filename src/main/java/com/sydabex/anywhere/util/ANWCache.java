/*
 * Stores picture bytes as files in the app's private internal storage and reads them back as
 * bitmaps, using the picture name as the file name. GetPicture hands the opened stream to the
 * ImageController singleton to build the bitmap. GetPicture turns a missing file, an empty file or
 * an I/O error into null; the other methods only log their errors. ClearCache removes every file
 * the context lists, not just those written by SavePicture.
 */
package com.sydabex.anywhere.util;

import android.content.Context;
import android.util.Log;

import com.sydabex.anywhere.controllers.ImageController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ANWCache {

	private static final String TAG = "ANWCache";

	public static ImageController.BitmapWithKey GetPicture(Context context, String PictureName) {
		String path = PictureName;
		FileInputStream fs = null;
		try {
			fs = context.openFileInput(path);
			if (fs != null) {
				// An existing file of zero bytes gives null here instead of being passed to
				// createBitmap.
				if (fs.available() > 0) {
					// The picture name is passed as both the second and the third argument.
					return ImageController.getInstance().createBitmap(fs, PictureName, PictureName);
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// The stream is closed on every return path, only after createBitmap has returned.
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			}
		}
	}

	public static void SavePicture(Context context, String PictureName, byte[] _Bytes) {
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE overwrites any existing file with the same name, so saving a picture
			// twice keeps only the last bytes.
			outputStream = context.openFileOutput(PictureName, Context.MODE_PRIVATE);
			outputStream.write(_Bytes);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "" + e);
		} catch (IOException e) {
			Log.e(TAG, "" + e);
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			}
		}
	}

	/**
	 * Returns nothing and only logs each file name at verbose level.
	 */
	public static void GetCacheList(Context context) {
		final String files[] = context.fileList();
		for (String file : files) {
			Log.v(TAG, file);
		}
	}
	public static void DeletePicture(Context context, String PictureName) {
		try {
			context.deleteFile(PictureName);

		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}
	public static void ClearCache(Context context) {
		try {
			Log.v(TAG, "Cache files number: " + context.fileList().length);
			// All names are gathered first and deleted in a second pass.
			List<String> filesToDelete = new ArrayList<String>();
			for (String file : context.fileList()) {
				Log.d(TAG, file);
				filesToDelete.add(file);


			}
			for (String file : filesToDelete) {
				context.deleteFile(file);
			}
			// The directory is listed again after deleting, so the log reports whether any file
			// survived the deletes.
			if (context.fileList().length > 0) {
				Log.v(TAG, "Cache has not been cleared entirely");
			} else {
				Log.v(TAG, "Cache has been cleared entirely");
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}


}
