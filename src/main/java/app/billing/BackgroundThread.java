/*
 * Provides a HandlerThread that, once its looper is ready, sets its own priority from settings and
 * publishes a Handler for its looper as Util.backgroundHandler.
 */
package app.billing;

import android.os.Handler;
import android.os.HandlerThread;

public final class BackgroundThread extends HandlerThread {
	public BackgroundThread(String name) {
		super(name);
	}

	@Override
	public void onLooperPrepared() {
		super.onLooperPrepared();
		// Thread.setPriority throws IllegalArgumentException if the stored value is outside 1 to
		// 10.
		Thread.currentThread().setPriority(Settings2.getInstance().getInt(Settings2.SettingKey.EXPT_BACKGROUND));
		// Takes the looper from Util.backgroundThread rather than from this, so Util must assign
		// the field before starting the thread, as runDelayed and postBackground do.
		Util.backgroundHandler = new Handler(Util.backgroundThread.getLooper());
	}
}
