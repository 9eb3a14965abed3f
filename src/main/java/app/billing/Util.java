/*
 * Shared helpers and global state for the app: main and background handlers, a single current
 * dialog, a thread pool, sounds, resource strings and version checks. Work is sent to the UI
 * thread through runOnUiThread, or to the background thread through postBackground or runDelayed.
 * Both start the BackgroundThread lazily and fall back to the executor, and every task is wrapped
 * in SafeRunnable so exceptions are logged instead of propagating. Dialogs share the static dialog
 * field: each new dialog first closes the previous one.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {

	public static MimeVexApp app;
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	public static Handler backgroundHandler;
	public static HandlerThread workerThread;
	public static SoundPool soundPool = null;
	public static int streamId, soundId;
	/**
	 * Holds the single dialog that showConfirmDialog and AlertRunnable create and that
	 * dismissDialog closes.
	 */
	public static AlertDialog dialog;
	public static boolean debugBuild;
	public static ToneGenerator toneGenerator;
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static boolean enabled = true;
	public static HandlerThread backgroundThread;
	public static long lastActionTime = 0;
	public static int retryCount = 0;
	public static boolean signatureMismatch;
	public static long certificateTime;
	public static String signatureHash;

	public static Context setUserLanguage(Context context) {
		try {
			Logger.logDebug("Util", "settingUserLanguage: for context " + context);
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			Locale loc = conf.getLocales().get(0);
			String targetLanguage = Settings2.getInstance().getString(Settings2.SettingKey.LOCALE);
			Log.d("Util", "setUserLanguage  language code is: " + targetLanguage);
			// check if the sysLocale does not equal the desired locale
			if (!"".equals(targetLanguage) && !loc.getLanguage().equals(targetLanguage)) {
				Configuration config = new Configuration(res.getConfiguration());
				Locale locale = new Locale(targetLanguage);
				// Also changes the JVM-wide default locale, which affects later String.format and
				// date formatting.
				Locale.setDefault(locale);
				config.setLocale(locale);
				res.updateConfiguration(config, res.getDisplayMetrics());
				// Callers must use the returned context; the context passed in is only returned
				// unchanged when no change was needed or an error occurred.
				return context.createConfigurationContext(config);
			}
		} catch (Exception e) {
			Logger.logError("Util", "setUserLanguage: ", e);
		}
		return context;
	}

	public static int hashBytes(byte[] bytes) {
		// Requires a non-empty array. First XORs all bytes into b, then takes 4 bytes from the
		// middle, XORs each with b and packs them little-endian. For 10 bytes the start index is
		// (10-4)/2 = 3, so bytes 3 to 6 are used.
		byte b = bytes[0];
		for (int i = 1; i < bytes.length; i++) {
			b ^= bytes[i];
		}

		byte[] result = new byte[4];
		int start = Math.max(0, (bytes.length - result.length) / 2);
		for (int i = 0; i < result.length; i++) {
			// Arrays shorter than 4 leave the upper result bytes at zero.
			if (i + start >= bytes.length) break;
			result[i] = (byte) (bytes[i + start] ^ b);
		}

		return (result[0] & 0xFF | (result[1] & 0xFF) << 8
				| (result[2] & 0xFF) << 16 | (result[3] & 0xFF) << 24);
	}

	public static void runDelayed(Runnable r, long delay) {
		try {
			if (backgroundThread == null)
				(backgroundThread = new BackgroundThread("TMe-bckgrd")).start();
			// backgroundHandler is assigned only after the new thread's looper is prepared, so a
			// call made just after start can throw here. The catch then sleeps on a pooled thread
			// for the same delay.
			backgroundHandler.postDelayed(new SafeRunnable(r), delay);
		} catch (Exception ex) {
			executeAsync(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(delay);
						r.run();
					} catch (Exception ex) {
						Logger.logThrowable("Util", ex);
					}
				}
			});
		}
	}

	public static final String format(int resId, Object... args) {
		String ret = getString(resId);
		try {
			// If the format string and arguments don't match, the unformatted resource string is
			// returned.
			ret = String.format(ret, args);
		} catch (Exception ex) {
		}
		return ret;
	}

	public static String getVersionSegments(String conf) {
		String version = "", matchedValue = null;
		try {
			version = MimeVexApp.instance.getRemoteConfigValue(conf);
			int count = 0;
			// the first digit gives the stride; non-digits before it shift the start
			for (char c : version.toCharArray()) {
				int matchedCode = -1;
				try {
					matchedCode = Integer.parseInt(String.valueOf(c));
				} catch (NumberFormatException ex) {
					count++;
				}
				if (matchedCode != -1) {
					for (int i = 1; i < 4; i++) {
						matchedValue = (matchedValue == null ? "" : matchedValue + ".") + version.charAt(matchedCode * i + count);
					}
					break;
				}
			}

		} catch (Exception ex) {
			Logger.logError("Util", "getVS", ex);
		}
		return matchedValue != null ? matchedValue : "";
	}

	public static void showToast(final String message) {
		Activity activity = MimeVexApp.instance.currentActivity;
		if (activity != null) {
			if (activity instanceof Alertable) {
				((Alertable) activity).showToast(message);
			} else
				runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
		}
	}

	public static boolean isVersionAtMost() {
		// compareTo compares character by character, not by number. An empty segment string makes
		// this false, because "1.0.8" sorts after "".
		return AppConfig.version.compareTo(getVersionSegments("ev")) <= 0;
	}

	public static boolean isVersionEqual() {
		return AppConfig.version.compareTo(getVersionSegments("kv")) == 0;
	}

	public static boolean isVersionAtLeast() {
		// Uses the same <= 0 test as isVersionAtMost, against the "wv" value.
		return AppConfig.version.compareTo(getVersionSegments("wv")) <= 0;
	}

	public static class SafeRunnable implements Runnable {
		public final Runnable r;

		public SafeRunnable(Runnable r) {
			this.r = r;
		}

		@Override
		public void run() {
			try {
				r.run();
			} catch (Exception e) {
				// Catches only Exception, so an Error still propagates to the thread that runs
				// this.
				Logger.logThrowable("Util RunOnUiThread", e);
			}
		}
	}

	public static void postBackground(Runnable r) {
		try {
			if (backgroundThread == null)
				(backgroundThread = new BackgroundThread("TMe-bckgrd")).start();
			backgroundHandler.post(new SafeRunnable(r));
		} catch (Exception e) {
			executeAsync(r);
		}
	}

	public static void runOnUiThread(Runnable r) {
		if (r != null) {
			// On the main thread the task runs at once, inside this call. From any other thread it
			// is queued, so order against the caller's next steps differs between the two cases.
			if (Looper.getMainLooper().isCurrentThread()) {
				try {
					r.run();
				} catch (Exception e) {
					Logger.logThrowable("Util RunOnUiThread", e);
				}
			} else {
				mainHandler.post(new SafeRunnable(r));
			}
		}
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static final String format(String format, Object... args) {
		String ret = format;
		try {
			ret = String.format(format, args);
		} catch (Exception ex) {
		}
		return ret;
	}

	public static float parseFloatBetween(String source, String start, String stop) {
		try {
			int ndx = source.indexOf(start);
			if (ndx >= 0) {
				ndx += start.length();
				int end = source.indexOf(stop, ndx);
				// With no stop marker the number runs to the end of the string. For example,
				// "alt:12.5;x" with "alt:" and ";" gives 12.5, and a missing start marker or bad
				// number gives 0.
				return Float.valueOf(source.substring(ndx, end == -1 ? source.length() : end));
			}
		} catch (Exception e) {
			Logger.logThrowable("Util", e);
		}
		return 0;
	}

	public static String getString(int resId) {
		return app.getString(resId);
	}

	public static String getAppSignatureHash() {
		int hash = -1;
		try {
			hash = hashBytes(app.getPackageManager().getPackageInfo(
					app.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
		} catch (Exception e) {
			Logger.logThrowable("Util", e);
		}
		// A failed lookup leaves hash at -1, which gives "1". Base 36 gives a short
		// digit-and-letter string.
		return Integer.toString(Math.abs(hash), 36);
	}

	public static String computeSignatureHash(byte[] bytes) {
		return Integer.toString(Math.abs(hashBytes(bytes)), 36);
	}

	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
			;
			dialog = null;
		}
	}

	public static boolean isContextAlive(Context ctx) {
		if (ctx instanceof Activity) {
			Activity activity = (Activity) ctx;
			// An Activity counts as alive only if it is neither finishing nor destroyed. Any other
			// context counts as alive if it is non-null.
			return !(activity.isFinishing() || activity.isDestroyed());
		}
		return ctx != null;
	}

	public static void showConfirm(final int title, final int message, final Runnable yesAction, final Runnable noAction) {
		showConfirmDialog(title, getString(message), yesAction, noAction);
	}

	public static void showConfirmDialog(final int title, final String message, final Runnable yesAction, final Runnable noAction) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(app.currentActivity);
				builder.setTitle(title)
						.setMessage(message);
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Button actions go through runOnUiThread, which ignores null, so a null
						// action simply closes the dialog.
						runOnUiThread(noAction);
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						runOnUiThread(yesAction);
					}
				});
				dialog = builder.create();
				dialog.show();
			}
		});
	}

	public static void showAlert(final String title, final String text, final String button, final Runnable positiveRun, final Runnable negativeRun) {
		runOnUiThread(new AlertRunnable(button,
				positiveRun, negativeRun, title, text));
	}

	public static void showOkDialog(final int title, final int message) {
		final String msg = getString(message), t = getString(title), ok = getString(R.string.ok);
		runOnUiThread(new AlertRunnable(ok,
				null, null, t, msg));
	}

	public static void releaseThreads() {
		try {
			// Each quit is in its own try block, so a missing thread does not stop the other from
			// being released. The next postBackground or runDelayed call creates a new background
			// thread.
			backgroundHandler = null;
			backgroundThread.quit();
			backgroundThread = null;
		} catch (Exception e) {
		}

		try {
			workerThread.quit();
			workerThread = null;
		} catch (Exception e) {
		}
	}

	public static void vibrate() {
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			v.vibrate(500);
		}
	}

	public static void toggleSound(boolean on) {
		try {
			if (on) {
				if (Settings2.getInstance().getBoolean(Settings2.SettingKey.AUDIBLE_NOTIFICATIONS)) {
					// The loop value 5 plays the sound 6 times. The stream id is kept so
					// toggleSound(false) can stop it. Vibration happens whatever the sound
					// setting.
					streamId = soundPool.play(soundId, 0.6f, 0.6f, 0, 5, 1f);
				}

				vibrate();
			} else if (streamId != 0)
				soundPool.stop(streamId);
		} catch (Throwable ex) {
			Logger.logThrowable("Util", ex);
		}
	}

	public static void playTone(boolean on) {
		try {
			if (Settings2.getInstance().getBoolean(Settings2.SettingKey.AUDIBLE_NOTIFICATIONS))
				toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, on ? 1000 : 200);
			if (on)
				vibrate();
		} catch (Throwable ex) {
			Logger.logThrowable("Util", ex);
		}
	}

	public static File getVideoDirectory() {
		File dir = new File(Settings2.getInstance().getString(Settings2.SettingKey.STORAGE_DIR));
		File tmDir = new File(dir, "MimeVex Videos");
		// The result of mkdirs is not checked, so the path is returned even if the directory could
		// not be created.
		tmDir.mkdirs();
		return tmDir;
	}

	public static void executeAsync(Runnable command) {
		executor.execute(new SafeRunnable(command));
	}

	public static void showToastResource(int message) {
		showToast(getString(message));
	}
}
