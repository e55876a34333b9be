package com.sydabex.anywhere.activities.smartphone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.sydabex.common.util.ANWDebug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The file of a document picked for upload: a file Uri is the file itself; the content of any
 * other Uri is copied into the app's cache, under the document's name.
 */
public class ANWFilePath {
	private static final String TAG = "ANWFilePath";

	/** The kinds of documents that the conference server can show. */
	private static final List<String> EXTENSIONS = Arrays.asList(
			"jpg", "jpeg", "png", "gif", "bmp", "pdf", "txt", "doc", "docx", "ppt", "pptx", "pps", "ppsx", "xls", "xlsx");

	/** Null when the content cannot be read. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			File file = new File(context.getCacheDir(), displayName(context, uri));
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			OutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (Exception e) {
				in.close();
				throw e;
			}
			try {
				byte[] chunk = new byte[8192];
				int read;
				while ((read = in.read(chunk)) != -1) {
					out.write(chunk, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			return null;
		}
	}

	public static boolean checkExtension(String path) {
		if (path == null || path.lastIndexOf('.') < 0) {
			return false;
		}
		return EXTENSIONS.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	private static String displayName(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return new File(cursor.getString(0)).getName();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		String last = uri.getLastPathSegment();
		return last != null ? new File(last).getName() : "upload";
	}
}
