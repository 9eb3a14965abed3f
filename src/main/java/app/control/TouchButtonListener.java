package app.control;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards only press and release of the touch to the controller as a button state change.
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
        // Move and other actions are ignored, so the button stays in whatever state the last down
        // or up set.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            listener.setButtonState(buttonId, event.getAction() == MotionEvent.ACTION_DOWN);
        }
        // Consumes every event, so the view keeps receiving the gesture and its up event arrives.
        return true;
    }
}
