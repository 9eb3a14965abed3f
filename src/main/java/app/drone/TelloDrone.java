/*
 * Handles a Tello drone's video and control link. queueNalu fans each video NAL unit out to
 * registered sinks and counts frames, bytes and skipped frames. Each checkConnection call turns
 * those counts into rates, then starts the stick poller and the link threads. When the link is
 * neither connected nor connecting, it checks that the phone shares the drone's subnet before
 * opening channels and sending a connection request. The poller thread sends stick values every 20
 * ms, and the other methods send land, recording and reset commands through the same packet
 * handler.
 */
package app.drone;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.billing.EventDispatcher;
import app.billing.Logger;
import app.billing.Settings2;
import app.billing.Util;
import app.control.InputHandler;
import app.control.StickState;
import app.drone.command.link.Command;
import app.drone.command.link.ConnectionHandler;
import app.drone.command.link.ConnectionHandler.ConnectionState;
import app.drone.command.link.PacketHandler;
import app.drone.command.link.VideoReceiver;
import app.media.codec.NaluPacket;
import app.media.codec.NaluSink;

import com.aldero.mimevex.MimeVexApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/**
 * Tello drone: counts incoming video packets, sends stick input and maintains the connection.
 */
public class TelloDrone extends DroneState {
    // packets and data
    public final PacketHandler commands;

    /**
     * Counters for the current statistics window starting at statsStart; checkConnection converts
     * them to rates and zeroes them.
     */
    public long bytesReceived;

    public long frameCount;

    public long skippedFrames;

    /**
     * Whole frames per second over the last window, truncated by integer division.
     */
    public long framesPerSecond;

    public long statsStart;

    // control data
    public float roll;

    public float pitch;

    public float throttle;

    public float yaw;

    /**
     * While true, the poller sends a fixed stick command instead of user input; onFlightTimer
     * holds it for 10 seconds.
     */
    public boolean recording2;

    public EventDispatcher<TelloDrone, DroneState.StateEvent> events = new EventDispatcher<>(this);

    // control
    public long landTime = 0;

    // Stream state
    public int streamFormat; // 1 or 2, from the size of a type 7 packet

    /**
     * Also serves as the stop signal: the polling loop runs only while this field refers to its
     * own runnable.
     */
    public Runnable poller;

    /**
     * Every sink receives each NAL unit passed to queueNalu.
     */
    public Set<NaluSink> listeners = new HashSet<>();

    public volatile boolean keyframeRequested;

    public boolean keepAliveActive = true;

    public TelloDrone() {
        Logger.logInfo("Tello", "Tello: constructor");

        // create packet handler
        commands = new PacketHandler(this);
    }

    /**
     * Sinks are called in turn, and the buffer is rewound after each one so the next sink, and the
     * size checks below, read it from the start; a throwing sink is logged and the rest still run.
     */
    public void queueNalu(NaluPacket meta) {
        for (NaluSink listener : listeners) {
            try {
                listener.onNalu(meta);
            } catch (Exception e) {
                Logger.logThrowable("Tello", e);
            }
            ((Buffer) meta.data).rewind(); // buffer is consumed
        }
        switch (meta.type) {
            case 0x07:
                // The stream format changes only on a type 7 payload of exactly 14 or 13 bytes;
                // other sizes leave it unchanged, and the event fires only on an actual change.
                if (meta.data.remaining() == 14) {
                    if (this.streamFormat != 1) {
                        this.streamFormat = 1;
                        this.events.dispatch(StateEvent.STREAM_FORMAT);
                    }
                } else if (meta.data.remaining() == 13) {
                    if (this.streamFormat != 2) {
                        this.streamFormat = 2;
                        this.events.dispatch(StateEvent.STREAM_FORMAT);
                    }
                }
                // falls through: counted as received data as well
            case 1:
            // Types 1, 5 and 7 count as frames and add their payload size; 0x58 counts only as a
            // skipped frame, and any other type is not counted.
            case 5:
                frameCount++;
                bytesReceived += meta.data.remaining();
                break;
            case 0x58:
                skippedFrames++;
                break;
        }
    }

    public void stopMotors() {
        // Sends LAND with a single byte 1 and clears landTime.
        commands.sendSingleByteCommand(Command.LAND, (byte) 1);
        this.landTime = 0;
    }

