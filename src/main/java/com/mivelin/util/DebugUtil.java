package com.mivelin.util;

import android.os.Environment;

import com.mivelin.app.App;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.util.gpx.GpxActivityParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Helpers that load a GPX track and pass its points to a callback.
 */
public class DebugUtil {

	/**
	 * Imports a GPX route from a raw resource
	 * 
	 * @param resourceId
	 * @param callback
	 */
	public static void importRoute(int resourceId, final DebugCallback callback) {
		final InputStream fileInputStream = App.me.getResources().openRawResource(resourceId);
		importRoute(fileInputStream, callback);
	}

	/**
	 * Imports a GPX route from a file relative to the external storage directory
	 * 
	 * @param filePath
	 * @param callback
	 */
	public static void importRoute(String filePath, final DebugCallback callback) {
		// filePath is relative to external storage. A missing file only prints a stack trace, and
		// the callback is never called.
		String tempPath = Environment.getExternalStorageDirectory() + "/" + filePath;
		File file = new File(tempPath);
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			importRoute(fileInputStream, callback);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void importRoute(final InputStream fileInputStream,
			final DebugCallback callback) {
		// Parse the GPX data on a background thread
		try {
			// onImportFinished runs on this new thread, not the caller's. The catch covers only
			// creating and starting the thread, not failures inside run().
			Thread testGpxParsingThread = new Thread() {
				@Override
				public void run() {
					GpxActivityParser parser = new GpxActivityParser();
					TrackingActivity activity = parser.parseXMLString(fileInputStream);
					callback.onImportFinished(activity.trackPoints);
				};
			};
			testGpxParsingThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface DebugCallback {
		public void onImportFinished(ArrayList<TrackPoint> trackPoints);
	}
}
