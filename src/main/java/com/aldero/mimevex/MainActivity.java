/*
 * Main screen of the drone app. It binds the layout's views and runs a chained startup sequence:
 * EULA, permissions, update notice, then purchase info. It turns drone state events into battery,
 * signal, recording and status text. Tracking starts at the left button, which runs a performance
 * test or opens a tracker choice that leads to startTracking. The right button then wraps the
 * tracker in a FollowController that the shared input dispatcher uses, and the mode and axis
 * buttons feed their selection back through updateControls. Shared fields such as
 * followController, trackingMode, orbitSpeed and the app's current tracker tie these handlers
 * together, and onDestroy removes the listeners that onCreate registers.
 */
package com.aldero.mimevex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.mimevex.ui.PidDialog;
import app.mimevex.ui.StartRecordingTask;
import app.mimevex.ui.TrackSelectDialogFragment;
import app.mimevex.ui.UpdateStatusTextTask;
import app.control.ControlSource;
import app.control.DroneController;
import app.control.FollowController;
import app.control.InputHandler;
import app.control.OnscreenController;
import app.control.TouchButtonListener;
import app.drone.DroneState;
import app.drone.TelloDrone;
import app.drone.command.link.ConnectionInitializer;
import app.tracking.tester.TrackState;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackerManager;
import app.billing.ActivityBase;
import app.billing.Alertable;
import app.billing.AppConfig;
import app.billing.BillingManager;
import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;

