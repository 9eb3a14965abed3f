/*
 * Runs a thread that reads datagrams from the connection's video channel, reassembles them into
 * NAL units inside pooled buffers, and queues each unit on the drone. run drives the loop and
 * calls sendFrame once a unit is finished or broken off. sendFrame picks what to do from the
 * unit's type, taken as the low five bits of the byte after the start code, and reschedules
 * keyframe requests. sendKeepalive calls connection.onTick at most once per 70 ms unless forced.
 * sendPending, nextSendTime and gotSps carry state between these calls.
 */
package app.drone.command.link;

import app.billing.Logger;
import app.billing.PooledByteBuffer;
import app.billing.Settings2;

import app.drone.TelloDrone;

import app.media.codec.NaluPacket;
import app.media.codec.NaluSink;

import com.aldero.mimevex.MimeVexApp;

import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;

/**
 * Reads video datagrams, each with a two-byte header: frame id, then packet index whose high bit
 * marks the frame's last packet. Payloads are reassembled into pooled NALU buffers and queued on
 * the drone.
 */
public class VideoReceiver extends Thread {
    public ConnectionHandler connection;
    public boolean stopped = false;
    /**
     * Set when a forced keepalive fires; while set, further forced calls only fire on the timer,
     * until a clean type 5 unit clears it in sendFrame.
     */
    public boolean sendPending = false;
    /**
     * Wall-clock time in ms after which sendKeepalive fires again.
     */
    public long nextSendTime = 0;
    public long lastSendTime;
    /**
     * Delay in ms before the next request after a clean type 5 unit, read from settings once at
     * construction.
     */
    public int iframePeriod;

    public int frameId = 0;
    public int packetIndex = 0;

    /**
     * True only right after a type 8 unit; any other type clears it, so a type 5 unit counts as
     * clean only when it directly follows type 8.
     */
    public boolean gotSps = false;

    public TelloDrone drone;

    public VideoReceiver(ConnectionHandler connection) {
        this.connection = connection;
        setPriority(Thread.NORM_PRIORITY + 2);
        setName("VideoReceiver");

        // The drone comes from the app singleton's sessionController and receives every queued
        // unit.
        drone = MimeVexApp.instance.sessionController;
        iframePeriod = Settings2.getInstance().getInt(Settings2.SettingKey.IFRAME_PERIOD);
    }

    /**
     * Takes ownership of nalu: it is queued and then released to its pool, or released without
     * queueing for unknown types.
     */
    public final void sendFrame(PooledByteBuffer nalu, boolean packetLoss) {
        switch (nalu.sizeHint) {
            case 1:
                gotSps = false;
                break;
            case 5:
                // A complete I frame right after a parameter set reschedules the next keyframe request
                if (!packetLoss && gotSps) {
                    // A request stays open while any listener reports needsKeyframe; in that case
                    // the next tick comes in 200 ms instead of waiting iframePeriod.
                    boolean keyframeWanted = false;
                    if (drone.keyframeRequested) {
                        for (NaluSink sink : drone.listeners) {
                            if (sink.needsKeyframe()) {
                                keyframeWanted = true;
                                break;
                            }
                        }
                    }
                    if (!keyframeWanted) {
                        drone.keyframeRequested = false;
                    }
                    long now = System.currentTimeMillis();
                    if (keyframeWanted) {
                        nextSendTime = now + 200;
                    } else {
                        nextSendTime = now + iframePeriod;
                    }
                    // Clearing sendPending lets the next forced keepalive fire at once.
                    sendPending = false;
                    gotSps = false;
                }
                gotSps = false;
                break;
            case 7:
                gotSps = false;
                break;

            case 8:
                gotSps = true;
                break;
            default:
                // Types other than 1, 5, 7 and 8 are dropped and force a keepalive.
                gotSps = false;
                sendKeepalive(true);
                nalu.pool.release(nalu);
                return;
        }

        ((Buffer) nalu.buffer).flip();
        // Broken units are queued with type 88 so consumers can tell them apart; lastSendTime
        // records only complete units.
        if (packetLoss) {
            drone.queueNalu(new NaluPacket(88, nalu.buffer));
        } else {
            drone.queueNalu(new NaluPacket(nalu.sizeHint, nalu.buffer));
            lastSendTime = System.currentTimeMillis();
        }
        nalu.pool.release(nalu);
    }

