package app.mimevex.ui;

import android.view.View;

import app.billing.Settings2;
import app.control.PidController;

import com.aldero.mimevex.MimeVexApp;

public class PidResetClickListener implements View.OnClickListener {

    public final PidDialog dialog;

    public PidResetClickListener(PidDialog pidDialog) {
        this.dialog = pidDialog;
    }

    @Override
    public void onClick(View view) {
        // Saved because the loop changes selectedAxis for every axis; it is restored at the end.
        PidController.Axis previousAxis = dialog.selectedAxis;
        for (PidController.Axis axis : PidController.Axis.values()) {
            dialog.selectedAxis = axis;
            dialog.updateHighlights();
            // Clears the stored PID_<label> value, then feeds the controller whatever remote config
            // now returns for that key. valueOf throws if no matching SettingKey exists.
            Settings2.getInstance().setString(
                    Settings2.SettingKey.valueOf(new StringBuilder("PID_").append(dialog.pidSettings.label).toString()),
                    "");
            dialog.pidSettings.configure(
                    MimeVexApp.instance.getRemoteConfigValue(new StringBuilder("PID_").append(dialog.pidSettings.label).toString()));
        }
        dialog.selectedAxis = previousAxis;
        dialog.updateHighlights();
    }
}
