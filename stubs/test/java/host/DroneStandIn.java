// Stand-in for the drone (a device these machines lack): a plain UDP device on loopback, 127.0.0.1:8889 (when
// another process holds that port, the first free 127.0.0.x:8889 from x = 3 on: see address).
// It answers "conn_req:<port>" with "conn_ack" and from then on talks only to the socket that sent the first one.
// About every 100 ms it sends Wi-Fi strength (cmd 26) and flight status (cmd 86) in the drone's framing (0xCC,
// length * 8, CRC-8, info byte, cmd, seq, payload, CRC-16; little-endian); on a thread of its own, at the drone's
// cadence of about 30 frames a second, it hands video.nextDatagrams() to the video port the request named.
// Each command that waits for an answer (header 0x68 or 0x48) is answered with a packet of the same cmd and seq
// (payload 0); sticks, keyframe requests and the app's own answers are not.
// It acts on TAKEOFF and THROW_TAKEOFF (flying), LAND and LAND_HAND (lands after 1 s; LAND with 1 cancels),
// SET_EV (ev), REQ_IFRAME (video.requestKeyframe()) and sticks (keeps the last).
// API (fields are read and set by the caller at any time):
//   new DroneStandIn(), start() (ends a stand-in started before it), stop(); video, the VideoStandIn;
//   address: the loopback address it listens on once started, for the drone-address setting;
//   connected: a conn_req came in; videoPort: the port it named;
//   received: every packet from the app but sticks, one per cmd and seq (resends left out); received(cmd) and
//   count(cmd): those of one cmd;
//   roll, pitch, throttle, yaw (-1..1) and sticks (count) from the last stick packet; ev (SET_EV's value);
//   battery (percent), wifiStrength, interference, flying, batteryLow, batteryWarn, flyMode (1 on the ground,
//   11 in flight, set on takeoff and landing), throwTimer (seconds), errorState: what the next status reports;
//   silent: while true it neither answers nor sends anything (a drone out of reach), but still notes what comes in;
//   requestTime() (cmd 70), requestActivation() (cmd 75, not activated), sendLogHeader(id) (cmd 4176);
//   send(cmd, payload) sends any packet; frame(cmd, seq, payload) builds one; sendRaw(bytes) sends bytes as they are.
package host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DroneStandIn {
    /** One packet the app sent. */
    public static class Packet {
        public int info, cmd, seq;
        public byte[] payload;
    }

    private static DroneStandIn running;

    public final VideoStandIn video = new VideoStandIn();
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    public volatile boolean connected, silent;
    public volatile int videoPort;
    public volatile String address = "127.0.0.1";
    public volatile float roll, pitch, throttle, yaw;
    public volatile int sticks, ev;
    public volatile int battery = 80, wifiStrength = 70, flyMode = 1, throwTimer, errorState;
    public volatile boolean interference, flying, batteryLow, batteryWarn;

    private volatile boolean stopped;
    private volatile long landAt;
    private volatile SocketAddress app;
    private DatagramSocket socket;

    public synchronized void start() throws Exception {
        if (running != null) running.stop();
        running = this;
        for (int x = 3; socket == null; x++) {
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 8889));
            } catch (java.net.BindException e) {
                if (x > 60) throw e;
                address = "127.0.0." + x;
            }
        }
        socket.setSoTimeout(100);
        thread("DroneStandIn receiver", this::receive);
        thread("DroneStandIn status", () -> every(100, this::sendStatus));
        thread("DroneStandIn video", () -> every(33, this::sendVideo));
    }

    public synchronized void stop() {
        stopped = true;
        if (socket != null) socket.close();
        if (running == this) running = null;
    }

    public List<Packet> received(int cmd) {
        List<Packet> list = new ArrayList<>();
        for (Packet p : received) if (p.cmd == cmd) list.add(p);
        return list;
    }

    public int count(int cmd) {
        return received(cmd).size();
    }

    public void requestTime() {
        send(70, new byte[0]);
    }

    public void requestActivation() {
        send(75, new byte[] {1});
    }

    public void sendLogHeader(int id) {
        send(4176, new byte[] {(byte) id, (byte) (id >> 8)});
    }

    public void send(int cmd, byte[] payload) {
        sendRaw(frame(cmd, 0, payload));
    }

    public void sendRaw(byte[] data) {
        SocketAddress to = app;
        if (to == null || silent) return;
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            // closed on stop
        }
    }

    /** A packet in the drone's framing, info byte 0x88. */
    public static byte[] frame(int cmd, int seq, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(11 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xCC).putShort((short) (b.capacity() * 8));
        b.put((byte) crc(b.array(), 3, 0x77, 0x8C));
        b.put((byte) 0x88).putShort((short) cmd).putShort((short) seq).put(payload);
        b.putShort((short) crc(b.array(), b.position(), 0x3692, 0x8408));
        return b.array();
    }

    private static int crc(byte[] data, int length, int crc, int poly) {
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
        }
        return crc;
    }

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void receive() {
        byte[] data = new byte[2048];
        byte[] connReq = "conn_req:".getBytes(StandardCharsets.US_ASCII);
        while (!stopped) {
            DatagramPacket dp = new DatagramPacket(data, data.length);
            try {
                socket.receive(dp);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(data, 0, dp.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (dp.getLength() == connReq.length + 2 && Arrays.equals(Arrays.copyOf(data, connReq.length), connReq)) {
                if (silent || app != null && !app.equals(dp.getSocketAddress())) continue; // one app a stand-in
                videoPort = b.getShort(connReq.length) & 0xFFFF;
                app = dp.getSocketAddress();
                connected = true;
                sendRaw("conn_ack".getBytes(StandardCharsets.US_ASCII));
            } else if (dp.getSocketAddress().equals(app) && dp.getLength() >= 11 && (data[0] & 0xFF) == 0xCC
                    && b.getShort(1) / 8 == dp.getLength() && (byte) crc(data, 3, 0x77, 0x8C) == data[3]
                    && (short) crc(data, dp.getLength() - 2, 0x3692, 0x8408) == b.getShort(dp.getLength() - 2)) {
                Packet p = new Packet();
                p.info = data[4] & 0xFF;
                p.cmd = b.getShort(5) & 0xFFFF;
                p.seq = b.getShort(7) & 0xFFFF;
                p.payload = Arrays.copyOfRange(data, 9, dp.getLength() - 2);
                handle(p);
            }
        }
    }

    private void handle(Packet p) {
        if (p.cmd == 0x50) { // stick: roll bits 0-10, pitch 11-21, throttle 22-32, yaw 33-43
            long v = ByteBuffer.wrap(Arrays.copyOf(p.payload, 8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
            roll = ((v & 0x7FF) - 1024) / 660f;
            pitch = ((v >> 11 & 0x7FF) - 1024) / 660f;
            throttle = ((v >> 22 & 0x7FF) - 1024) / 660f;
            yaw = ((v >> 33 & 0x7FF) - 1024) / 660f;
            sticks++;
            return;
        }
        for (Packet q : received) if (p.seq != 0 && q.cmd == p.cmd && q.seq == p.seq) return; // a resend
        received.add(p);
        byte arg = p.payload.length > 0 ? p.payload[0] : 0;
        switch (p.cmd) {
            case 0x25: video.requestKeyframe(); break;
            case 0x54: case 0x5d: flying = true; flyMode = 11; landAt = 0; break;
            case 0x55: case 0x5e: landAt = arg == 1 && p.cmd == 0x55 ? 0 : System.currentTimeMillis() + 1000; break;
            case 0x34: ev = arg; break;
        }
        if (p.info == 0x68 || p.info == 0x48) sendRaw(frame(p.cmd, p.seq, new byte[] {0}));
    }

    /** Runs tick about every ms milliseconds while the stand-in runs and talks to an app. */
    private void every(long ms, Runnable tick) {
        while (!stopped) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            if (app != null && !silent) tick.run();
        }
    }

    private void sendStatus() {
        if (landAt != 0 && System.currentTimeMillis() >= landAt) {
            flying = false;
            flyMode = 1;
            landAt = 0;
        }
        send(26, new byte[] {(byte) wifiStrength, (byte) (interference ? 0x40 : 0)});
        byte[] status = new byte[24];
        status[12] = (byte) battery;
        status[17] = (byte) ((flying ? 1 : 0) | (batteryLow ? 0x20 : 0) | (batteryWarn ? 0x40 : 0));
        status[18] = (byte) flyMode;
        status[19] = (byte) (throwTimer * 10);
        status[21] = (byte) errorState;
        send(86, status);
    }

    private void sendVideo() {
        for (byte[] d : video.nextDatagrams()) {
            try {
                socket.send(new DatagramPacket(d, d.length, ((InetSocketAddress) app).getAddress(), videoPort));
            } catch (Exception e) {
                // closed on stop
            }
        }
    }
}