    public void checkConnection() {
        long now = System.currentTimeMillis();
        long elapsed = now - statsStart;
        long bps = (bytesReceived * 1000 * 8) / (elapsed * 1024);
        // For example, 150 frames over 5000 ms gives 30 fps; the kilobit rate divides by 1024, so
        // 128000 bytes over 1000 ms gives 1000.
        framesPerSecond = (frameCount * 1000) / elapsed;

        long skipPerSecond = (skippedFrames * 1000) / elapsed;
        skippedFrames = 0;
        frameCount = 0;
        bytesReceived = 0;

        // The next window starts after the counters are zeroed, so frames arriving during the
        // dispatch below count toward it.
        statsStart = System.currentTimeMillis();

        // notify listeners
        this.events.dispatch(StateEvent.FRAMERATES);

        // start the stick polling thread if not running yet
        startPoller();

        // polls for data over UDP and (re)sends the connection request
        ConnectionHandler connection = commands;
        // Any exception in the connection steps is logged and not rethrown, so later calls retry.
        try {
            connection.startSendThread();
            connection.startKeepAlive();
            connection.startReceiver();
            Thread.yield();
            // Reconnection is attempted only when the link is neither connected nor connecting;
            // otherwise a link without recent data is marked DISCONNECTED, so the next call takes
            // the reconnect path.
            if (connection.state != ConnectionState.CONNECTED && connection.state != ConnectionState.CONNECTING) {
                if (connection.wifiManager == null) {
                    connection.wifiManager = (WifiManager) MimeVexApp.instance.getSystemService(Context.WIFI_SERVICE);
                }
                if (connection.wifiManager.isWifiEnabled()) {
                    if (connection.droneAddress == null) {
                        // The drone address is resolved from the DRONE_ADDRESS setting only once
                        // and then reused.
                        connection.droneAddress = InetAddress.getByName(Settings2.getInstance().getString(Settings2.SettingKey.DRONE_ADDRESS));
                    }
                    InetAddress droneAddress = connection.droneAddress;
                    byte[] address = droneAddress.getAddress();
                    int ipAddress = connection.wifiManager.getConnectionInfo().getIpAddress();
                    // the wifi address int is in little-endian byte order
                    byte[] local = new byte[4];
                    // The lowest byte of the int becomes the first octet, so local holds the
                    // phone's address in network order for comparison with the drone's bytes.
                    local[3] = (byte) (ipAddress >> 24 & 0xff);
                    local[2] = (byte) (ipAddress >> 16 & 0xff);
                    local[1] = (byte) (ipAddress >> 8 & 0xff);
                    local[0] = (byte) (ipAddress & 0xff);
                    // on the drone's network when the first three octets match
                    if (address[0] == local[0] && address[1] == local[1] && address[2] == local[2]) {
                        // The reference-counted lock is created once and acquired only when not
                        // held, so repeated calls do not stack acquisitions.
                        if (connection.multicastLock == null) {
                            connection.multicastLock = connection.wifiManager.createMulticastLock("make broadcast work");
                            connection.multicastLock.setReferenceCounted(true);
                        }
                        if (connection.multicastLock != null && !connection.multicastLock.isHeld()) {
                            connection.multicastLock.acquire();
                        }
                        connection.localAddress = InetAddress.getByAddress(local);
                        if (connection.videoChannel == null || !connection.videoChannel.isOpen()) {
                            // The data channel is reopened only when missing or closed, and its
                            // returned local port is what the connection request below announces.
                            connection.localPort = connection.openDataChannel();
                        }
                        if (!droneAddress.equals(connection.droneAddress) || connection.controlChannel == null || !connection.controlChannel.isOpen()) {
                            connection.droneAddress = droneAddress;
                            // Any open command channel is closed before a new one is opened to the
                            // drone on port 8889.
                            if (connection.controlChannel != null && connection.controlChannel.isOpen()) {
                                connection.controlChannel.close();
                            }
                            connection.remoteSocketAddress = new InetSocketAddress(connection.droneAddress, 8889);
                            connection.openCommandChannel();
                        }
                        Util.executeAsync(connection.pingTask);
                        // The state becomes CONNECTING before the request goes out, so later calls
                        // skip this branch while the attempt is pending.
                        connection.setState(ConnectionState.CONNECTING);
                        short port = connection.localPort;
                        ByteBuffer buffer = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
                        // The request is the CONNECTION_REQUEST bytes followed by the local port
                        // as a little-endian short; flip limits the send to the bytes actually
                        // written in the 50-byte buffer.
                        buffer.put(ConnectionHandler.CONNECTION_REQUEST).putShort(port);
                        ((Buffer) buffer).flip();
                        connection.sendPacket(buffer);
                        connection.markReceived();
                    } else {
                        // The phone's first three octets differ from the drone's, so it is not on
                        // the drone's network.
                        connection.setState(ConnectionState.NO_TELLO_WIFI);
                    }
                } else {
                    // Wi-Fi is switched off.
                    connection.setState(ConnectionState.NO_TELLO_WIFI);
                }
            } else if (!connection.hasRecentData()) {
                connection.setState(ConnectionState.DISCONNECTED);
            }
            // Runs on every call that reaches it without an exception, whatever the connection
            // state.
            connection.checkDebugger();
        } catch (Exception e) {
            Logger.logThrowable("ConnectionHandler", e);
        }
    }

