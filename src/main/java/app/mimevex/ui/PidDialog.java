/*
 * Left-aligned, undimmed dialog for tuning one PID controller at a time. Touching an axis label
 * changes selectedAxis and calls updateHighlights, which points pidSettings at a controller and
 * repaints. Touching a value label calls adjustValue, which edits pidSettings in place, refreshes
 * the labels and saves the values as a settings string. When the active session is a
 * FollowController, pidSettings is that controller's own object, so edits reach it directly;
 * otherwise it comes from PidController.load.
 */
package app.mimevex.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.billing.Settings2;
import app.billing.Util;
import app.control.ControlSource;
import app.control.FollowController;
import app.control.PidController;

import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

public class PidDialog extends Dialog {
    /**
     * Controller being edited. It stays null until updateHighlights first runs at the end of the
     * constructor, and every label update and adjustValue call reads it.
     */
    public PidController pidSettings;
    public PidController.Mode pidMode;
    /**
     * Axis picked by the selector labels, YAW at first; it only decides which controller
     * updateHighlights loads.
     */
    public PidController.Axis selectedAxis = PidController.Axis.YAW;

    public PidDialog(Context context) {
        super(context);


        // A missing tracker counts as not ready, which selects N; a ready one selects D.
        pidMode = (MimeVexApp.instance.tracker == null ? false : MimeVexApp.instance.tracker.isReady()) ? PidController.Mode.D : PidController.Mode.N;

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dialog_pid);
        setTitle("PIDs");

        final Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed. The width is 600 px.
        attributes.gravity = Gravity.LEFT;
        attributes.flags = attributes.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attributes.width = 600;
        window.setAttributes(attributes);


        // One shared listener serves all seven value labels; adjustValue tells them apart by view
        // id.
        PidDragTouchListener dragListener = new PidDragTouchListener(this);
        findViewById(R.id.txtP).setOnTouchListener(dragListener);
        findViewById(R.id.txtI).setOnTouchListener(dragListener);
        findViewById(R.id.txtD).setOnTouchListener(dragListener);
        findViewById(R.id.txtMin).setOnTouchListener(dragListener);
        findViewById(R.id.txtMax).setOnTouchListener(dragListener);
        findViewById(R.id.txtOF).setOnTouchListener(dragListener);
        findViewById(R.id.txtDF).setOnTouchListener(dragListener);

        PidSelectTouchListener selectListener = new PidSelectTouchListener(this);
        findViewById(R.id.txtYaw).setOnTouchListener(selectListener);
        findViewById(R.id.txtThrottle).setOnTouchListener(selectListener);
        findViewById(R.id.txtPitch).setOnTouchListener(selectListener);
        findViewById(R.id.txtRoll).setOnTouchListener(selectListener);
        findViewById(R.id.txtTerrain).setOnTouchListener(selectListener);


        findViewById(R.id.btnReset).setOnClickListener(new PidResetClickListener(this));


