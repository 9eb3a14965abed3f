/*
 * Background job that waits three seconds and, if the app is still disabled, tears down recording,
 * the connection, screen capture, frame extraction and video decoding, then clears
 * app.releaseThread.
 */
package app.mimevex.ui;

import android.view.View;

import app.billing.Logger;
import app.billing.Util;
import app.media.codec.VideoDecoderView;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;

public class ReleaseResourcesTask implements Runnable {
    public final MimeVexApp app;

    public ReleaseResourcesTask(MimeVexApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            // The pause lets app.enabled become true again, in which case nothing is released; an
            // interrupt just ends the pause early.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        if (!app.enabled) {
            try {
                Logger.logDebug("MimeVexApp", "Release all resources");
                app.sessionController.setRecording(false);
                app.watchdog = null;
                app.sessionController.poller = null;
                app.sessionController.commands.disconnect();
                app.stopScreenRecording();
                app.frameExtractor.release();
                Util.releaseThreads();
                MainActivity mainActivity = (MainActivity) app.currentActivity;
                // Views change on the UI thread only; from here setVisibility would throw.
                Util.runOnUiThread(() -> ((View) mainActivity.trackingView.getParent()).setVisibility(View.GONE));
                VideoDecoderView decoderView = mainActivity.trackingView;
                // This has its own try, so a failing decoder release still leaves the decoder
                // field nulled.
                try {
                    decoderView.decoder.release();
                } catch (Exception e) {
                }
                decoderView.decoder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared in every outcome, including when release was skipped or threw.
        app.releaseThread = null;
    }
}
