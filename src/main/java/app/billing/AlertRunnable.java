/*
 * Shows a modal alert on the current activity, meant to be run on the UI thread. Before building,
 * it closes whatever dialog is held in Util.dialog, then stores the new one there so the next
 * dialog call can close it in turn.
 */
package app.billing;

import android.app.AlertDialog;

public final class AlertRunnable implements Runnable {
	public final String buttonText, title, message;
	public final Runnable positiveAction, negativeAction;

	public AlertRunnable(String buttonText, Runnable positiveAction, Runnable negativeAction, String title, String message) {
		this.buttonText = buttonText;
		this.positiveAction = positiveAction;
		this.negativeAction = negativeAction;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		Util.dismissDialog();
		// The builder is tied to Util.app.currentActivity, so a current activity must be set when
		// this runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(Util.app.currentActivity);
		builder.setPositiveButton(buttonText, new RunAfterClickListener(positiveAction));

		// The "Close" button is added only when a negative action is given, so showOkDialog, which
		// passes null, gets a single-button dialog.
		if (negativeAction != null)
			builder.setNegativeButton("Close", new RunOnClickListener(negativeAction));
		builder.setTitle(title)
				.setMessage(message);
		Util.dialog = builder.create();
		Util.dialog.show();
	}
}
