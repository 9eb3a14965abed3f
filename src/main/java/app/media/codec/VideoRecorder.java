package app.media.codec;

import app.billing.AppConfig;
import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Util;
import app.drone.DroneState;
import app.drone.TelloDrone;

import com.aldero.mimevex.MimeVexApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

/**
 * Records the drone's video on the phone while the drone records: on the RECORDING event it opens
 * a raw H.264 file in the video folder, writes the NAL units from the first keyframe (SPS) on,
 * leaving out units that lost a packet, and closes the file when recording stops. It registers
 * itself on the app's drone.
 */
public class VideoRecorder implements NaluSink, EventDispatcher.Listener<TelloDrone, DroneState.StateEvent> {
    private FileChannel file;
    private boolean waitForKeyframe;

    public VideoRecorder() {
        TelloDrone drone = MimeVexApp.instance.sessionController;
        drone.listeners.add(this);
        drone.events.addListener(this);
    }

    @Override
    public synchronized void onEvent(TelloDrone drone, DroneState.StateEvent event) {
        if (event != DroneState.StateEvent.RECORDING) {
            return;
        }
        try {
            if (drone.isRecording() && file == null) {
                String name = "video_" + AppConfig.fileNameFormat.format(new Date()) + ".h264";
                File out = new File(Util.getVideoDirectory(), name);
                file = new FileOutputStream(out).getChannel();
                waitForKeyframe = true;
                drone.keyframeRequested = true;
                Logger.logDebug("VideoRecorder", "Recording to " + out);
            } else if (!drone.isRecording() && file != null) {
                close();
            }
        } catch (Exception e) {
            Logger.logThrowable("VideoRecorder", e);
            close();
        }
    }

    @Override
    public synchronized void onNalu(NaluPacket nalu) {
        if (file == null || nalu.type == 88 || (waitForKeyframe && nalu.type != 7)) {
            return;
        }
        waitForKeyframe = false;
        try {
            ByteBuffer data = nalu.data.duplicate();
            while (data.hasRemaining()) {
                file.write(data);
            }
        } catch (Exception e) {
            Logger.logThrowable("VideoRecorder", e);
            close();
        }
    }

    @Override
    public synchronized boolean needsKeyframe() {
        return file != null && waitForKeyframe;
    }

    private void close() {
        try {
            file.close();
        } catch (Exception ignored) {
        }
        file = null;
    }
}