    /**
     * Example: forced with sendPending false fires now and sets sendPending; forced again 10 ms
     * later falls through to the timer check and waits until 70 ms have passed.
     */
    public final void sendKeepalive(boolean force) {
        if (force && !sendPending) {
            connection.onTick();
            nextSendTime = System.currentTimeMillis() + 70;
            sendPending = true;
        } else if (System.currentTimeMillis() > nextSendTime) {
            connection.onTick();
            nextSendTime = System.currentTimeMillis() + 70;
        }
    }

    @Override
    public void run() {
        ByteBuffer cbuff = ByteBuffer.allocate(2000);
        PooledByteBuffer nalu = null;

        // Pooled buffers are little-endian; each one holds one unit while it is reassembled.
        PooledByteBuffer naluPool = PooledByteBuffer.create("Nalu Pool", 30000, ByteOrder.LITTLE_ENDIAN);

        // Frame ids run 0 to 255 and wrap; starting at 0 means the first unit must arrive with
        // frame id 1.
        int lastKnownSeq = 0;
        int lastKnownPacketIndex = 0;

        boolean dyingWhimper = false;
        while (!dyingWhimper && !stopped) {
            DatagramChannel cch = connection.videoChannel;
            if (cch != null && cch.isOpen()) {
                try {
                    ((Buffer) cbuff).clear();
                    connection.videoChannel.receive(cbuff);
                    ((Buffer) cbuff).flip();
                    // Two bytes are header, so a datagram needs at least one payload byte.
                    if (cbuff.remaining() <= 2) {
                        continue;
                    }
                    frameId = ((int) cbuff.get() & 0xFF);
                    packetIndex = (int) cbuff.get() & 0xFF;
                    // Example: index byte 0x83 means packet 3 and the last packet of its frame.
                    boolean lastPacketInFrame = (packetIndex & 0x80) == 0x80;
                    packetIndex = packetIndex & 0x7F;
                    if (frameId == lastKnownSeq) {
                        // Example: after packet 2, packet 4 means packet 3 was lost, so the
                        // partial unit is flushed as broken.
                        if (packetIndex != lastKnownPacketIndex + 1) {
                            // packet was lost
                            if (nalu != null) {
                                sendKeepalive(true);
                                sendFrame(nalu, true);
                                nalu = null;
                            }
                        } else if (nalu != null) {
                            // Continue to accumulate current NALU
                            nalu.buffer.put(cbuff);
                            if (lastPacketInFrame) {
                                sendFrame(nalu, false);
                                nalu = null;
                            }
                        }
                    } else {
                        if (nalu != null) {
                            // previous NALU was not completed
                            sendKeepalive(true);
                            sendFrame(nalu, true);
                        }
                        // A new unit is only started on the next frame id, packet 0, with bytes 2
                        // to 5 equal to 0,0,0,1; remaining() of at least 5 guarantees that index 6
                        // exists.
                        if (frameId != (lastKnownSeq == 255 ? 0 : lastKnownSeq + 1) || packetIndex != 0 ||
                                cbuff.remaining() < 5 || cbuff.get(2) != 0 || cbuff.get(3) != 0 || cbuff.get(4) != 0 || cbuff.get(5) != 1) {
                            // no valid start code, request a new key frame
                            sendKeepalive(true);
                            nalu = null;
                        } else {
                            // Begin new NALU packet
                            nalu = naluPool.acquire();

                            // Example: byte 0x67 after the start code gives type 7.
                            nalu.sizeHint = (int) cbuff.get(6) & 0x1F;

                            // The absolute get calls did not move the position, so the start code
                            // is copied into the unit along with the data.
                            nalu.buffer.put(cbuff);

                            if (lastPacketInFrame) {
                                sendFrame(nalu, false);
                                nalu = null;
                            }
                        }
                    }
                    // Frame and index are recorded even for dropped packets, so the next packet is
                    // checked against the latest one seen.
                    lastKnownSeq = frameId;
                    lastKnownPacketIndex = packetIndex;
                    // Runs on every datagram so ticks continue at the 70 ms rate during normal
                    // flow.
                    sendKeepalive(false);
                } catch (final SocketTimeoutException exception) {
                    // drop the partial NALU and keep receiving
                    nalu = null;
                } catch (final AsynchronousCloseException ignored) {
                    break;
                } catch (final BufferOverflowException exception) {
                    // drop the partial NALU and keep receiving
                    nalu = null;
                } catch (Exception ex) {
                    // Any other failure ends the thread.
                    ex.printStackTrace();
                    dyingWhimper = true;
                    nalu = null;
                    break;
                }
            } else {
                // While no channel is open, polls every 100 ms.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }

        Logger.logWarning("VideoReceiverThread", "Video receiver thread died");
    }
}