import com.aldero.mimevex.controller.JoystickView;
import com.aldero.mimevex.tracking.TrackingView;
import com.aldero.tellomea.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActivityBase
{
    private static final String TAG = "MainActivity";

    /**
     * Colour matrix that maps each RGB channel value c to 255 - c and leaves alpha untouched;
     * styleImageButton applies it to the icons of selected image buttons.
     */
    public static final float[] INVERT_MATRIX = new float[]{ //Only invert colours for buttons
        -1,  0,  0, 0, 255,
         0, -1,  0, 0, 255,
         0,  0, -1, 0, 255,
         0,  0,  0, 1,   0
    };
    public TextView batteryText, wifiText, debugText, debugApText, orbitSpeedText, recText, messageText, evText,
                     screenRecText;
    public ImageButton takeoffButton, shutterButton, yawButton, rollButton, pitchButton,
                        throttleButton, terrainButton, orbitLeftButton, orbitRightButton;
    public Button leftButton, rightButton, orbitButton, followButton, spotlightButton;
    /**
     * Time of the last periodic refresh in screenHandler; it limits the debug text, the recording
     * clock and forced status updates to once per 200 ms of incoming events.
     */
    public long lastDebugUpdate;
    /**
     * Mode last chosen with setTrackingMode; rightButtonPress and updateControls pass it to the
     * follow controller.
     */
    public FollowController.FollowState trackingMode;
    /**
     * Orbit speed in steps from -6 to 6, negative meaning left and positive meaning right; the
     * arrow buttons skip 0, while the mode setters may set it to 0 or 1.
     */
    public int orbitSpeed;
    public boolean expertMode;
    /**
     * Set by rightButtonPress when following starts; the activation handler registered there sets
     * it back to null when the controller reports itself inactive.
     */
    public FollowController followController;
    public String[] evLabels;
    public BillingManager billingManager;
    public TrackingView trackingView;
    public OnscreenController joystickControls;
    /**
     * Step advanceStartup is currently on; steps 0 to 4 are handled.
     */
    public int startupStep = 0;
    /**
     * Time of the previous back press, used for the 600 ms double-press window.
     */
    public long lastBackPress = 0;
    public String shownMessage = null;
    public boolean debugEnabled = false;
    public TrackerManager performanceTest = new TrackerManager();
    /**
     * Index into evLabels and the exposure value sent to the drone; the EV touch handler keeps it
     * within 0 to 18, starting from the middle value 9.
     */
    public int evIndex = 9;
    /**
     * Tracker warning that updateStatusMessage shows in emergency state 0 before the throw
     * countdown; the handler installed by startTracking sets and clears it.
     */
    public String trackingWarning = null;
    public boolean ignorePerformance = false;
    /**
     * Both handlers are held in fields so that onDestroy can remove them from the longer-lived
     * drone and settings dispatchers.
     */
    public EventDispatcher.Listener<TelloDrone, DroneState.StateEvent> screenHandler;
    public EventDispatcher.Listener<Settings2, Settings2.SettingKey> settingsHandler;
    /**
     * Shows the given text as a toast and does nothing else.
     */
    public void applyOptions(String options) { showToast(options); }

    /**
     * Runs the startup sequence one step per call. A step either returns to wait for an outside
     * result (the EULA activity or the permission dialog), or breaks and recurses with advance set
     * to true. Passing false re-runs the current step, as onCreate and the permission retry do.
     * Example: with no EULA pending and all permissions granted, a call with false at step 0
     * recurses through steps 1, 2 and 3 and ends at step 4.
     */
    public void advanceStartup (boolean advance) {
        startupStep += advance ? 1 : 0;

        switch (startupStep) {
            case 0: //Require EULA first
                if (Settings2.getInstance().getBoolean(Settings2.SettingKey.SHOW_EULA)) {
                    // Request code 87 comes back to onActivityResult, which advances the sequence
                    // on acceptance and finishes the activity otherwise.
                    startActivityForResult(new Intent(this, EulaActivity.class), 87);
                    return;
                }
                break;

            case 1: //Check / request permissions
                // Collects only the permissions not yet granted, so the dialog asks for just the
                // missing ones.
                List<String> requestMissing = new ArrayList<>();
                for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission
                        .CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_WIFI_STATE}) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        requestMissing.add(permission);
                    else if (Manifest.permission.RECORD_AUDIO.equals(permission))
                        getApp().recordAudioGranted = true;
                }
                // Returning here leaves the sequence paused until onRequestPermissionsResult
                // resumes it.
                if (!requestMissing.isEmpty()) {
                    // Copies the list into the array form that requestPermissions takes.
                    String[] requestCopy = new String[requestMissing.size()];
                    for (int i = 0; i < requestCopy.length; i++)
                        requestCopy[i] = requestMissing.get(i);
                    requestPermissions(requestCopy, 1);
                    return;
                }
                break;

            case 2: //Point to an available update
                // If either version check is true, the notice is scheduled for later and the
                // sequence carries on without waiting for it.
                if (Util.isVersionAtMost() || Util.isVersionAtLeast())
                    Util.runDelayed(() -> Util.showToast("Update available - Check Play Store"), 500);
                break;

            case 3: //Check if we need to show any useful info to the user
                // Without verbose logging, the purchase check receives a callback that shows the
                // purchase-info dialog; with verbose logging, the beta notice is shown after one
                // second instead.
                if (!AppConfig.verboseLogging)
                    billingManager.checkPurchase("recording", null,
                    () -> Util.showOkDialog(R.string.app_name, R.string.informtopurchase));
                else
                    Util.runDelayed(() -> Util.showOkDialog(R.string.app_name, R.string.informbeta), 1000);
                break;

            // Final step: it returns without recursing, so the sequence ends here.
            case 4:
                Logger.logDebug(TAG, "ShowInfo done");
                return;

            // Later steps also return at once, so any further advance calls do nothing beyond
            // raising the counter.
            default:
                return;
        }
        // Only steps that broke out of the switch reach this point; each of them needs no outside
        // answer.
        advanceStartup(true); //Continue with the next step
    }

    /**
     * Picks a single status line by priority. The order is: disconnected; then flying for over 2 s
     * while isMotorsOn is false and needsVps is false; then a battery warning; then the drone's
     * emergency state. The result may be null, meaning no message. It is posted through
     * UpdateStatusTextTask to the UI thread, so any thread may call this.
     */
    public final void updateStatusMessage() {
        TelloDrone drone = getApp().sessionController;
        String message = null;

        // True for flight modes 11, 41 and 10 or while a throw countdown runs; any of these
        // suppresses the VPS warning.
        boolean needsVps = (drone.flyMode == 11
                || drone.flyMode == 41
                || drone.flyMode == 10
                || drone.throwTimer != 0);
        if (!drone.commands.isConnected())
            message = "Connect to Tello...";
        else if (drone.flying && System.currentTimeMillis() - drone.statsStart > 2000 && !drone.isMotorsOn() && !needsVps)
            message = "VPS inactive!";
        else if (drone.batteryLow || drone.batteryWarn)
            message = "Battery low";
        else switch (drone.emState)
        {
            // State 0 shows the tracking warning first and falls back to the throw countdown only
            // when there is none. For example, with no warning and throwTimer 5, the text is a
            // two-line prompt ending in 5s left...
            case 0:
                message = trackingWarning;
                if (message == null && drone.throwTimer != 0)
                    message = String.format("Throw Tello now\n%ds left...", drone.throwTimer);
                break;
            case 24:
                message = "IMU error";
                break;
            case 29:
                message = "Motor problems";
                break;
            // These states, like 21 below, leave the message null, so no text is shown.
            case 13:
            case 14:
                break;
            case 74:
                message = "Camera error";
                break;
            case 21:
                break;
            case 203:
                message = "Battery problem";
                break;
            case 205:
                message = "Overheated, shutting down";
                break;
            case 207:
                message = "Tello not activated";
                break;
            // Any state not listed above is shown with its raw number.
            default:
                message = "Tello reports error " + drone.emState;
        }

        Util.runOnUiThread(new UpdateStatusTextTask(this, message));
    }

    /**
     * Works as a cancel while a tracker exists. Otherwise, once connected, it opens the tracker
     * choice if performance results exist, or requests the performance test with confirmation
     * first.
     */
    public void leftButtonPress(View v) {
        if (getApp().tracker != null)
            stopTracker();
        else if (MimeVexApp.instance.sessionController.commands.isConnected()) {
            if (performanceTest.hasTestResults())
                new TrackSelectDialogFragment().show(getSupportFragmentManager(), "trackeringtypedialog");
            else
                requestPerformanceTest(true);
        } else
            Util.showToast("Connect to Tello first");
    }

    /**
     * Dispatches on this activity's request codes: 29 for settings, 87 for the EULA and 98 for
     * screen capture. Any exception is logged instead of escaping the callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
            //Returning from Settings
            case 29:
                if (resultCode == 23) //About
                    startActivity(new Intent(this, AboutActivity.class));
                else if (resultCode == 24) //performance test
                    Util.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performanceTest.clearResults(() -> requestPerformanceTestFor(MainActivity.this, false));
                        }
                    }, 200);
                else if (resultCode == 25) { //screen recording
                    // The same settings result toggles recording: a running recorder is stopped,
                    // otherwise screen capture permission is requested under code 98.
                    if (getApp().mediaRecorder != null)
                        getApp().stopScreenRecording();
                    else {
                        MimeVexApp app = getApp();
                        // The projection manager is fetched only once and then cached on the app
                        // object.
                        if (app.projectionManager == null)
                            app.projectionManager = (MediaProjectionManager)app.getSystemService(MEDIA_PROJECTION_SERVICE);

                        startActivityForResult(app.projectionManager.createScreenCaptureIntent(), 98);
                    }
                }
                break;
            case 87: //declining the eula makes the app finish
                // Acceptance resumes the startup sequence at the step after the EULA.
                if (resultCode == RESULT_OK)
                    advanceStartup(true);
                else
                    finish();
                break;
            case 98: //Returning from the screen capture request
                if (resultCode == RESULT_OK) {
                    // Recording is started on a background task with the granted result and data,
                    // and the indicator is shown straight away.
                    Util.postBackground(new StartRecordingTask(getApp(), resultCode, data));
                    screenRecText.setVisibility(View.VISIBLE);
                }
                break;
            }
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 600 ms send the task to the background and dismiss open alerts; a
        // single press only shows a hint. The timestamp is updated on every press, so a quick
        // third press also counts.
        if (System.currentTimeMillis() - lastBackPress < 600) {
            moveTaskToBack(true);
            Alertable.dismissAll();
        } else
            Util.showToastResource(R.string.back_press_again);

        lastBackPress = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the views, connects the joysticks to the shared input dispatcher, registers the
        // drone and settings listeners, then starts the startup sequence. The billing manager is
        // created before advanceStartup because step 3 uses it.
        setContentView(R.layout.activity_main);

        batteryText = findViewById(R.id.txtBatt);
        wifiText = findViewById(R.id.txtWifi);
        debugText = findViewById(R.id.txtDebug);
        debugApText = findViewById(R.id.txtDebugAp);
        orbitSpeedText = findViewById(R.id.txtOrbitSpeed);
        recText = findViewById(R.id.txtRec);
        messageText = findViewById(R.id.txtMessage);
        evText = findViewById(R.id.txtEv);
        screenRecText = findViewById(R.id.txtScreenRec);
        takeoffButton = findViewById(R.id.btnTakeoff);
        shutterButton = findViewById(R.id.btnShutter);
        leftButton = findViewById(R.id.btnLeft);
        rightButton = findViewById(R.id.btnRight);
        orbitButton = findViewById(R.id.btnOrbit);
        followButton = findViewById(R.id.btnFollow);
        spotlightButton = findViewById(R.id.btnSpotlight);
        pitchButton = findViewById(R.id.btnControlPitch);
        rollButton = findViewById(R.id.btnControlRoll);
        terrainButton = findViewById(R.id.btnControlTerrain);
        throttleButton = findViewById(R.id.btnControlThrottle);
        yawButton = findViewById(R.id.btnControlYaw);
        orbitLeftButton = findViewById(R.id.btnOrbitLeft);
        orbitRightButton = findViewById(R.id.btnOrbitRight);
        trackingView = findViewById(R.id.videoDecoderView);

        ImageButton menu = findViewById(R.id.btnMenu);
        // The menu icon is mirrored horizontally in expert mode.
        menu.setScaleX(Settings2.getInstance().getBoolean(Settings2.SettingKey.EXPERT) ? -1 : 1);

        evLabels = getResources().getStringArray(R.array.ev_labels);
        evText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch on the right half of the EV label raises the index and one on the
                    // left half lowers it, clamped to 0..18. For example, a right-half touch at 18
                    // keeps 18, but the value is still sent to the drone again.
                    if (motionEvent.getRawX() >= evText.getLeft() + evText.getWidth() / 2) {
                        if (evIndex < 18)
                            evIndex++;
                    } else if (evIndex > 0)
                        evIndex--;

                    evText.setText(evLabels[evIndex]);
                    // The drone receives the new value as a command, and its exposure field stores
                    // the same index.
                    getApp().sessionController.commands.setExposure(evIndex);
                    getApp().sessionController.exposure = evIndex;
                    // Only ACTION_DOWN is consumed; every other action returns false.
                    return true;
                } else
                    return false;
            }
        });

        AnimationUtils.loadAnimation(this, R.anim.blink);
        // The onscreen controller wraps the two joystick views; the takeoff and shutter buttons
        // feed their codes into it through TouchButtonListener.
        joystickControls = new OnscreenController(findViewById(R.id.joyL),
                findViewById(R.id.joyR));
        findViewById(R.id.btnTakeoff).setOnTouchListener(new TouchButtonListener(joystickControls, 2105));
        findViewById(R.id.btnShutter).setOnTouchListener(new TouchButtonListener(joystickControls, 2103));

        //Swap the dispatcher's input source for the onscreen joysticks:
        InputHandler dispatcher = getApp().dispatcher;
        // Detaches any earlier input source first, so the shared input listener is never attached
        // to two controllers at once.
        OnscreenController previousInput = dispatcher.inputSource;
        if (previousInput != null) {
            previousInput.removeListener(dispatcher.inputListener);
            dispatcher.inputSource = null;
        }
        if (joystickControls != null) {
            dispatcher.inputSource = joystickControls;
            joystickControls.addListener(dispatcher.inputListener);
        }

        // Drone events are handled on the UI thread. needStatusUpdate decides whether
        // updateStatusMessage runs at the end; several events set it to false, but the 200 ms
        // block below forces it back to true.
        screenHandler = (sender, event) -> Util.runOnUiThread(() -> {
            boolean needStatusUpdate = true;
            switch (event) {
                case CONNECTION:
                    if (sender.commands.isConnected()) {
                        // On connect, the performance test is requested one second later if no
                        // results exist, and the current exposure index is sent to the drone
                        // again.
                        if (!performanceTest.hasTestResults())
                            Util.runDelayed(() -> requestPerformanceTest(true), 1000);
                        getApp().sessionController.commands.setExposure(evIndex);
                    } else
                        stopTracker();
                    //Fall through to refresh the signal display
                case WIFI_STRENGTH:
                    // Signal above 40 is shown in white and 40 or below in yellow; a zero reading
                    // or a lost connection shows --dB in red. For example, 35 gives yellow text
                    // and a yellow icon.
                    if (sender.commands.isConnected() && sender.wifiStrength != 0) {
                        wifiText.setText(sender.wifiStrength + "dB");
                        wifiText.setTextColor(sender.wifiStrength > 40 ? 0xffffffff : 0xffffff00);
                        // The top compound drawable (index 1) is tinted to match the text, so the
                        // layout must give this view one.
                        wifiText.getCompoundDrawables()[1].setTint(sender.wifiStrength <= 40 ? 0xffffff00 : 0xffffffff);
                    } else {
                        wifiText.setText("--dB");
                        wifiText.setTextColor(0xffff0000);
                        wifiText.getCompoundDrawables()[1].setTint(0xffff0000);
                    }
                    break;
                case BATTERY:
                    // A battery change does not refresh the status line by itself; the battery
                    // warning appears there on a later refresh.
                    needStatusUpdate = false;
                    batteryText.setText(sender.battery + "%");
                    if (sender.batteryLow || sender.batteryWarn) {
                        batteryText.setTextColor(0xffff0000);
                        batteryText.getCompoundDrawables()[1].setTint(0xffff0000);
                    } else {
                        batteryText.setTextColor(0xffffffff);
                        batteryText.getCompoundDrawables()[1].setTint(0xffffffff);
                    }
                    break;
                case FLYING:
                    // While isMotorsOn is true, any tracker is stopped and the button shows the
                    // land-cancel icon; otherwise the icon reflects whether the drone is flying or
                    // on the ground.
                    if (sender.isMotorsOn()) {
                        stopTracker();
                        takeoffButton.setImageResource(R.drawable.ic_land_cancel);
                    } else if (sender.flying)
                        takeoffButton.setImageResource(R.drawable.ic_land);
                    else
                        takeoffButton.setImageResource(R.drawable.ic_takeoff);
                    break;
                case RECORDING:
                case LOW_ALTITUDE:
                    // RECORDING and LOW_ALTITUDE share the shutter update; only LOW_ALTITUDE also
                    // toggles sound and keeps the status refresh.
                    if (event == DroneState.StateEvent.LOW_ALTITUDE)
                        Util.toggleSound(true);
                    else
                        needStatusUpdate = false;
                    shutterButton.setActivated(sender.isRecording());
                    if (sender.isRecording()) {
                        shutterButton.getDrawable().setTint(0xffff0000);
                        // The clock starts at 0:00, and the periodic block below advances it.
                        recText.setText("0:00");
                        recText.setVisibility(View.VISIBLE);
                    } else {
                        shutterButton.getDrawable().setTint(0xffffffff);
                        recText.setVisibility(View.GONE);
                    }
                    break;
                case NO_CONTROL:
                    // Plays one tone kind during a throw countdown and the other when the drone is
                    // on the ground.
                    if (sender.throwTimer != 0)
                        Util.playTone(false);
                    else if (!sender.flying)
                        Util.playTone(true);
                    break;
                case VPS_DEACTIVATED:
                    break;
                case STREAM_FORMAT:
                    // Any stream format other than 1 starts a ConnectionInitializer on the drone's
                    // command link in the background.
                    if (sender.streamFormat != 1)
                        Util.executeAsync(new ConnectionInitializer(sender.commands));
                    needStatusUpdate = false;
                    break;
                case LIFTOFF:
                    // Stops any tracker and starts recording if auto-record is set and the drone
                    // is flying, then falls through to default, which requests no status refresh.
                    stopTracker();
                    if (sender.flying && Settings2.getInstance().getBoolean(Settings2.SettingKey.AUTO_RECORD))
                        sender.setRecording(true);
                default:
                    needStatusUpdate = false;
            }

            // At most once per 200 ms of events, the debug lines and the recording clock are
            // refreshed.
            if (System.currentTimeMillis() - lastDebugUpdate > 200) {
                if (debugEnabled) {
                    String scaler = Util.format("Feed: %dfps ", (int)sender.framesPerSecond);
                    String recInfo = "Extr: %dfps  ";
                    long extractFps = (long)getApp().frameExtractor.fps;
                    try {
                        recInfo = String.format("Extr: %dfps  ", extractFps);
                    } catch (Exception ignored) {}
                    String object = "Track: None ";
                    if (getApp().tracker != null)
                        object = getApp().tracker.describeTarget();
                    // The dispatcher's session is cast to FollowController; the PID lines are
                    // written only when it is non-null.
                    FollowController ds = (FollowController)getApp().dispatcher.session;

                    if (ds != null)
                        debugApText.setText(ds.yawPid.describe() + "\n" + ds.throttlePid.describe() + "\n"
                                + ds.pitchPid.describe() + "\n"
                                + ds.rollPid.describe() + "\n" + ds.terrainPid.describe() + "\n"
                                + ds.state + "\n"
                                + String.format("FPS-Rate %.2f D-Rate %.2f Delta-D %.2f",
                                ds.fpsScale,
                                ds.sizeFactor,
                                ds.referenceSize - ds.pitchPid.setpoint));
                    debugText.setText(scaler + recInfo + object);
                }
                if (sender.isRecording()) {
                    // Elapsed whole seconds are split into minutes and zero-padded seconds; for
                    // example, 125 s gives 2:05.
                    long duration = (System.currentTimeMillis() - sender.recordStart)/1000;

                    String recTimeString = Util.format("%d:%02d", (int)(duration/60), duration%60);
                    recText.setText(recTimeString);
                }
                lastDebugUpdate = System.currentTimeMillis();
                needStatusUpdate = true; //Refresh the status at least every 200ms
            }

            if (needStatusUpdate)
                updateStatusMessage();
        });
        DroneState.StateEvent[] events = new DroneState.StateEvent[]{
                DroneState.StateEvent.CONNECTION, DroneState.StateEvent.WIFI_STRENGTH,
                DroneState.StateEvent.BATTERY, DroneState.StateEvent.FLYING,
                DroneState.StateEvent.RECORDING, DroneState.StateEvent.STREAM_FORMAT};
        // screenHandler is registered on the drone's dispatcher for the six events listed above.
        getApp().sessionController.events.addListener(screenHandler, events);

        //Spot to lock:
        EventDispatcher.Listener<TrackingView, RectF> selectHandler = (sender, e) -> {
            // A region the user selects on the video reaches the tracker only while it selects by
            // id; rightButtonPress turns that off when following starts.
            if (getApp().tracker != null && getApp().tracker.byId) {
                getApp().tracker.selectRegion(e);
            }
            Logger.logDebug(TAG, "User selected " + e);
        };
        trackingView.selectEvents.listeners.add(selectHandler);

        //Adjust view appearance:
        trackingView.setDisplayFlags(true, true, true, true);
        // Yaw, pitch and throttle start selected, and these are the default axes applyState
        // receives.
        yawButton.setSelected(true);
        pitchButton.setSelected(true);
        throttleButton.setSelected(true);

        // Reacts only to the debug and expert keys. The panel with PID values becomes visible only
        // when debug is on and a follow controller is active.
        Settings2.getInstance().listeners.addListener(settingsHandler = (s,setting) -> {
            switch (setting) {
            //Switch debug mode:
            case SHOW_DEBUG:
                debugEnabled = s.getBoolean(setting);
                debugText.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
                debugApText.setVisibility((debugEnabled && followController != null && followController.active) ? View.VISIBLE : View.GONE);
                break;
            case EXPERT:
                expertMode = s.getBoolean(setting);
                break;
            }
        }, new Settings2.SettingKey[]{Settings2.SettingKey.SHOW_DEBUG, Settings2.SettingKey.EXPERT});

        // Shows the first status text before any drone event arrives.
        updateStatusMessage();
        billingManager = new BillingManager();
        advanceStartup(false); //Starts the startup sequence
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        // Only a denied WRITE_EXTERNAL_STORAGE blocks startup, and the last result for it decides.
        // A RECORD_AUDIO result is stored on the app. On denial, the user can retry, which re-runs
        // step 1 without advancing, or quit the activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean onlyOptional = true;
        for (int i = 0; i < permissions.length; i++)
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]))
                getApp().recordAudioGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
                onlyOptional = grantResults[i] == PackageManager.PERMISSION_GRANTED;

        if (onlyOptional)
            advanceStartup(true);
        else
            Util.showConfirm(R.string.dialog_privilege_title, R.string.dialog_privilege_info,
                    () -> advanceStartup(false), () -> finish());
    }

    public void stopTracker(){
        // Ends tracking: deactivates any follow controller, removes the tracker from the app and
        // the view, and resets the buttons. followController itself is not cleared here; the
        // activation handler from rightButtonPress clears it.
        if (followController != null)
            followController.deactivate();
        // The toast appears only if a tracker was running, so repeated calls stay silent.
        if (getApp().tracker != null)
            Util.showToast("Tracker stopped");
        getApp().setTracker(null);
        trackingView.setTracker(null);
        trackingView.setDisplayFlags(false, false, false, false);
        trackingView.lastTrack = null;
        trackingView.postInvalidate();
        // The view changes are posted to the UI thread, so this method can be called from any
        // thread.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leftButton.setText("Track");
                leftButton.getBackground().setTint(0xff444444);

                followButton.setVisibility(View.GONE);
                orbitButton.setVisibility(View.GONE);
                spotlightButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);

                // INVISIBLE rather than GONE keeps the layout space of these buttons.
                pitchButton.setVisibility(View.INVISIBLE);
                rollButton.setVisibility(View.INVISIBLE);
                terrainButton.setVisibility(View.INVISIBLE);
                throttleButton.setVisibility(View.INVISIBLE);
                yawButton.setVisibility(View.INVISIBLE);
                orbitLeftButton.setVisibility(View.INVISIBLE);
                orbitRightButton.setVisibility(View.INVISIBLE);
                orbitSpeedText.setVisibility(View.INVISIBLE);
                joystickControls.setMode(OnscreenController.JoystickMode.NORMAL);
                trackingView.invalidate();
            }
        });
    }

    public void rightButtonPress(View v) {
        // Starts following when no follow controller exists and stops tracking otherwise.
        // Following starts only if the target's baseline is at least 1 and its bounds lie inside
        // the tracker's bounds, which is the same test that raises the Too close warning in
        // startTracking.
        try {
            if (followController == null) {
                Tracker tracker = getApp().tracker;
                if (tracker.target == null)
                    showToast("Nothing to track...");
                else if (!(tracker.target.baseline < 1)
                        && (tracker.bounds == null || tracker.bounds.contains(tracker.target.bounds))) {
                    followController = new FollowController(tracker);
                    followController.applyState(trackingMode, terrainButton.isSelected(), throttleButton.isSelected(),
                    yawButton.isSelected(), pitchButton.isSelected(), rollButton.isSelected(), orbitSpeed);
                    EventDispatcher.Listener<ControlSource, Boolean> activateHandler = (sender, active) -> {
                        // When the controller reports itself inactive, followController is cleared
                        // before stopTracker runs, so stopTracker does not deactivate it a second
                        // time.
                        if (!active) {
                            Util.playTone(false);
                            // An active screen recording is stopped together with following.
                            if (getApp().mediaRecorder != null)
                                getApp().stopScreenRecording();
                            followController = null;
                            stopTracker();
                            Util.runOnUiThread(() -> {
                                screenRecText.setVisibility(View.GONE);
                                debugApText.setVisibility(View.GONE);
                                // Removes the secure-window flag that may have been added when
                                // following started in flight.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                rightButton.setText("Go");
                                rightButton.getBackground().setTint(0xff00ff00);
                                leftButton.setText("Track");
                                leftButton.getBackground().setTint(0xff444444);
                            });
                        }
                    };
                    followController.notifier.listeners.add(activateHandler);

                    trackingView.setDisplayFlags(false, true, true, false);
                    // Turns off selection by id, so later taps on the video no longer reselect the
                    // target; minSize is set to the smallest positive float.
                    getApp().tracker.byId = false;
                    tracker.minSize = Float.MIN_VALUE;

                    // Installs the new controller in the app's shared input dispatcher.
                    MimeVexApp.instance.dispatcher.applyState(followController);
                    rightButton.setText("Stop");
                    rightButton.getBackground().setTint(0xffff0000);
                    leftButton.setText("Stop");
                    leftButton.getBackground().setTint(0xffff0000);
                    // The joysticks stay usable in LOCK mode and are hidden in every other mode.
                    joystickControls.setMode(trackingMode == FollowController.FollowState.LOCK
                            ? OnscreenController.JoystickMode.LOCK_MODE : OnscreenController.JoystickMode.HIDDEN);
                    // Only a start while flying counts a test flight. It also marks the window
                    // secure, unless IS_P is set or verbose logging and debug are both on.
                    if (MimeVexApp.instance.sessionController.flying) {
                        Settings2.getInstance().setInt(Settings2.SettingKey.TEST_FLIGHTS_PERFORMED,
                                Settings2.getInstance().getInt(Settings2.SettingKey.TEST_FLIGHTS_PERFORMED) + 1);
                        if (!Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P)
                                && (!AppConfig.verboseLogging || !debugEnabled))
                            Util.runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE));
                    }
                    debugApText.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
                }
            } else {
                stopTracker();
                rightButton.setText("Go");
                rightButton.getBackground().setTint(0xff00ff00);
            }
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    public final void requestPerformanceTest(boolean confirm) {
        // Runs the test only when all of these hold: connected, the keep-alive thread sent within
        // the last 100 ms, stream format 1, and no test running. Otherwise the request is dropped
        // with no feedback. With confirm set, a dialog asks first, and declining passes no action.
        if (getApp().sessionController.commands.isConnected()
        && (getApp().sessionController.commands.keepAliveThread != null
                && System.currentTimeMillis() - getApp().sessionController.commands.keepAliveThread.lastSendTime < 100)
        && getApp().sessionController.streamFormat == 1 && !performanceTest.testRunning) {
            if (confirm)
                Util.showConfirmDialog(R.string.performance, "The app needs to test the performance of your phone's"
                        + " hardware. This will take about 20s. Continue?", new Runnable() {
                        @Override
                        public void run() {
                            performanceTest.runTest(trackingView);
                        }
                    }, null);
            else
                performanceTest.runTest(trackingView);
        }
    }

    public final void setTrackingMode(FollowController.FollowState mode) {
        // Stores the mode and rearranges the controls. FOLLOW shows the axis toggles and returns
        // early, while ORBIT and LOCK break to the shared tail that hides them. Every path ends in
        // updateControls, which passes the new state to an existing follow controller.
        trackingMode = mode;
        switch (mode) {
            case FOLLOW:
                orbitLeftButton.setVisibility(View.INVISIBLE);
                orbitRightButton.setVisibility(View.INVISIBLE);
                orbitSpeedText.setVisibility(View.INVISIBLE);

                yawButton.setVisibility(View.VISIBLE);
                pitchButton.setVisibility(View.VISIBLE);
                rollButton.setVisibility(View.VISIBLE);
                throttleButton.setVisibility(View.VISIBLE);
                terrainButton.setVisibility(View.VISIBLE);
                orbitSpeed = 0;
                followButton.setSelected(true);
                orbitButton.setSelected(false);
                spotlightButton.setSelected(false);

                joystickControls.setMode(OnscreenController.JoystickMode.HIDDEN);
                updateControls();
                return;
            case ORBIT:
                orbitLeftButton.setVisibility(View.VISIBLE);
                orbitRightButton.setVisibility(View.VISIBLE);
                orbitSpeedText.setVisibility(View.VISIBLE);
                // Choosing orbit while following is active sets speed 0, otherwise 1. For example,
                // choosing orbit before Go shows Right - Speed 1.
                if (followController != null && followController.active)
                    orbitSpeed = 0;
                else
                    orbitSpeed = 1;
                followButton.setSelected(false);
                orbitButton.setSelected(true);
                spotlightButton.setSelected(false);

                joystickControls.setMode(OnscreenController.JoystickMode.HIDDEN);
            break;
            case LOCK:
                orbitLeftButton.setVisibility(View.INVISIBLE);
                orbitRightButton.setVisibility(View.INVISIBLE);
                orbitSpeedText.setVisibility(View.INVISIBLE);
                orbitSpeed = 0;
                followButton.setSelected(false);
                orbitButton.setSelected(false);
                spotlightButton.setSelected(true);

                // The joysticks return in lock mode only while a follow controller is active.
                joystickControls.setMode((followController != null && followController.active)
                        ? OnscreenController.JoystickMode.LOCK_MODE : OnscreenController.JoystickMode.HIDDEN);
            break;
            default:
                updateControls();
                return;
        }
        pitchButton.setVisibility(View.INVISIBLE);
        rollButton.setVisibility(View.INVISIBLE);
        throttleButton.setVisibility(View.INVISIBLE);
        terrainButton.setVisibility(View.INVISIBLE);
        yawButton.setVisibility(View.INVISIBLE);
        updateControls();
    }

    public final void startTracking(Tracker controller) {
        // Installs a new tracker. It shows the tracker in the view, stops the previous app
        // tracker, and makes the new one the frame extractor's listener so it receives frames. It
        // then switches to FOLLOW mode, shows the mode and Go buttons, and attaches a warning
        // listener.
        trackingView.setDisplayFlags(true, true, true, controller.byId);
        trackingView.setTracker(controller);

        MimeVexApp app = getApp();
        if (app.tracker != null)
            app.tracker.stop();
        app.tracker = controller;
        app.frameExtractor.frameListener = controller;

        setTrackingMode(FollowController.FollowState.FOLLOW);

        leftButton.setText("Cancel");
        leftButton.getBackground().setTint(0xffff0000);
        rightButton.setText("Go");
        rightButton.setVisibility(View.VISIBLE);

        followButton.setVisibility(View.VISIBLE);
        orbitButton.setVisibility(View.VISIBLE);
        spotlightButton.setVisibility(View.VISIBLE);

        EventDispatcher.Listener<Tracker, Tracker.TrackerEvent> warningHandler = new EventDispatcher.Listener<Tracker, Tracker.TrackerEvent>() {
            // Each tracker gets its own listener with its own flag, so a cleared warning is reset
            // only once after it was raised.
            private boolean tooCloseWarned = false;
            @Override
            public void onEvent(Tracker sender, Tracker.TrackerEvent event) {
                // A stop clears the warning whether or not one was shown.
                if (event == Tracker.TrackerEvent.STOPPED && sender.stopped) {
                    MainActivity.this.trackingWarning = null;
                    updateStatusMessage();
                    tooCloseWarned = false;
                } else if (event == Tracker.TrackerEvent.UPDATE_TRACKED && !sender.stopped) {
                    //Check if we are already autonomously flying
                    if (followController != null && followController.active)
                        return;

                    Tracker current = getApp().tracker;
                    TrackState target = current.target;
                    // Raises the warning when the target's baseline is under 1 or its bounds leave
                    // the tracker's bounds; for example, a baseline of 0.8 gives Too close!. When
                    // the condition clears, the warning is removed.
                    if ((target != null && target.baseline < 1)
                    || (target != null && current.bounds != null && !current.bounds.contains(target.bounds))) {
                        MainActivity.this.trackingWarning = "Too close!";
                        updateStatusMessage();
                        tooCloseWarned = true;
                    } else if (tooCloseWarned) {
                        MainActivity.this.trackingWarning = null;
                        updateStatusMessage();
                        tooCloseWarned = false;
                    }
                }
            }
        };
        controller.listeners.listeners.add(warningHandler);
    }

    /**
     * Static bridge that the anonymous Runnable in onActivityResult calls.
     */
    public static void requestPerformanceTestFor(MainActivity context, boolean confirm) {
        context.requestPerformanceTest(confirm);
    }

    public final void styleButton(Button button) {
        // A selected text button gets an opaque white background with black text; an unselected
        // one gets a fully transparent background with white text.
        if (button.isSelected()) {
            button.getBackground().setTint(0xffffffff);
            button.getBackground().setAlpha(0xff);
            button.setTextColor(0xff000000);
        } else {
            button.getBackground().setTint(0x00000000);
            button.getBackground().setAlpha(0x00);
            button.setTextColor(0xffffffff);
        }
    }

    public final void styleImageButton(ImageButton button) {
        // A selected image button gets an inverted icon and a colour filter on its background; an
        // unselected one has both filters removed.
        if (button.isSelected()) {
            button.setColorFilter(new ColorMatrixColorFilter(INVERT_MATRIX));
            button.getBackground().setColorFilter(0x00f47521, PorterDuff.Mode.SRC_ATOP);
        } else {
            button.clearColorFilter();
            button.getBackground().clearColorFilter();
        }
    }

    public void controlButtonPress(View button) {
        // The orbit arrows step the speed within -6..6 and skip zero; for example, left at speed 1
        // goes to 0, then to -1. Pitch, terrain and throttle toggle, with terrain and throttle
        // excluding each other. Roll and yaw form a pair: pressing one selects it and clears the
        // other.
        if (button == orbitLeftButton) {
            orbitSpeed = Math.max(-6, orbitSpeed - 1);
            if (orbitSpeed == 0) //Skip standing still
                orbitSpeed = -1;
        } else if (button == orbitRightButton) {
            orbitSpeed = Math.min(6, orbitSpeed + 1);
            if (orbitSpeed == 0) //Skip standing still
                orbitSpeed = 1;
        } else if (button == pitchButton) {
            pitchButton.setSelected(!pitchButton.isSelected());
            showToast("Follow Distance: " + (pitchButton.isSelected() ? "ON" : "OFF"));
        } else if (button == rollButton) {
            rollButton.setSelected(true);
            yawButton.setSelected(false);
            // Roll is always selected at this point, so this toast always reads ON.
            showToast("Profile: " + (rollButton.isSelected() ? "ON" : "OFF"));
        } else if (button == terrainButton) {
            terrainButton.setSelected(!terrainButton.isSelected());
            throttleButton.setSelected(false);
            showToast("Follow Terrain: " + (terrainButton.isSelected() ? "ON" : "OFF"));
        } else if (button == throttleButton) {
            throttleButton.setSelected(!throttleButton.isSelected());
            terrainButton.setSelected(false);
            showToast("Follow Altitude: " + (throttleButton.isSelected() ? "ON" : "OFF"));
        } else if (button == yawButton) {
            yawButton.setSelected(true);
            rollButton.setSelected(false);
            showToast("Rotate: " + (yawButton.isSelected() ? "ON" : "OFF"));
        }
        // Restyles all buttons and passes the new axes to an existing follow controller.
        updateControls();
    }

    public void followButtonPress(View v) {
        setTrackingMode(FollowController.FollowState.FOLLOW);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the purchase again on every resume, with no callbacks.
        billingManager.checkPurchase("recording", null, null);
        ((View) trackingView.getParent()).setVisibility(View.VISIBLE); // ReleaseResourcesTask hides it in the background
    }

    @Override
    public void onDestroy() {
        // The drone and the settings outlive this activity, so its handlers go with it, and so
        // does the settings listener of its joystick controls.
        getApp().sessionController.events.listeners.remove(screenHandler);
        Settings2.getInstance().listeners.listeners.remove(settingsHandler);
        Settings2.getInstance().listeners.listeners.remove(joystickControls.settingsListener);
        super.onDestroy();
    }

    public void openManual(View v) {
        // Expert mode opens the PID dialog instead of the manual.
        if (Settings2.getInstance().getBoolean(Settings2.SettingKey.EXPERT)) {
            PidDialog dialog = new PidDialog(this);
            dialog.show();
        } else
            startActivity(new Intent(this, ManualActivity.class));
    }

    //Main menu stuff
    public void openSettings(View v) {
        // Request code 29 brings results 23 to 25 back to onActivityResult.
        startActivityForResult(new Intent(this, SettingsActivity.class), 29);
    }

    public void openWifi(View v) {
        // Opens the system Wi-Fi picker.
        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
    }

    public void orbitButtonPress(View v) {
        setTrackingMode(FollowController.FollowState.ORBIT);
    }

    public final void updateControls() {
        // Updates selection and styling from orbitSpeed and the toggle states, then passes the
        // full state to the follow controller if one exists. Speeds of zero or below read Left;
        // for example, -3 shows Left - Speed 3. Exceptions are logged.
        try {
            orbitLeftButton.setSelected(orbitSpeed < 0);
            orbitRightButton.setSelected(orbitSpeed > 0);
            orbitSpeedText.setText(orbitSpeed > 0 ? "Right - Speed " + Math.abs(orbitSpeed) : "Left - Speed " + Math.abs(orbitSpeed));
            styleImageButton(orbitLeftButton);
            styleImageButton(orbitRightButton);
            styleImageButton(pitchButton);
            styleImageButton(rollButton);
            styleImageButton(terrainButton);
            styleImageButton(throttleButton);
            styleImageButton(yawButton);
            styleButton(followButton);
            styleButton(orbitButton);
            styleButton(spotlightButton);
            if (followController != null)
                followController.applyState(trackingMode, terrainButton.isSelected(), throttleButton.isSelected(),
                        yawButton.isSelected(), pitchButton.isSelected(), rollButton.isSelected(), orbitSpeed);
        } catch (Exception ex) {
            Logger.logThrowable(TAG, ex);
        }
    }

    public void spotlightButtonPress(View v) {
        // Switches to LOCK mode through the shared setTrackingMode path.
        setTrackingMode(FollowController.FollowState.LOCK);
    }
}
