/*
 * Starts screen recording to an MP4 file from a screen-capture permission result, given as
 * resultCode and an intent. It configures a MediaRecorder, obtains a MediaProjection and mirrors
 * the screen into the recorder's input surface through a virtual display. The file, recorder,
 * projection and virtual display are all stored on the app object.
 */
package app.mimevex.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.view.WindowManager;

import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.Util;

import com.aldero.mimevex.MimeVexApp;

import java.io.File;
import java.util.Date;

public class StartRecordingTask implements Runnable {
    public final MimeVexApp app;
    public final Intent data;
    public final int resultCode;

    public StartRecordingTask(MimeVexApp app, int resultCode, Intent intent) {
        this.app = app;
        this.resultCode = resultCode;
        this.data = intent;
    }

    @Override
    public void run() {
        try {
            File videoDirectory = Util.getVideoDirectory();
            // The file goes into Util.getVideoDirectory() as screen_<timestamp>.mp4, with the
            // timestamp formatted by AppConfig.fileNameFormat. The display metrics read next
            // supply densityDpi for the virtual display.
            app.recordingFile = new File(videoDirectory, "screen_" + AppConfig.fileNameFormat.format(new Date()) + ".mp4");
            ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay().getMetrics(app.displayMetrics);
            app.mediaRecorder = new MediaRecorder();
            if (app.recordAudioGranted) {
                // Audio is captured only when recordAudioGranted is set. MediaRecorder requires every
                // source to be set before setOutputFormat.
                app.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            app.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // The output format must come after the sources and before the encoders; MediaRecorder
            // requires this order.
            app.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            app.mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (app.recordAudioGranted) {
                app.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                app.mediaRecorder.setAudioSamplingRate(64000);
                app.mediaRecorder.setAudioEncodingBitRate(64000);
            }
            // Video is fixed at 4,000,000 bit/s, 30 fps and 1280x720 whatever the screen size, and
            // the virtual display below uses the same size.
            app.mediaRecorder.setVideoEncodingBitRate(4000000);
            app.mediaRecorder.setVideoFrameRate(30);
            app.mediaRecorder.setVideoSize(1280, 720);
            app.mediaRecorder.setOutputFile(app.recordingFile.getAbsolutePath());
            // prepare() must run after all settings and before getSurface(), which is valid only
            // once the recorder is prepared.
            app.mediaRecorder.prepare();
            app.mediaProjection = app.projectionManager.getMediaProjection(this.resultCode, this.data);
            // Since Android 14 a projection takes no capture before a callback is registered.
            app.mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            int densityDpi = app.displayMetrics.densityDpi;
            app.virtualDisplay = app.mediaProjection.createVirtualDisplay("MimeVex", 1280,
                    720, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, app.mediaRecorder.getSurface(), null, null);
            // The recorder starts last, after the virtual display is already drawing into its
            // surface.
            app.mediaRecorder.start();
        } catch (Exception e) {
            Logger.logThrowable("MimeVexApp", e);
        }
    }
}
