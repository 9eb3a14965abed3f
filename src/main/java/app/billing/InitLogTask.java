/*
 * Logs one analytics event that records the app version and whether this is a debug build.
 */
package app.billing;

public final class InitLogTask implements Runnable {
	@Override
	public void run() {
		// The separator marks the build type: a release build of version 1.0.8 logs "INIT_1_0_8"
		// and a debug build logs "INIT-1_0_8".
		Logger.logEvent(new StringBuilder("INIT").append(Util.debugBuild ? "-" : "_").append(AppConfig.version.replace('.', '_')).toString());
	}
}
