/*
 * Runs an Android looper thread that sends queued control packets over the connection and repeats
 * the sequenced ones. Each PooledByteBuffer travels as a Message tagged with messageWhat, and its
 * sizeHint chooses the path: 0 means send once and release, a positive value means send and resend
 * every 50 ms while flags counts down, and a negative value means cancelled, so the buffer is
 * released. queueSize counts messages posted but not yet handled, and ConnectionHandler reads it
 * to spot flooding. The handler is created only in onLooperPrepared, so packets enqueued before
 * then are dropped.
 */
package app.drone.command.link;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.billing.Logger;
import app.billing.PooledByteBuffer;
import app.billing.Settings2;

import java.util.concurrent.atomic.AtomicInteger;

public class SendHandlerThread extends HandlerThread
{
    public ConnectionHandler connection;
    /**
     * setState removes queued messages with this tag when the link connects.
     */
    public int messageWhat = 2;
    public long createdTime;
    public SendHandler handler = null;

    public final AtomicInteger queueSize = new AtomicInteger();

    public SendHandlerThread(ConnectionHandler connection) {
        super("SendHandlerThread");
        this.connection = connection;
        createdTime = System.currentTimeMillis();
    }

    /**
     * Until the looper creates the handler, packets are dropped without a trace. After one second
     * without a handler, or once the thread has died, the failure is logged and the thread quits.
     * A dropped packet goes back to its pool.
     */
    public void enqueue(PooledByteBuffer packet, int delay) {
        String type = null;
        if(handler != null) {
            if(isAlive()) {
                // Incremented before posting and decremented in handleMessage, so it tracks the
                // messages still in the queue.
                queueSize.incrementAndGet();
                Message handlerMessage = handler.obtainMessage(messageWhat, packet);
                if(delay == 0) {
                    handler.sendMessage(handlerMessage);
                } else {
                    handler.sendMessageDelayed(handlerMessage, delay);
                }
                return;
            } else {
                type = "Enqueue failed because of dead handlerthread";
            }
        } else {
            // In worst case scenario, handler thread won't allocate in certain time and we quit
            if (System.currentTimeMillis() - createdTime > 1000) {
                type = "enqueue failed because of handlerthread not allocating handler";
            } else {
                packet.pool.release(packet);
                return;
            }
        }
        packet.pool.release(packet);
        Logger.logStackTrace("SendHandlerThread", type);
        // The failing thread quits itself, and startSendThread replaces a dead thread on its next
        // call.
        quit();
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // Thread priority comes from a setting and is applied on the looper thread itself.
        Thread.currentThread().setPriority(Settings2.getInstance().getInt(Settings2.SettingKey.EXPT_SEND_HANDLER));
        handler = new SendHandler(getLooper());
    }

    @Override
    public boolean quit() {
        Logger.logWarning("SendHandlerThread", "quit");
        return super.quit();
    }

    public class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == messageWhat) {
                PooledByteBuffer packet = (PooledByteBuffer)msg.obj;
                try {
                    queueSize.decrementAndGet();
                    if(packet.sizeHint == 0) {
                        connection.sendPacket(packet.buffer);
                        packet.pool.release(packet);
                    } else if(packet.sizeHint > 0) {
                        connection.sendPacket(packet.buffer);
                        // flags counts sends left. A packet built with 5 is sent five times 50 ms
                        // apart, and after the fifth send it is removed from pendingRequests.
                        packet.flags--;
                        if(packet.flags > 0) {
                            // Registering the packet under its sequence number lets cancelPending
                            // find it and stop the remaining resends.
                            connection.pendingRequests.put(packet.sizeHint, packet);
                            enqueue(packet, 50);
                        } else {
                            connection.cancelPending(packet.sizeHint);
                        }
                    } else {
                        // cancelled
                        packet.pool.release(packet);
                    }
                } catch(Exception ex) {
                    Logger.logThrowable("SendHandlerThread", ex);
                }
            }
        }
    }


}
