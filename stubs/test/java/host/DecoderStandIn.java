// Stand-in for the phone's H.264 hardware decoder, which Robolectric lacks: register() adds a "video/avc" decoder
// to ShadowMediaCodec. It renders what VideoStandIn's picture units describe ("rect X Y W H" after the NAL
// header) into a 1280x720 planar YUV 4:2:0 frame (I420): a bright rectangle (Y 235) on a dark picture (Y 16),
// neutral chroma. Parameter sets (SPS, PPS) give no picture. Like a real decoder it reports its output colour
// format when configured.
package host;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowMediaCodec;

public class DecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    static final int WIDTH = 1280, HEIGHT = 720;

    public static void register() {
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(32768, WIDTH * HEIGHT * 3 / 2, new DecoderStandIn()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] unit = new byte[in.remaining()];
        in.get(unit);
        int type = unit.length > 4 ? unit[4] & 0x1f : 0;
        if (type != 1 && type != 5) {
            return;
        }
        int end = 5;
        while (end < unit.length && unit[end] != '\n') {
            end++;
        }
        String[] words = new String(unit, 5, end - 5, StandardCharsets.US_ASCII).split(" ");
        if (words.length != 5 || !words[0].equals("rect")) {
            return;
        }
        int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
        int w = Integer.parseInt(words[3]), h = Integer.parseInt(words[4]);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 16);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        int left = Math.max(0, x), right = Math.max(left, Math.min(WIDTH, x + w));
        for (int row = Math.max(0, y); row < Math.min(HEIGHT, y + h); row++) {
            Arrays.fill(frame, row * WIDTH + left, row * WIDTH + right, (byte) 235);
        }
        out.put(frame);
    }
}
