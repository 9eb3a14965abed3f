/*
 * Owns the UDP link to the drone: it binds the control and video channels, runs a receiver thread
 * that completes the handshake and passes packets on to handleCommand, and keeps a send thread
 * that subclasses feed. While CONNECTING, the receiver moves to CONNECTED when a packet starts
 * with the ack bytes, and setState mirrors the connected flag into the drone and fires a
 * connection event. The closed flag, set by disconnect, ends the receiver loop. pendingRequests
 * holds resent packets by sequence number so that cancelPending can stop them. sendPacket needs
 * controlChannel and remoteSocketAddress set before the state reaches CONNECTING.
 */
package app.drone.command.link;

import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Handler;
import android.util.SparseArray;

import app.billing.Logger;
import app.billing.NodePool;
import app.billing.PooledByteBuffer;
import app.drone.DroneState;
import app.drone.TelloDrone;

import com.aldero.mimevex.MimeVexApp;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class ConnectionHandler {
    /**
     * While CONNECTING, each packet's first bytes are compared with these.
     */
    public static final byte[] CONNECTION_ACK = "conn_ack".getBytes(Charset.forName("ASCII"));
    public static final byte[] CONNECTION_REQUEST = "conn_req:".getBytes(Charset.forName("ASCII"));

    public InetAddress localAddress;
    public InetAddress droneAddress;
    public DatagramChannel controlChannel;
    public DatagramChannel videoChannel;
    public SendHandlerThread sendThread;
    public Thread receiverThread;
    public ConnectionState state = ConnectionState.UNKNOWN;
    public WifiManager wifiManager;
    public boolean closed = false;
    public WifiManager.MulticastLock multicastLock;
    public VideoReceiver keepAliveThread;
    /**
     * Set by markReceived and read by hasRecentData.
     */
    public long lastReceivedTime;
    /**
     * reachable takes the probe's result, and an exception clears it.
     */
    public Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            InetAddress address = droneAddress;
            if(address != null) {
                try {
                    reachable = address.isReachable(200);
                } catch(Exception ex) {
                    reachable = false;
                }
            }
        }
    };
    /**
     * Written only by pingTask.
     */
    public boolean reachable;
    public short localPort = 7777;
    /**
     * Incremented in setState on each change into CONNECTED.
     */
    public int disconnectCount = 0;

    public TelloDrone drone;
    public long startTime = 0;
    public ApplicationInfo appInfo = null;

    /**
     * Keyed by sequence number and filled by the send handler while a packet still has resends
     * left.
     */
    public SparseArray<PooledByteBuffer> pendingRequests = new SparseArray<>();
    public InetSocketAddress remoteSocketAddress;

    public enum ConnectionState
    {
        UNKNOWN,
        NO_TELLO_WIFI,
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public ConnectionHandler(final TelloDrone controller)
    {
        super();
        this.drone = controller;
    }

    public abstract void onTick();

    public void cancelPending(int sequenceNumber)
    {
        // Negating sizeHint marks the packet cancelled. The next time the send handler dequeues
        // it, the handler releases it instead of sending it. Sequence 7 becomes sizeHint -7.
        PooledByteBuffer req = pendingRequests.get(sequenceNumber);
        if(req != null) {
            req.sizeHint = -sequenceNumber;
            pendingRequests.remove(sequenceNumber);
        }
    }

    public abstract void handleCommand(DronePacket packet);

    public void sendPacket(ByteBuffer packet)
    {
        // Outside CONNECTING and CONNECTED the packet is dropped without sending. Send errors are
        // logged, not thrown, so the send thread keeps running.
        if(state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) {
            try {
                controlChannel.send(packet, remoteSocketAddress);
            } catch(SocketException ex) {
                ex.printStackTrace();
            } catch(Exception ex) {
                Logger.logThrowable("ConnectionHandler", ex);
            }
        }
    }

    public final boolean hasRecentData() {
        // Data received 999 ms ago counts as recent, and data received 1000 ms ago does not.
        return System.currentTimeMillis() - lastReceivedTime < 1000;
    }

    public boolean isConnected() {
        // A link that has gone quiet reads as not connected even though state stays CONNECTED.
        return state == ConnectionState.CONNECTED && hasRecentData();
    }

    /**
     * Tears the whole link down. Setting closed first lets the receiver
     * loop exit. Each step has its own try, so a null or already-closed member does not skip the
     * steps after it. The state always ends as DISCONNECTED.
     */
    public void disconnect() {
        closed = true;
        try {
            sendThread.quit();
        } catch(Exception ex) {

        }
        sendThread = null;

        try {
            keepAliveThread.stopped = true;
        } catch(Exception ex) {

        }
        keepAliveThread = null;

        try {
            multicastLock.release();
        } catch(Exception ex) {

        }
        try {
            controlChannel.close();
            controlChannel.socket().close();
        } catch(Exception ex) {

        }
        controlChannel = null;

        try {
            videoChannel.close();
            videoChannel.socket().close();
        } catch(Exception ex) {

        }
        videoChannel = null;
        setState(ConnectionState.DISCONNECTED);
    }

    public void markReceived()
    {
        lastReceivedTime = System.currentTimeMillis();
    }

    // Kills the process if the app is debuggable or a debugger is attached, 25 s after the first call
    public final void checkDebugger() {
        // The first call only records the start time and looks up the app info. If the lookup
        // fails, appInfo stays null and only the attached-debugger test applies.
        if(startTime == 0) {
            startTime = System.currentTimeMillis();
            try {
                appInfo = MimeVexApp.instance.getPackageManager().getApplicationInfo(MimeVexApp.instance.getPackageName(), 0);
            } catch(Exception ex) {

            }
        } else if(System.currentTimeMillis() - startTime > 25000) {
            try {
                if((appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || Debug.isDebuggerConnected()){
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch(Exception ex) {

            }
        }
    }

    public void logPacket(String prefix, ByteBuffer packet, boolean removeMarks) {
        // The count is taken before the rewind, so printing starts at index 0 and covers that many
        // bytes. A buffer at position 4 with limit 10 prints bytes 0 to 5, while "Len:" shows 10.
        int markedMessageLength = packet.remaining();
        packet.rewind();
        StringBuffer packetContents = new StringBuffer();
        packetContents.append("Received ").append(prefix).append(" Len: ").append(packet.remaining()).append(" Data: ");
        for(int i = 0; packet.hasRemaining() && i < markedMessageLength; i++) {
            byte b = packet.get();
            StringBuffer bits = new StringBuffer();
            // Bits are printed most significant first, so -1 shows as 11111111.
            for(int x = 7; x >= 0; x--) {
                bits.append((b >> x) & 0x1);
            }
            packetContents.append(i).append(": ").append(b).append(" (").append(bits.toString()).append(") ");
        }
        // The text is built on every call but logged only when removeMarks is true.
        if(removeMarks) {
            Logger.logDebug("ConnectionHandler", packetContents.toString());
        }
    }

    public synchronized void startSendThread() {
        boolean createSendThread;
        // A new send thread replaces one that is missing, has died or has more than 200 queued
        // messages. A flooded thread is told to quit first.
        if(sendThread == null) {
            createSendThread = true;
        } else if(!sendThread.isAlive()) {
            createSendThread = true;
        } else if(sendThread.queueSize.get() > 200) {
            createSendThread = true;
            Logger.logStackTrace("SendHandlerThread", "isFlooded: " + sendThread.queueSize);
            sendThread.quit();
        } else {
            createSendThread = false;
        }
        if(createSendThread) {
            sendThread = new SendHandlerThread(this);
            sendThread.start();
        }
    }

    public synchronized void startReceiver() {
        // Only one receiver runs at a time, and a dead one is replaced.
        if(receiverThread == null || !receiverThread.isAlive()) {

            Runnable receiverIt = new Runnable()
            {
                @Override
                public void run()
                {
                    // Each datagram gets a node from this pool and returns it after handling, so
                    // handleCommand must finish with the payload before it returns.
                    NodePool bufferPool = new NodePool(null);
                    for(; ; ) {
                        if(closed) {
                            break;
                        }

                        try {
                            if(controlChannel != null && controlChannel.isOpen()) {
                                NodePool node = bufferPool.obtain();
                                ByteBuffer data = node.payload.buffer;
                                // This is a blocking receive. A timeout or a close from another
                                // thread, such as disconnect, lands in the ignored catch, and the
                                // loop then rechecks closed.
                                controlChannel.receive(data);
                                data.flip();
                                // Empty datagrams are skipped, and packets that arrive in any
                                // other state are discarded.
                                if(data.remaining() > 0) {
                                    switch(state) {
                                        case CONNECTED:
                                            markReceived();
                                            handleCommand(node.payload);
                                            break;
                                        case CONNECTING:
                                            // Arrays.equals needs equal lengths, so a packet
                                            // shorter than CONNECTION_ACK never matches.
                                            int prefixLength = Math.min(data.remaining(), CONNECTION_ACK.length);
                                            byte[] nonlenPrefix = new byte[prefixLength];
                                            data.get(nonlenPrefix, 0, prefixLength);
                                            if(Arrays.equals(nonlenPrefix, CONNECTION_ACK)) {
                                                markReceived();
                                                setState(ConnectionState.CONNECTED);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                node.root.recycle(node);
                            } else {
                                try {
                                    // Without an open channel, the loop polls every 100 ms until
                                    // one is opened or closed is set.
                                    Thread.sleep(100);
                                } catch(InterruptedException ex) {
                                }
                            }
                        } catch(SocketTimeoutException | AsynchronousCloseException ex) {

                        } catch (Exception ex) {
                            Logger.logThrowable("ConnectionHandler", ex);
                            // Any other exception ends the receiver thread, and a later
                            // startReceiver starts a new one.
                            break;
                        }
                    }
                }
            };
            receiverThread = new Thread(receiverIt);
            receiverThread.setName("ControlReceiver");
            receiverThread.start();
        }
    }

    public short openCommandChannel() throws IOException
    {
        // Tries ports upward from 6525. After 6725 fails, port becomes 6726 and the BindException
        // is thrown, so 201 ports are tried.
        controlChannel = DatagramChannel.open();
        controlChannel.configureBlocking(true);
        boolean portInUse = false;
        int port = 6525;
        do {
            try {
                controlChannel.socket().bind(new InetSocketAddress(localAddress, port));
                portInUse = false;
            } catch(BindException ex) {
                portInUse = true;
                port++;
            }
            if(port - 6525 > 200) {
                throw new BindException("Failed to allocate control port");
            }
        } while(portInUse);
        // The timeout is set only after a successful bind.
        controlChannel.socket().setSoTimeout(200);
        return (short)port;
    }

    public final short openDataChannel() throws IOException
    {
        // Tries ports upward from 7777 with a 100 ms pause after each failure. After 7877 fails,
        // the BindException is thrown, so 101 ports are tried. Every port fits in the returned
        // short.
        videoChannel = DatagramChannel.open();
        videoChannel.configureBlocking(true);
        boolean portInUse = false;
        int port = 7777;
        do {
            try {
                videoChannel.socket().bind(new InetSocketAddress(localAddress, port));
                portInUse = false;
            } catch(BindException ex) {
                portInUse = true;
                port++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if(port - 7777 > 100) {
                throw new BindException("Failed to allocate video port");
            }
        } while(portInUse);
        videoChannel.socket().setSoTimeout(200);
        return (short)port;
    }

    public synchronized void startKeepAlive() {
        // disconnect stops this thread by setting its stopped flag.
        if(keepAliveThread == null || !keepAliveThread.isAlive()) {
            keepAliveThread = new VideoReceiver(this);
            keepAliveThread.start();
        }
    }

    public void setState(ConnectionState state)
    {
        // Repeating the current state does nothing, so events fire only on a real change.
        if(this.state != state) {
            if(state == ConnectionState.CONNECTED) {
                // Discard packets still queued from before the connection
                SendHandlerThread sender = sendThread;
                Handler handler = sender.handler;
                if(handler != null) {
                    handler.removeMessages(sender.messageWhat);
                }
                disconnectCount++;
            }
            this.state = state;
            boolean connected = state == ConnectionState.CONNECTED;
            // Only entering or leaving CONNECTED changes the drone flag. CONNECTING to
            // DISCONNECTED fires no event because connected stays false.
            if(drone.connected != connected) {
                drone.connected = connected;
                drone.events.dispatch(DroneState.StateEvent.CONNECTION);
            }
        }
    }
}