        // Runs last, so pidSettings is set and the labels hold values before the dialog is shown.
        updateHighlights();
    }

    /**
     * Each field shows with two decimals, for example gainP 1.5 becomes "P 1.50". String.format
     * without a Locale uses the default locale, so the separator may be a comma.
     */
    public final void updateLabels() {
        ((TextView) findViewById(R.id.txtP)).setText(String.format("P %.2f", pidSettings.gainP));
        ((TextView) findViewById(R.id.txtI)).setText(String.format("I %.2f", pidSettings.gainI));
        ((TextView) findViewById(R.id.txtD)).setText(String.format("D %.2f", pidSettings.gainD));
        ((TextView) findViewById(R.id.txtMin)).setText(String.format("Min %.2f", pidSettings.minOutput));
        ((TextView) findViewById(R.id.txtMax)).setText(String.format("Max %.2f", pidSettings.maxOutput));
        ((TextView) findViewById(R.id.txtOF)).setText(String.format("OF %.2f", pidSettings.outputFilter));
        ((TextView) findViewById(R.id.txtDF)).setText(String.format("DF %.2f", pidSettings.derivFilter));
    }

    public final void updateHighlights() {
        // pidSettings comes from the live FollowController's per-axis objects when that is the
        // session; in every other case, including no session, it comes from
        // PidController.load(selectedAxis, pidMode).
        if (MimeVexApp.instance.dispatcher.session != null) {
            ControlSource source = MimeVexApp.instance.dispatcher.session;
            if (source instanceof FollowController) {
                FollowController followController = (FollowController) source;
                PidController.Axis axis = this.selectedAxis;
                // The controller is chosen by the axis's ordinal, 0 to 4; an ordinal outside these
                // cases leaves pidSettings as it was.
                switch (axis.ordinal()) {
                    case 0:
                        this.pidSettings = followController.yawPid;
                        break;
                    case 1:
                        this.pidSettings = followController.throttlePid;
                        break;
                    case 2:
                        this.pidSettings = followController.rollPid;
                        break;
                    case 3:
                        this.pidSettings = followController.pitchPid;
                        break;
                    case 4:
                        this.pidSettings = followController.terrainPid;
                        break;
                }
            } else {
                this.pidSettings = PidController.load(this.selectedAxis, this.pidMode);
            }
        } else {
            this.pidSettings = PidController.load(this.selectedAxis, this.pidMode);
        }
        // Highlights follow pidSettings.axis, the loaded controller's own axis, not selectedAxis:
        // red for that axis, white for the others.
        findViewById(R.id.txtYaw).setBackgroundColor(this.pidSettings.axis == PidController.Axis.YAW ? Color.RED : Color.WHITE);
        findViewById(R.id.txtThrottle).setBackgroundColor(this.pidSettings.axis == PidController.Axis.THROTTLE ? Color.RED : Color.WHITE);
        findViewById(R.id.txtPitch).setBackgroundColor(this.pidSettings.axis == PidController.Axis.PITCH ? Color.RED : Color.WHITE);
        findViewById(R.id.txtRoll).setBackgroundColor(this.pidSettings.axis == PidController.Axis.ROLL ? Color.RED : Color.WHITE);
        findViewById(R.id.txtTerrain).setBackgroundColor(this.pidSettings.axis == PidController.Axis.TERRAIN ? Color.RED : Color.WHITE);

        updateLabels();
    }


    public void adjustValue(View view, int i) {
        switch (view.getId()) {
            case R.id.txtD:
                pidSettings.gainD = Util.clamp(pidSettings.gainD + (i * 0.05f), 0.0f, 5.0f);
                pidSettings.reset();
                break;
            case R.id.txtDF:
                pidSettings.derivFilter = Util.clamp(pidSettings.derivFilter + (i * 0.05f), 0.0f, 1.0f);
                break;
            case R.id.txtI:
                pidSettings.gainI = Util.clamp(pidSettings.gainI + (i * 0.05f), 0.0f, 5.0f);
                pidSettings.reset();
                break;
            case R.id.txtMax:
                float newMax = Util.clamp(pidSettings.maxOutput + (i * 0.05f), 0.0f, 1.0f);
                float min = pidSettings.minOutput;
                // The pair is stored so that minOutput is the smaller value. If the stepped max is
                // not above min, the two values swap places. Example: min 0.0, max 0.05 and i = -1
                // give newMax 0.0, which is not above 0.0, so both end at 0.0.
                if (min < newMax) {
                    pidSettings.minOutput = min;
                    pidSettings.maxOutput = newMax;
                    break;
                } else {
                    pidSettings.minOutput = newMax;
                    pidSettings.maxOutput = min;
                    break;
                }
            case R.id.txtMin:
                float newMin = Util.clamp(pidSettings.minOutput + (i * 0.1f), -1.0f, 0.0f);
                float max = pidSettings.maxOutput;
                // Same rule for Min: if the stepped min reaches max, the two values trade places.
                if (newMin < max) {
                    pidSettings.minOutput = newMin;
                    pidSettings.maxOutput = max;
                    break;
                } else {
                    pidSettings.minOutput = max;
                    pidSettings.maxOutput = newMin;
                    break;
                }
            case R.id.txtOF:
                pidSettings.outputFilter = Util.clamp(pidSettings.outputFilter + (i * 0.05f), 0.0f, 1.0f);
                break;
            case R.id.txtP:
                pidSettings.gainP = Util.clamp(pidSettings.gainP + (i * 0.05f), 0.0f, 5.0f);
                pidSettings.reset();
                break;
        }

        // This runs after any change, and also for an unknown view id that changed nothing: the
        // labels refresh and all seven values are saved.
        updateLabels();
        PidController pidController = pidSettings;
        StringBuilder t = new StringBuilder();
        t.append("P:").append(Float.toString(pidController.gainP)).append(" ");
        t.append("I:").append(Float.toString(pidController.gainI)).append(" ");
        t.append("D:").append(Float.toString(pidController.gainD)).append(" ");
        t.append("MAX:").append(Float.toString(pidController.maxOutput)).append(" ");
        t.append("MIN:").append(Float.toString(pidController.minOutput)).append(" ");
        t.append("DF:").append(Float.toString(pidController.derivFilter)).append(" ");
        t.append("OF:").append(Float.toString(pidController.outputFilter)).append(" ");
        // The value is saved as "P:.. I:.. D:.. MAX:.. MIN:.. DF:.. OF:.. " with a trailing space,
        // under the SettingKey named PID_ plus the controller label. Enum.valueOf throws
        // IllegalArgumentException if no such key exists.
        Settings2.getInstance().setString(Settings2.SettingKey.valueOf(new StringBuilder().append("PID_").append(pidController.label).toString()), t.toString());
    }
}
