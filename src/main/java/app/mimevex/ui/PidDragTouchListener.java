/*
 * Touch handler for the PID value labels that turns each press into one step of
 * PidDialog.adjustValue.
 */
package app.mimevex.ui;

import android.view.MotionEvent;
import android.view.View;

public class PidDragTouchListener implements View.OnTouchListener {

    public final PidDialog dialog;

    public PidDragTouchListener(PidDialog pidDialog) {
        this.dialog = pidDialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN acts, so a press steps the value once however long it is held; all
        // other actions return false.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Touching the right half increases the value, the left half decreases it
        if (event.getX() >= view.getWidth() / 2) {
            dialog.adjustValue(view, 1);
        } else {
            dialog.adjustValue(view, -1);
        }
        return true;
    }
}
