/*
 * getInstance hands out one object per application object, and each object registers itself on the
 * default store. That registration lets onSharedPreferenceChanged turn a changed name back into
 * its SettingKey for the listeners. The typed getters pass the key's default as the fallback, and
 * each setter writes and applies one value.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.aldero.mimevex.MimeVexApp;

/**
 * The app's settings. Values live in the default SharedPreferences under the keys' names, so the
 * settings screen reads and writes the same store; every change, from code or from that screen,
 * dispatches its key to listeners.
 */
public class Settings2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The default's boxed type picks the accessors: Boolean keys use getBoolean and set, Integer
     * keys use getInt and setInt, and String keys use getString and setString. A mismatch, such as
     * getInt on AUTO_RECORD, fails on the cast.
     */
    public enum SettingKey {
        AUDIBLE_NOTIFICATIONS(true), AUTO_RECORD(false), AUTOCANCEL_LANDING(false),
        AUTOHIDE_JOYSTICKS(false), CONFIRM_TAKEOFF(true), EXPERT(false), IS_P(false),
        SCREEN_USE_NOTCH(false), SHOW_DEBUG(false), SHOW_EULA(true), WRITE_LOG(false),
        /**
         * Thread.NORM_PRIORITY is 5, so these two default to 5 and 7.
         */
        CONTROLLER_MODE(2), EXPT_BACKGROUND(Thread.NORM_PRIORITY), EXPT_SEND_HANDLER(Thread.NORM_PRIORITY + 2),
        FOLLOW_LOST_OBJECT_DELAY(250), IFRAME_PERIOD(1000), JOYSTICK_SIZE(30), LOW_BATT_THRESH(10),
        TEST_FLIGHTS_PERFORMED(0), TEST_PERFORMED_FOR(0),
        LOCALE(""), STORAGE_DIR(""), DRONE_ADDRESS("192.168.10.1"),
        TT_ML_FACE(""), TT_ML_OBJECT(""), TT_TF_FACE(""), TT_TF_OBJECT1(""), TT_TF_OBJECT2(""), TT_TF_POSE(""),
        PID_YAW_N(""), PID_YAW_D(""), PID_THROTTLE_N(""), PID_THROTTLE_D(""), PID_ROLL_N(""), PID_ROLL_D(""),
        PID_PITCH_N(""), PID_PITCH_D(""), PID_TERRAIN_N(""), PID_TERRAIN_D("");

        public final Object defaultValue;

        SettingKey(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static Settings2 instance;

    public final Context context;
    public SharedPreferences preferences;
    public EventDispatcher<Settings2, SettingKey> listeners = new EventDispatcher<>(this);

    private Settings2(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences holds its listeners weakly; the static instance keeps this one alive.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /** One store per application object (a new one when the app is created again). */
    public static synchronized Settings2 getInstance() {
        // This is an identity check: once MimeVexApp.instance is a new object, a fresh Settings2
        // with its own empty listener list replaces the old one.
        if (instance == null || instance.context != MimeVexApp.instance)
            instance = new Settings2(MimeVexApp.instance);
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
        // Enum names are unique, so at most one key dispatches; a name that belongs to no key, or
        // a null name, matches nothing.
        for (SettingKey key : SettingKey.values())
            if (key.name().equals(name))
                listeners.dispatch(key);
    }

    public boolean getBoolean(SettingKey key) {
        return preferences.getBoolean(key.name(), (Boolean) key.defaultValue);
    }

    public int getInt(SettingKey key) {
        return preferences.getInt(key.name(), (Integer) key.defaultValue);
    }

    public String getString(SettingKey key) {
        String value = preferences.getString(key.name(), (String) key.defaultValue);
        // An empty STORAGE_DIR, which is the default, stands for the app's external files
        // directory.
        if (key == SettingKey.STORAGE_DIR && value.isEmpty())
            return context.getExternalFilesDir(null).getAbsolutePath();
        return value;
    }

    public void set(SettingKey key, boolean value) {
        // apply updates the in-memory store at once and writes to disk later; the change still
        // reaches onSharedPreferenceChanged.
        preferences.edit().putBoolean(key.name(), value).apply();
    }

    public void setInt(SettingKey key, int value) {
        preferences.edit().putInt(key.name(), value).apply();
    }

    public void setString(SettingKey key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }
}
