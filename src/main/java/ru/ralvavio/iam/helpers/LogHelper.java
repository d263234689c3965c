/*
 * Logs messages through java.util.logging to a FileHandler when one is set, flushing after each
 * record; only i also writes to Android's logcat. d is recorded at INFO level, the same as i.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.util.Log;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogHelper {
	
	private static FileHandler sFileHandler;
	private static final String LOG_PATH = "/iAm/logs/log.txt";
	private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;
	
	
	public static void init(Context context) {
	}
	
	private static void logMessage(Level level, String tag, String msg) {
		// With no handler set the file step does nothing, so w, e, d and v then produce no output
		// at all.
		if (sFileHandler != null) {
			LogRecord logRecord = new LogRecord(level, tag + ": " + msg);
			sFileHandler.publish(logRecord);
			sFileHandler.flush();
		}
	}
	
	public static void i(String tag, String msg) {
		logMessage(Level.INFO, tag, msg);
		Log.i(tag, msg);
	}
	
	public static void d(String tag, String msg) {
		logMessage(Level.INFO, tag, msg);
	}
	
	public static void w(String tag, String msg) {
		logMessage(Level.WARNING, tag, msg);
	}
	
	public static void e(String tag, String msg) {
		logMessage(Level.SEVERE, tag, msg);
	}
	
	public static void v(String tag, String msg) {
		logMessage(Level.FINEST, tag, msg);
	}
	
}
