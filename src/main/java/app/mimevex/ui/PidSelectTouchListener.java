/*
 * Touch handler for the PID axis labels. A press sets the dialog's selectedAxis from the touched
 * view's id, then makes the dialog reload and repaint.
 */
package app.mimevex.ui;

import android.view.MotionEvent;
import android.view.View;

import app.control.PidController;

import com.aldero.tellomea.R;

public class PidSelectTouchListener implements View.OnTouchListener {

    public final PidDialog dialog;


    public PidSelectTouchListener(PidDialog pidDialog) {
        this.dialog = pidDialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Moves and releases are not consumed; only the first press selects.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (view.getId() == R.id.txtYaw) {
            dialog.selectedAxis = PidController.Axis.YAW;
        } else if (view.getId() == R.id.txtThrottle) {
            dialog.selectedAxis = PidController.Axis.THROTTLE;
        } else if (view.getId() == R.id.txtPitch) {
            dialog.selectedAxis = PidController.Axis.PITCH;
        } else if (view.getId() == R.id.txtRoll) {
            dialog.selectedAxis = PidController.Axis.ROLL;
        } else if (view.getId() == R.id.txtTerrain) {
            dialog.selectedAxis = PidController.Axis.TERRAIN;
        }
        // This runs even for an id outside the five labels, which then reloads the current axis
        // unchanged.
        dialog.updateHighlights();
        return true;
    }
}