    public void onFlightTimer() {
        // Only while flying: sets the maximum altitude to 30 and replaces stick input with the
        // fixed command for 10 seconds, then clears it and sends RESET.
        if (this.flying) {
            commands.setMaxAlt(30);

            this.recording2 = true;

            Util.runDelayed(new Runnable() {
                @Override
                public void run() {
                    recording2 = false;
                    commands.sendCommand(Command.RESET, null);
                }
            }, 10000L);
        }
    }

    public void resumeVideo() {
        keepAliveActive = true;

        // Clears the receiver's SPS flag and schedules its next send 70 ms ahead; if there is no
        // receiver, only keepAliveActive changes.
        VideoReceiver vr = commands.keepAliveThread;
        if (vr != null) {
            vr.gotSps = false;
            vr.nextSendTime = System.currentTimeMillis() + 70;
        }
    }

    public void setRecording(boolean active) {
        // Sends SET_RECORDING 0 to start and 1 to stop, only when the request differs from
        // isRecording().
        if (active && !this.isRecording()) {
            commands.sendSingleByteCommand(Command.SET_RECORDING, (byte) 0);
        } else if (this.isRecording() && !active) {
            commands.sendSingleByteCommand(Command.SET_RECORDING, (byte) 1);
        }

        if (active != this.isRecording()) {
            // recordStart and the RECORDING event change only when IS_P is on.
            if (Settings2.getInstance().getBoolean(Settings2.SettingKey.IS_P)) {
                // recordStart holds the start time while recording and 0 after stopping.
                this.recordStart = (active ? System.currentTimeMillis() : 0);

                // notify listeners
                this.events.dispatch(StateEvent.RECORDING);
            }
        }
    }

    // starts the thread that sends stick input every 20 ms
    public final synchronized void startPoller() {
        // synchronized together with the null check ensures that only one poller is created until
        // the field is cleared.
        if (this.poller == null) {
            poller = new Runnable() {
                @Override
                public void run() {
                    while (poller == this) {
                        try {
                            InputHandler ih = MimeVexApp.instance.dispatcher;
                            StickState state = ih.computeInput(true);
                            // Force land needs all four raw axes past 0.65 in one corner: yaw
                            // right, with throttle, roll and pitch all low.
                            boolean forceLand = state.yawRaw > 0.65f && state.throttleRaw < -0.65f && state.rollRaw < -0.65f && state.pitchRaw < -0.65f;
                            if (forceLand) {
                                if (Util.enabled) {
                                    // Argument order is throttle, yaw, pitch, roll, so this sends
                                    // throttle -1 and yaw 1; when Util.enabled is false, nothing
                                    // is sent on this cycle.
                                    commands.sendStick(-1f, 1f, -1f, -1f, false);
                                }
                            } else if (state.zeroed) {
                                commands.sendStick(0f, 0f, 0f, 0f, true);
                            } else if (recording2) {
                                // Throttle 1 and yaw 1 with pitch and roll centred.
                                commands.sendStick(1f, 1f, 0f, 0f, true);
                            } else {
                                // The fields keep the last normally sent values, and only this
                                // branch updates them.
                                yaw = state.getYaw();
                                roll = state.getRoll();
                                throttle = state.getThrottle();
                                pitch = state.getPitch();

                                commands.sendStick(throttle, yaw, pitch, roll, state.isOverridden());
                            }
                            // A 20 ms sleep gives about 50 stick packets per second; an interrupt
                            // just starts the next pass early.
                            Thread.sleep(20);
                        } catch (InterruptedException ice) {
                            // sleep interrupted; the loop checks the poller again
                        } catch (Exception e) {
                            Logger.logThrowable("Tello", e);
                        }
                    }
                }
            };

            Util.executeAsync(poller);
        }
    }
}
