/*
 * All state is static and guarded by the class lock: open, close, deleteLogs and save are
 * synchronized, so no line is ever written to a writer that is being closed. Callers use i, w or
 * e; each sends the line to Android's log and then to save, which writes one time-stamped line and
 * flushes it.
 */
package com.zallatia.device.audiojack;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. Lines go to Android's log (info lines only while verbose logging is on) and,
 * while a log file is open, to that file in the app's storage.
 */
public class UMLog {

	private static boolean verbose = false;
	private static Writer writer;
	private static File logFile;

	public static synchronized void setEnableVerbose(boolean enable) {
		verbose = enable;
	}

	/**
	 * Starts saving lines to a new file dir/prefix + time stamp + ".txt"; any file already open
	 * is closed first. A file that cannot be opened leaves saving off.
	 */
	public static synchronized void open(File dir, String prefix) {
		// Closing first means two calls to open never leave an earlier writer open, and a null dir
		// therefore turns saving off.
		close();
		if (dir == null)
			return;
		try {
			if (!dir.exists() && !dir.mkdirs())
				return;
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
			logFile = new File(dir, prefix + stamp + ".txt");
			// Opened in append mode; with the millisecond stamp in the name, each open normally
			// gets its own file.
			writer = new FileWriter(logFile, true);
		} catch (IOException e) {
			Log.w("UMLog", "cannot open log file: " + e);
			// Clearing both fields keeps save from writing to a file that failed to open.
			writer = null;
			logFile = null;
		}
	}

	public static synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				Log.w("UMLog", "cannot close log file: " + e);
			}
		}
		writer = null;
		logFile = null;
	}

	/** Deletes the files in dir whose names start with prefix; returns how many were deleted. */
	public static synchronized int deleteLogs(File dir, String prefix) {
		if (dir == null || prefix == null)
			return 0;
		File[] files = dir.listFiles();
		if (files == null)
			return 0;
		int deleted = 0;
		for (File f : files) {
			if (f.isFile() && f.getName().startsWith(prefix)) {
				// Closing before deleting stops later lines from going to a file that is gone;
				// saving then stays off until open is called again.
				if (logFile != null && f.getAbsoluteFile().equals(logFile.getAbsoluteFile()))
					close();
				if (f.delete())
					deleted++;
			}
		}
		return deleted;
	}

	private static synchronized void save(String level, String tag, String msg) {
		if (writer == null)
			return;
		try {
			String stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			writer.write(stamp + " " + level + "/" + tag + ": " + msg + "\n");
			// Flushing after every line keeps the file current even if the process dies.
			writer.flush();
		} catch (IOException e) {
			Log.w("UMLog", "cannot write log file: " + e);
		}
	}

	public static void i(String tag, String msg) {
		// verbose gates only Android's info output; the file still gets every info line.
		if (verbose)
			Log.i(tag, String.valueOf(msg));
		save("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
		save("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		save("E", tag, msg);
	}
}
