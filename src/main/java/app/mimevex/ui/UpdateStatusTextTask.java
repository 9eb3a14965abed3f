/*
 * Shows, replaces or hides MainActivity's status message according to text, then records text in
 * shownMessage.
 */
package app.mimevex.ui;

import android.view.View;

import com.aldero.mimevex.MainActivity;

public class UpdateStatusTextTask implements Runnable {

    public final MainActivity activity;
    public final String text;

    public UpdateStatusTextTask(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // shownMessage mirrors what is on screen. A null text hides the view only if a message
        // is showing.
        if (text == null) {
            if (activity.shownMessage != null) {
                activity.messageText.setVisibility(View.GONE);
                activity.messageText.setAnimation(null);
            }
        } else if (activity.shownMessage == null) {
            activity.messageText.setText(text);
            activity.messageText.setVisibility(View.VISIBLE);
        } else if (!text.equals(activity.shownMessage)) {
            activity.messageText.setText(text);
        }
        activity.shownMessage = text;
    }
}
