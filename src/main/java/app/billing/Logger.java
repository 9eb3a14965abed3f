/*
 * Routes diagnostics to logcat, Firebase Analytics, Crashlytics and, when the WRITE_LOG setting is
 * on, a text file. setAnalytics must run first: it stores the analytics instance and registers the
 * settings listener that keeps the file-logging flag current. Errors go through logError, which
 * feeds both a Crashlytics log line and a non-fatal report, then optionally calls appendToLogFile.
 * The log file and its writer are shared static state, and every access goes through the
 * synchronized appendToLogFile.
 */
package app.billing;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.measurement.internal.EventLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.common.WriteNonFatalTask;
import com.google.firebase.crashlytics.internal.common.WriteToLogTask;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	public static FirebaseAnalytics analytics;
	/**
	 * Only the WRITE_LOG listener added in setAnalytics changes this flag; until that listener
	 * fires, the flag stays false and nothing goes to the file.
	 */
	public static boolean enabled;
	public static Writer writer;
	public static File logFile;
	public static DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static void logError(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
		t.printStackTrace();
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		String line = tag + " E: " + message + " - " + t.getMessage();
		CrashlyticsCore core = crashlytics.core;
		// Elapsed milliseconds since core.startTime are passed with the line instead of a wall-clock time.
		long elapsed = System.currentTimeMillis() - core.startTime;
		CrashlyticsController logController = core.controller;
		// The log line and the non-fatal report are each submitted to Crashlytics' own background
		// worker, so this call does not wait for disk I/O.
		logController.backgroundWorker.submit(new WriteToLogTask(logController, elapsed, line));
		CrashlyticsController reportController = FirebaseCrashlytics.getInstance().core.controller;
		Thread thread = Thread.currentThread();
		Date date = new Date();
		reportController.backgroundWorker.submit(new WriteNonFatalTask(reportController, date, t, thread));
		if (enabled) {
			appendToLogFile(tag, message, t);
		}
	}

	public static void logEvent(String message) {
		// The event carries no parameters. Everything is inside a catch of Throwable, so a call
		// made before setAnalytics, while analytics is null, only prints a stack trace.
		Bundle bundle = Bundle.EMPTY;
		try {
			FirebaseAnalytics analytics = Logger.analytics;
			// Depending on analytics.logDirectly, the event goes either straight to its event
			// logger or through the measurement service with the current wall-clock time.
			if (analytics.logDirectly) {
				analytics.eventLogger.logEvent(null, message, bundle, false, true, null);
			} else {
				EventLogger measurement = analytics.measurementService.getEventLogger();
				measurement.logEvent("app", message, bundle, false, true, System.currentTimeMillis());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void setAnalytics(FirebaseAnalytics analytics) {
		Settings2.getInstance().listeners.addListener((settings, key) -> {
			if (key == Settings2.SettingKey.WRITE_LOG)
				enabled = settings.getBoolean(key);
		}, new Settings2.SettingKey[]{Settings2.SettingKey.WRITE_LOG});
		Logger.analytics = analytics;
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logThrowable(String tag, Throwable t) {
		logError(tag, t.getMessage(), t);
	}

	/**
	 * Builds an exception only to capture the caller's stack. The first argument becomes the log
	 * tag and the second becomes both the message and the exception text.
	 */
	public static void logStackTrace(String message, String msg) {
		RuntimeException t = new RuntimeException(msg);
		t.fillInStackTrace();
		logError(message, msg, t);
	}

	synchronized public static void appendToLogFile(String tag, String message, Throwable t) {
		// Rotates at 5 MiB by closing and deleting the current file. The code below then opens a
		// new file whose name comes from the current time.
		if (logFile != null && logFile.length() > 5 * 1024 * 1024) {
			try {
				writer.close();
				logFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer = null;
		}
		try {
			if (writer == null) {
				File dir = Util.getVideoDirectory();
				String fileName = "log." + AppConfig.fileNameFormat.format(new Date()) + ".txt";
				logFile = new File(dir, fileName);
				// A name clash can occur only within the same second. In that case the older file
				// is deleted rather than appended to.
				if (logFile.exists())
					logFile.delete();
				writer = new FileWriter(logFile);
			}
			StringBuffer sb = new StringBuffer(timeFormat.format(new Date()));
			sb.append(" ").append(tag).append(":").append(message).append("\n");
			// Walks the cause chain, writing each throwable's class, message and stack. It stops
			// at a null cause or a cause that points back to itself.
			while (t != null) {
				sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage() + "").append("\n");
				for (StackTraceElement te : t.getStackTrace())
					sb.append(te.toString()).append("\n");
				if (t.getCause() != null && t.getCause() != t) {
					sb.append("\nCause:\n");
					t = t.getCause();
				} else {
					t = null;
				}
			}
			writer.write(sb.toString());
			// Flushing after every entry puts each entry on disk before the next one is written.
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

}
