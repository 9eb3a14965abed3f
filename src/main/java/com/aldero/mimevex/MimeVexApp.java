/*
 * Application subclass that, at process start, sets up Firebase analytics, crash reporting and
 * remote config, loads notification sounds into Util's shared statics, checks the app's own
 * signing certificate, and builds the drone controller, input handler and frame extractor that
 * other code reaches through the static instance. Remote config gets a 600-second minimum fetch
 * interval, a map of string PID defaults, then a fetch-and-activate request, and every known key
 * is logged. The watchdog loop runs on a background thread once per wall-clock second, checking
 * the drone connection and committing settings. Screen-recording state is held in public fields
 * and torn down by stopScreenRecording.
 */
package com.aldero.mimevex;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import app.billing.InitLogTask;
import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.control.InputHandler;
import app.drone.TelloDrone;
import app.media.codec.FrameExtractor;
import app.media.codec.VideoRecorder;
import app.tracking.tester.Tracker;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.NoOpContinuation;
import com.google.firebase.remoteconfig.RemoteConfigComponent;
import com.google.firebase.remoteconfig.SetConfigSettingsTask;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;
import com.google.firebase.remoteconfig.internal.FirebaseRemoteConfigValueImpl;
import com.aldero.tellomea.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MimeVexApp extends Application {

    /**
     * Set in onCreate, so static access before the application is created sees null.
     */
    public static MimeVexApp instance = null;
    public boolean enabled;

    public Tracker tracker;
    public FirebaseRemoteConfig remoteConfig;

    /**
     * Only the resume callback below assigns it, and no other lifecycle event clears it, so it can
     * refer to an activity that has since paused.
     */
    public Activity currentActivity;
    public TelloDrone sessionController;
    public InputHandler dispatcher;
    public FrameExtractor frameExtractor;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Read by stopScreenRecording for the toast and the media scan, so it must be set whenever
     * mediaRecorder is.
     */
    public File recordingFile = null;

    /**
     * Identity of the running loop: the loop continues only while this field still refers to it,
     * so setting it to null or to another Runnable ends the old loop after its current sleep.
     */
    public Runnable watchdog;
    public Thread releaseThread = null;

    public MediaRecorder mediaRecorder;
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;

    public boolean recordAudioGranted;
    public VirtualDisplay virtualDisplay;
    public FirebaseAnalytics analytics;

    /**
     * Static, so the anonymous loop can call it with the captured app; any exception from the
     * connection check or the commit is logged here and does not reach the loop.
     */
    public static void runWatchdog(MimeVexApp thisApp) {
        try {
            thisApp.sessionController.checkConnection();
            // The synchronous commit runs on the watchdog thread rather than the UI thread.
            Settings2.getInstance().preferences.edit().commit();
        }
        catch (Exception e) {
            Logger.logError("MimeVexApp", "doWatchdog", e);
        }
    }

    public void onCreate() {
        super.onCreate();
        // Published first, so later steps of onCreate can go through MimeVexApp.instance, as the
        // defaults step does.
        instance = this;

        analytics = FirebaseAnalytics.getInstance(this);
        // Called only to initialise crash reporting; the returned instance is not kept.
        FirebaseCrashlytics.getInstance();

        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        firebaseApp.checkNotDeleted();
        // checkNotDeleted throws if the Firebase app was deleted, before the default-namespace
        // config is taken from the component runtime.
        remoteConfig = firebaseApp.componentRuntime.get(RemoteConfigComponent.class).get(RemoteConfigComponent.DEFAULT_NAMESPACE);
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        // In seconds: fetches closer together than ten minutes are answered from cache.
        settingsBuilder.minimumFetchInterval = 600L;
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings(settingsBuilder, null);
        // Settings are applied on remote config's executor; the returned task is not awaited.
        Tasks.call(remoteConfig.executor, new SetConfigSettingsTask(remoteConfig, settings));

        // Must be set before the audio and signature block, which reads Util.app.
        Util.app = this;
        try {
            // Volume 60 on ToneGenerator's 0 to 100 scale, on the notification stream.
            Util.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most five sounds can play at the same time.
            Util.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(5).build();
            Util.soundPool.load(Util.app, R.raw.click_mp3, 1);
            Util.soundPool.load(Util.app, R.raw.camera_mp3, 1);
            // Only the id of the third sound is stored; the first two are loaded without keeping
            // their ids.
            Util.soundId = Util.soundPool.load(Util.app, R.raw.warner_mp3, 1);

            // compare the signing certificate's start date with the expected ones
            Signature[] signatures = Util.app.getPackageManager()
                    .getPackageInfo(Util.app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Having no signatures at all counts as a mismatch.
            if (signatures == null || signatures.length == 0) {
                Util.signatureMismatch = true;
            } else {
                // Only the first signature is examined.
                byte[] certificateBytes = signatures[0].toByteArray();
                ByteArrayInputStream stream = new ByteArrayInputStream(certificateBytes);
                try {
                    Util.certificateTime = ((X509Certificate) CertificateFactory.getInstance("x509").generateCertificate(stream))
                            .getNotBefore().getTime();
                    Util.signatureHash = Util.computeSignatureHash(certificateBytes);
                    // The notBefore time in milliseconds must equal one of two fixed values; any
                    // other value, like a certificate that fails to parse, sets the mismatch flag.
                    if (Util.certificateTime != 1545000680000L && Util.certificateTime != 1583146376000L) {
                        Util.signatureMismatch = true;
                    }
                } catch (CertificateException e) {
                    Util.signatureMismatch = true;
                }
            }
            // Logging setup is deferred by half a second.
            Util.runDelayed(new InitLogTask(), 500L);
        } catch (Throwable e) {
            // Any failure here, such as a missing resource, skips the rest of the block, including
            // the delayed log task.
            Logger.logThrowable("Util", e);
        }
        Util.enabled = !Util.isVersionAtMost();

        Logger.setAnalytics(analytics);

        Map<String, Object> defaults = new HashMap<>();
        // Each PID value is one string of space-separated NAME:number pairs; the N and D sets
        // differ only in pitch MAX and roll P.
        defaults.put("PID_THROTTLE_N", "P:0.7 I:0.2 D:0.5 MAX:0.5 MIN:-1 DF:0.4 OF:0");
        defaults.put("PID_YAW_N", "P:0.9 I:0.2 D:0.1 MAX:0.7 MIN:-0.7 DF:0.6 OF:0.3");
        defaults.put("PID_PITCH_N", "P:0.9 I:0.4 D:0.6 MAX:0.7 MIN:-1 DF:0.8 OF:0.3");

        defaults.put("PID_ROLL_N", "P:0.7 I:0.2 D:0.4 MAX:1 MIN:-1 DF:0.4 OF:0");
        defaults.put("PID_TERRAIN_N", "P:2.5 I:0.5 D:0.55 MAX:1 MIN:-1 DF:0.5 OF:0");

        defaults.put("PID_THROTTLE_D", "P:0.7 I:0.2 D:0.5 MAX:0.5 MIN:-1 DF:0.4 OF:0");
        defaults.put("PID_YAW_D", "P:0.9 I:0.2 D:0.1 MAX:0.7 MIN:-0.7 DF:0.6 OF:0.3");
        defaults.put("PID_PITCH_D", "P:0.9 I:0.4 D:0.6 MAX:1 MIN:-1 DF:0.8 OF:0.3");

        defaults.put("PID_ROLL_D", "P:0.8 I:0.2 D:0.4 MAX:1 MIN:-1 DF:0.4 OF:0");
        defaults.put("PID_TERRAIN_D", "P:2.5 I:0.5 D:0.55 MAX:1 MIN:-1 DF:0.5 OF:0");

        // A Boolean default becomes the string false through toString in the loop below.
        defaults.put("ap", false);

        // defaults are stored as strings in the remote config
        FirebaseRemoteConfig defaultsTarget = instance.remoteConfig;
        Map<String, String> stringDefaults = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object value = entry.getValue();
            // Byte arrays are decoded with the platform default charset; every other value goes
            // through toString.
            if (value instanceof byte[]) {
                stringDefaults.put(entry.getKey(), new String((byte[]) value));
            } else {
                stringDefaults.put(entry.getKey(), value.toString());
            }
        }
        try {
            ConfigContainer.Builder containerBuilder = ConfigContainer.newBuilder();
            containerBuilder.builderConfigsJson = new JSONObject(stringDefaults);
            ConfigContainer container = containerBuilder.build();
            // Stores the string defaults in the default-config cache; the continuation discards
            // the task's result and nothing waits on it.
            defaultsTarget.defaultConfigsCache.put(container).onSuccessTask(NoOpContinuation.INSTANCE);
        } catch (JSONException e) {
            Log.e("FirebaseRemoteConfig", "The provided defaults map could not be processed.", e);
            // The task built on this failure path is discarded.
            Tasks.forResult(null);
        }

        try {
            // The returned task is not awaited, so the reads below do not wait for this fetch.
            remoteConfig.fetchAndActivate();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // collect every key with its active, default or empty value
        ConfigGetParameterHandler configHandler = remoteConfig.getHandler;
        HashSet<String> keys = new HashSet<>();
        // A set, so a key in both the activated and the default cache is visited once.
        keys.addAll(ConfigGetParameterHandler.getKeysFromCache(configHandler.activatedConfigsCache));
        keys.addAll(ConfigGetParameterHandler.getKeysFromCache(configHandler.defaultConfigsCache));
        Map<String, FirebaseRemoteConfigValueImpl> config = new HashMap<>();
        for (String key : keys) {
            String activeValue = ConfigGetParameterHandler.getStringFromCache(configHandler.activatedConfigsCache, key);
            FirebaseRemoteConfigValueImpl value;
            // Precedence is activated value, then default, then an empty static value; for example
            // PID_YAW_N with no remote value is recorded with the default source.
            if (activeValue != null) {
                value = new FirebaseRemoteConfigValueImpl(activeValue, FirebaseRemoteConfig.VALUE_SOURCE_REMOTE);
            } else {
                String defaultValue = ConfigGetParameterHandler.getStringFromCache(configHandler.defaultConfigsCache, key);
                if (defaultValue != null) {
                    value = new FirebaseRemoteConfigValueImpl(defaultValue, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT);
                } else {
                    ConfigGetParameterHandler.logParameterValueDoesNotExist(key, "FirebaseRemoteConfigValue");
                    value = new FirebaseRemoteConfigValueImpl("", FirebaseRemoteConfig.VALUE_SOURCE_STATIC);
                }
            }
            config.put(key, value);
        }
        // Each key is logged with the value getString returns.
        for (String key : config.keySet()) {
            Log.d("MimeVexApp", "Config " + key + ":" + remoteConfig.getString(key));
        }


        Log.w("MimeVexApp", "onCreate: ");
        // Only onActivityResumed acts; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            public void onActivityDestroyed(Activity activity) {
            }
            public void onActivityPaused(Activity activity) {
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            public void onActivityStarted(Activity activity) {
            }
            public void onActivityStopped(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }
        });

        sessionController = new TelloDrone();
        // The input handler is built around this same drone object.
        dispatcher = new InputHandler(sessionController);

        // Constructed only for the effects of its constructor; no reference is kept.
        new VideoRecorder();

        frameExtractor = new FrameExtractor();
    }

    /**
     * Stops the previous tracker before replacing it, and gives the same listener to
     * frameExtractor so frames reach it. Needs onCreate to have run, because frameExtractor is
     * created there.
     */
    public void setTracker(Tracker listener) {
        if (tracker != null) {
            tracker.stop();
        }
        tracker = listener;
        frameExtractor.frameListener = listener;
    }

    public String getRemoteConfigValue(String key) {
        // Remote config returns an empty string for a key it does not know.
        return remoteConfig.getString(key);
    }

    /**
     * Synchronized, so two callers cannot both see watchdog as null and start two loops; while
     * watchdog is non-null, further calls do nothing.
     */
    public final synchronized void startWatchdog() {
        final MimeVexApp thisApp = this;
        if (watchdog == null) {
            watchdog = new Runnable() {
                public void run() {
                    while (watchdog == this) {
                        // Next whole-second boundary: at 12345678 ms this gives 12346000, so the
                        // sleep is 322 ms and ticks line up with wall-clock seconds.
                        long next = (System.currentTimeMillis() / 1000) * 1000 + 1000;
                        try {
                            // Clamped at 0 because the clock can pass the boundary before the
                            // sleep starts, and a negative sleep throws.
                            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                            // Checked again after waking, so a loop replaced or stopped during the
                            // sleep does not run one more tick.
                            if (watchdog == this) {
                                runWatchdog(thisApp);
                            }
                        } catch (InterruptedException e) {
                        } catch (Exception e) {
                            Logger.logThrowable("MimeVexApp", e);
                        }
                    }
                    Logger.logDebug("MimeVexApp", "WatchDog ended");
                }
            };
            Util.executeAsync(watchdog);
        }
    }

    /**
     * Returns false and does nothing when no recorder is set; otherwise it shows the toast at once
     * and returns true before the background teardown has finished.
     */
    public boolean stopScreenRecording() {
        if (mediaRecorder != null) {
            Util.showToast("Screen recording saved to " + recordingFile.getAbsolutePath());

            Util.postBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            // A stop before any data throws; the recorder, display and
                            // projection are still released below.
                            Logger.logThrowable("MimeVexApp", e);
                        }
                        // Reset and release still run when stop failed, so the recorder is freed
                        // either way.
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        virtualDisplay.release();
                        mediaProjection.stop();

                        // Adds the finished file to the media store, using currentActivity as the
                        // context.
                        MediaScannerConnection.scanFile(
                                currentActivity, new String[] { recordingFile.getAbsolutePath() }, null, null);
                    } catch (Exception e) {
                        Logger.logThrowable("MimeVexApp", e);
                    }
                    // Cleared outside the try, so they become null even if a release step threw;
                    // after this runs, a later call returns false.
                    mediaRecorder = null;
                    mediaProjection = null;
                    virtualDisplay = null;
                }
            });
            return true;
        }
        return false;
    }

}
