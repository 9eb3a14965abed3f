package app.control;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards only press and release of the touch to the controller as a button state change; a
 * cancelled touch withdraws the press.
 */
public class TouchButtonListener implements View.OnTouchListener {

    public final OnscreenController listener;

    public final int buttonId;

    public TouchButtonListener(OnscreenController listener, int buttonId) {
        this.listener = listener;
        this.buttonId = buttonId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Move and other actions are ignored, so the button stays in whatever state the last down,
        // up or cancel set.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            listener.setButtonState(buttonId, event.getAction() == MotionEvent.ACTION_DOWN);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL && listener.pendingActions.get(buttonId) != null) {
            // A cancelled gesture ends the press as a cancelled click does: its pending hold is
            // withdrawn and nothing fires, so the next press starts afresh.
            listener.pendingActions.get(buttonId).cancelled = true;
            listener.pendingActions.remove(buttonId);
        }
        // Consumes every event, so the view keeps receiving the gesture and its up event arrives.
        return true;
    }
}
