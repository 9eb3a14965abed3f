// Stand-in for the drone's camera and H.264 encoder: it makes the video datagrams the drone sends. Each NAL unit
// goes out under VideoReceiver's two-byte header (frame id, one per unit; packet index, 0x80 on the unit's last
// packet), at most 1400 payload bytes a datagram. A keyframe is SPS (type 7, 14 bytes with its start code, which
// the app reads as streamFormat 1), PPS (type 8) and an IDR (type 5); other frames are one type 1 unit. Picture
// units carry no real H.264: after the NAL header they describe the picture as the text "rect X Y W H", a bright
// rectangle on a dark 1280x720 picture, padded to several packets; DecoderStandIn renders that text.
// API: setRect(x, y, w, h) moves the rectangle; requestKeyframe() makes the next frame a keyframe (the first one
// is); nextDatagrams() gives the datagrams of the next frame; losePacket() leaves out the second packet of the
// next picture unit, as a lossy link would. Frame ids start at 1, the id VideoReceiver expects first.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoStandIn {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x4d, 0x40, 0x28, (byte) 0x95, (byte) 0xa0, 0x14, 0x01, 0x6e, 0x40};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80};

    private int x = 560, y = 260, w = 160, h = 200;
    private boolean keyframeDue = true;
    private boolean losePacket;
    private int frameId = 1;

    public synchronized void setRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public synchronized void requestKeyframe() {
        keyframeDue = true;
    }

    public synchronized void losePacket() {
        losePacket = true;
    }

    public synchronized List<byte[]> nextDatagrams() {
        List<byte[]> datagrams = new ArrayList<>();
        if (keyframeDue) {
            addUnit(datagrams, SPS);
            addUnit(datagrams, PPS);
            addUnit(datagrams, picture(0x65, 4000));
            keyframeDue = false;
        } else {
            addUnit(datagrams, picture(0x41, 2000));
        }
        return datagrams;
    }

    private byte[] picture(int header, int size) {
        byte[] text = ("rect " + x + " " + y + " " + w + " " + h + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] unit = new byte[size];
        Arrays.fill(unit, (byte) 0x55);
        unit[3] = 1;
        unit[4] = (byte) header;
        System.arraycopy(text, 0, unit, 5, text.length);
        unit[0] = unit[1] = unit[2] = 0;
        return unit;
    }

    private void addUnit(List<byte[]> datagrams, byte[] unit) {
        int packets = (unit.length + 1399) / 1400;
        boolean lose = losePacket && packets > 1;
        for (int i = 0; i < packets; i++) {
            int from = i * 1400, len = Math.min(1400, unit.length - from);
            byte[] datagram = new byte[len + 2];
            datagram[0] = (byte) frameId;
            datagram[1] = (byte) (i | (i == packets - 1 ? 0x80 : 0));
            System.arraycopy(unit, from, datagram, 2, len);
            if (!(lose && i == 1)) {
                datagrams.add(datagram);
            }
        }
        if (lose) {
            losePacket = false;
        }
        frameId = (frameId + 1) & 0xff;
    }
}
