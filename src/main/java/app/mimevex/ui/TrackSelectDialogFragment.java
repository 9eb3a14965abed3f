/*
 * Dialog for picking a tracker kind. On OK the chosen kind becomes a tracker and its measured
 * frame rate is checked against 6 fps. Tracking then starts, or the user is offered a re-run of
 * the performance test.
 */
package app.mimevex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.tracking.tester.Tracker;
import app.tracking.tester.TrackerKind;

import com.aldero.mimevex.MainActivity;
import com.aldero.tellomea.R;

import java.util.ArrayList;

public class TrackSelectDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Index into the filtered kinds list; 0 matches the item that is checked when the dialog
     * opens.
     */
    public int selectedIndex = 0;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        boolean expert = Settings2.getInstance().getBoolean(Settings2.SettingKey.EXPERT);
        ArrayList<TrackerKind> kinds = new ArrayList<>();
        for (TrackerKind trackerKind : TrackerKind.values()) {
            // Kinds whose tracking flag is false are always listed; kinds with it set appear only
            // in expert mode.
            if (!trackerKind.tracking || expert) {
                kinds.add(trackerKind);
            }
        }
        // labels runs parallel to kinds, so one chosen index picks both.
        String[] labels = new String[kinds.size()];
        for (int i = 0; i < kinds.size(); i++) {
            labels[i] = kinds.get(i).label;
        }
        builder.setTitle("Track").setSingleChoiceItems(labels, 0, (dialog, which) -> {
            TrackSelectDialogFragment.this.selectedIndex = which;
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackerKind trackerKind = kinds.get(TrackSelectDialogFragment.this.selectedIndex);
                MainActivity activity = (MainActivity) TrackSelectDialogFragment.this.getActivity();
                try {
                    Tracker tracker = activity.performanceTest.createTracker(trackerKind);
                    float fps = activity.performanceTest.getScore(tracker);
                    // Written as !(fps >= 6.0f), so a NaN score also fails. Example: a 4.2 fps
                    // score brings up the re-run prompt unless ignorePerformance is set, while 6.0
                    // or more starts tracking.
                    if (!(fps >= 6.0f) && !activity.ignorePerformance) {
                        Util.showConfirmDialog(R.string.performance,
                                String.format("This tracker tested %.1ffps on your device, but %.0ffps is required. Do you want to re-run the test?",
                                        fps, 6.0f),
                                new RerunPerformanceTestTask(activity), null);
                    } else {
                        // Options are applied before tracking starts with this tracker.
                        activity.applyOptions(tracker.getOptions());
                        activity.startTracking(tracker);
                    }
                } catch (Exception e) {
                    Logger.logThrowable("MainActivity", e);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackSelectDialogFragment.this.dismiss();
            }
        });
        return builder.create();
    }
}
