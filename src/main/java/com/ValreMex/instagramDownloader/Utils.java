/*
 * Static helpers: one fetches an image from a URL and decodes it to a Bitmap, giving null after
 * printing the stack trace on any exception; the other broadcasts a media-scanner request for a
 * file path so the file gets indexed.
 */
package com.ValreMex.instagramDownloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	/**
	 * Not set in this class; the tests read it to find saved files, and one points it at a file to
	 * make a save fail.
	 */
	static String folder_path;

	static Bitmap getBitmapFromURL(String src) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src)
					.openConnection();
			InputStream input = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static void galleryAddPic(Context context, String path) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}
}
