/*
 * Dialog click listener that ignores which button was pressed and posts its stored action to the
 * UI thread.
 */
package app.billing;

import android.content.DialogInterface;

public final class RunAfterClickListener implements DialogInterface.OnClickListener {
    public RunAfterClickListener(Runnable action) {
        this.action = action;
    }

    private final Runnable action;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Util.runOnUiThread(action);
    }
}
