package app.media.codec;

/**
 * Takes the drone's NAL units as they arrive (on the video receiver's thread). A sink that cannot
 * go on without a keyframe says so, and the receiver keeps asking the drone for one.
 */
public interface NaluSink {
    void onNalu(NaluPacket packet);

    boolean needsKeyframe();
}
