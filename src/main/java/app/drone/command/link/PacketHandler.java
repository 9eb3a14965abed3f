/*
 * Decodes incoming drone frames and encodes outgoing commands on top of CommandHandler.
 * handleCommand checks the header, the length and both checksums, moves the payload to index zero,
 * passes the sequence number to cancelPending, then switches on the command id to update drone
 * state, send a reply or ignore the packet. The send helpers fill pooled buffers and hand them to
 * sendCommand. Moving to CONNECTED starts ConnectionInitializer, which calls back into these
 * helpers.
 */
package app.drone.command.link;

import app.billing.Crc;
import app.billing.PooledByteBuffer;
import app.billing.Util;

import app.drone.DroneState;
import app.drone.TelloDrone;
import app.drone.TrackedDevice;

import com.aldero.mimevex.MimeVexApp;

import java.nio.ByteBuffer;
import java.util.Date;

public class PacketHandler extends CommandHandler{

    public TelloDataParser logParser = new TelloDataParser();

    public PacketHandler(TelloDrone dc) {
        super(dc);
    }

    /**
     * A frame is laid out as 0xcc, a 16-bit length field, a crc8 byte, an info byte, a 16-bit
     * command id, a 16-bit sequence number, the payload and a trailing crc16. Any failed check
     * throws IllegalArgumentException, which is caught here so the frame is dropped.
     */
    @Override
    public void handleCommand(DronePacket packet){
        boolean ok = true;

        try {
            int magicByte = packet.buffer.get()&0xFF;
            if (magicByte != 0xcc) {
                throw new IllegalArgumentException("Magic byte ");
            }
            // Dividing by 8 drops the low three bits, so a 20-byte frame carries 160 here. The
            // result must equal the buffer limit, because position plus remaining is the limit.
            int length = (packet.buffer.getShort() / 8);
            int len = packet.buffer.position() + packet.buffer.remaining();
            if (length != len) {
                throw new IllegalArgumentException("Size wrong, expected: " + length + " but received " + len);
            }
            // The computed crc8 is kept in packet.flags and must match the byte that follows the
            // length field.
            packet.flags = Crc.crc8(packet.buffer);
            byte checkCrc8 = packet.buffer.get();
            if (packet.flags != checkCrc8) {
                throw new IllegalArgumentException("Crc8 wrong, expected: " + packet.flags + " but received " + checkCrc8);
            }
            // Bit 7 marks a received packet, bits 3 to 5 give the type and bits 0 to 2 the
            // subtype. For example, 0x9A gives receive true, type 3 and subtype 2.
            byte infoByte = packet.buffer.get();
            packet.receive = (infoByte & (1 << 7)) != 0;
            packet.type = ((infoByte) & 0x38) >> 3;
            packet.subtype = (infoByte) & 0b111;
            packet.cmd = packet.buffer.getShort();
            packet.seq = packet.buffer.getShort();
            // Position 9 is the first payload byte. The mark lets reset return here after the
            // trailing crc16 has been checked.
            packet.buffer.mark(); //before checksums
            // The header and crc16 take 11 bytes, so the 20-byte frame above has 9 payload bytes.
            packet.payloadLength = length - 11;
            packet.buffer.position(length - 2);
            packet.crc = Crc.crc16(packet.buffer);
            short checkCrc16 = packet.buffer.getShort();

            if (packet.crc != checkCrc16) {
                throw new IllegalArgumentException("Crc16 wrong, expected: " + packet.crc + " but received " + checkCrc16);
            }
            // Limit, reset, compact and flip together move the payload to index 0, with the limit
            // at its length. Every case below therefore reads payload offsets from zero.
            packet.buffer.limit(length - 2); //minus checksums
            packet.buffer.reset();

            packet.buffer.compact();
            packet.buffer.flip();
        } catch (IllegalArgumentException e) {
            ok = false;
        }

        if (ok) {
            // This runs before the switch, so ignored command ids still reach cancelPending.
            cancelPending(packet.seq);
            switch (packet.cmd) {

                // Byte 1 holds a length and the string bytes follow it; a zero length reads
                // nothing.
                case 17: {
                    packet.buffer.position(1);
                    byte size = packet.buffer.get();
                    if (size != 0) {
                        byte[] chars = new byte[size];
                        packet.buffer.get(chars);
                        new String(chars);
                    }
                    return;
                }

                case 19: {
                    packet.buffer.position(1);
                    byte size = packet.buffer.get();
                    if (size != 0) {
                        byte[] chars = new byte[size];
                        packet.buffer.get(chars);
                        new String(chars);
                    }
                    return;
                }

                case 21: {
                    byte[] chars = new byte[2];
                    packet.buffer.position(1);
                    packet.buffer.get(chars);
                    new String(chars);
                    return;
                }

                // These ids need nothing beyond the cancelPending call above.
                case 22:
                case 32:
                case 40:
                case 48:
                case 49:
                case 50:
                case 52:
                case 55:
                case 69:
                case 84:
                case 85:
                case 88:
                case 92:
                case 93:
                case 94:
                case 98:
                case 99:
                case 128:
                case 129:
                case 4178:
                case 4181:
                case 4182:
                case 4183:
                case 4184:
                case 4185:
                    return;

                // Byte 0 is the signal strength and bit 6 of byte 1 flags interference. Each event
                // is dispatched only when its value changes.
                case 26: {
                    byte strength = packet.buffer.get();
                    if (strength != this.drone.wifiStrength) {
                        this.drone.wifiStrength = strength;
                        this.drone.events.dispatch(DroneState.StateEvent.WIFI_STRENGTH);
                    }
                    byte v = packet.buffer.get();
                    boolean interference = (v& 0x40) != 0;
                    if (drone.wifiInterference != interference){
                        this.drone.wifiInterference = interference;
                        this.drone.events.dispatch(DroneState.StateEvent.WIFI_INTERFERENCE);
                    }
                    return;
                }

                case 53: {
                    boolean val16 = packet.buffer.get() != 0;
                    if (drone.lowLight != val16){
                        drone.lowLight = val16;
                        drone.events.dispatch(DroneState.StateEvent.LOW_LIGHT);
                    }
                    return;
                }

                // Replies with a zero byte followed by the 14-byte timestamp, 15 bytes in all.
                case 70: {
                    PooledByteBuffer db = acquireDataBuffer();
                    db.buffer.put((byte) 0);
                    writeTimestamp(db.buffer);
                    db.buffer.flip();
                    sendCommand(Command.TIMESTAMP, db);
                    return;
                }

                case 71: {
                    logPacket("Activation date ", packet.buffer, true);
                    return;
                }

                // A nonzero first byte starts activation on a background thread, so the 10 ms
                // pause between SET_ACTIVATION_TIMESTAMP and SET_REGION does not hold up packet
                // handling. Any exception there ends the task silently.
                case 75: {
                    if (packet.buffer.get() != 0) {
                        Util.postBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Util.showToast("Activating new Tello");
                                    PooledByteBuffer timestamp = PacketHandler.this.acquireDataBuffer();
                                    PacketHandler.this.writeTimestamp(timestamp.buffer);
                                    timestamp.buffer.flip();
                                    PacketHandler.this.sendCommand(Command.SET_ACTIVATION_TIMESTAMP, timestamp);
                                    Thread.sleep(10);
                                    PooledByteBuffer region = PacketHandler.this.acquireDataBuffer();
                                    region.buffer.put("us".getBytes());
                                    region.buffer.put((byte) 0);
                                    region.buffer.flip();
                                    PacketHandler.this.sendCommand(Command.SET_REGION, region);
                                }catch (Exception e){
                                }
                            }
                        });
                    }
                    return;
                }

                case 76: {
                    logPacket("Activation set response " + packet.cmd, packet.buffer, true);
                    return;
                }

                // Offsets read in order are voltage at 0, battery at 12, state flags at 17, fly
                // mode at 18, throw timer at 19 and EM state at 21, so the payload needs at least
                // 24 bytes. Values go to the app's session controller.
                case 86: {
                    // flight status of the current drone
                    ByteBuffer data = packet.buffer;
                    TelloDrone tello = MimeVexApp.instance.sessionController;
                    short rawVoltage = data.getShort();
                    // The raw value is in tenths, so 38 becomes 3.8 volts; no event is dispatched
                    // for voltage.
                    if (tello.voltage != rawVoltage / 10) {
                        tello.voltage = rawVoltage / 10.0f;
                    }
                    data.getShort();
                    data.getShort();
                    data.getShort();
                    data.getShort();
                    data.get();
                    data.get();
                    byte battery = data.get();
                    if (tello.battery != battery) {
                        tello.battery = battery;
                        tello.events.dispatch(DroneState.StateEvent.BATTERY);
                    }
                    data.getShort();
                    data.getShort();
                    byte stateFlags = data.get();
                    // Bit 0 is the flying flag. Only a change into flying records the home
                    // estimate and, when activated, schedules onFlightTimer after 63243 ms.
                    boolean flying = (stateFlags >> 0 & 1) == 1;
                    if (tello.flying != flying) {
                        tello.flying = flying;
                        tello.events.dispatch(DroneState.StateEvent.FLYING);
                        if (flying) tello.secondaryType.record(tello.primaryType.estimate());
                        if (flying && tello.activated) {
                            Util.runDelayed(() -> tello.onFlightTimer(), 63243L);
                        }
                    }
                    // Bits 5 and 6 both dispatch BATTERY_LOW, so listeners must read batteryLow
                    // and batteryWarn to tell the two apart.
                    boolean batteryLow = (stateFlags >> 5 & 1) == 1;
                    if (tello.batteryLow != batteryLow) {
                        tello.batteryLow = batteryLow;
                        tello.events.dispatch(DroneState.StateEvent.BATTERY_LOW);
                    }
                    boolean batteryWarn = (stateFlags >> 6 & 1) == 1;
                    if (tello.batteryWarn != batteryWarn) {
                        tello.batteryWarn = batteryWarn;
                        tello.events.dispatch(DroneState.StateEvent.BATTERY_LOW);
                    }
                    // The signed byte is widened to short; a value of 12 is what isMotorsOn treats
                    // as motors on.
                    short flyMode = (short) data.get();
                    if (tello.flyMode != flyMode) {
                        tello.flyMode = flyMode;
                        tello.events.dispatch(DroneState.StateEvent.FLYMODE);
                    }
                    // The byte is read unsigned and divided by 10 with truncation, so 255 gives 25
                    // and 9 gives 0.
                    int throwTimer = (data.get() & 0xFF) / 10;
                    if (throwTimer != tello.throwTimer) {
                        tello.throwTimer = throwTimer;
                        tello.events.dispatch(DroneState.StateEvent.THROW_TIMER);
                    }
                    data.get();
                    int emState = data.get() & 0xFF;
                    if (tello.emState != emState) {
                        tello.emState = emState;
                        tello.events.dispatch(DroneState.StateEvent.EM_STATE);
                    }
                    data.get();
                    data.get();
                    return;
                }

                // Acknowledges a log header by echoing its 16-bit id after a zero byte.
                case 4176: {
                    short logId = packet.buffer.getShort();
                    PooledByteBuffer db = acquireDataBuffer();
                    db.buffer.put((byte) 0);
                    db.buffer.putShort(logId);
                    db.buffer.flip();
                    sendCommand(Command.ACK_LOG, db);
                    return;
                }

                // Malformed log data is printed and otherwise ignored, so one bad packet does not
                // stop handling.
                case 4177: {
                    try{
                        logParser.parse(packet.buffer);
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                    return;
                }

                default: {
                    logPacket("unknown " + packet.cmd, packet.buffer, false);
                }
            }
        }
    }

	public void setMaxAlt(int i) {
		PooledByteBuffer db = sendDataPool.acquire();
		db.buffer.putShort((short)i);
		db.buffer.flip();
		sendCommand(Command.SET_MAX_ALT, db);
	}

	@Override
	public void onTick() {
		this.sendCommand(Command.REQ_IFRAME,null);
	}

	/**
	 * Each axis from -1 to 1 maps to 1024 plus 660 times its value, masked to 11 bits: 0 gives
	 * 1024, 1 gives 1684 and -1 gives 364.
	 */
	public void sendStick(float throttle,float yaw,float pitch,float roll, boolean mute) {
		PooledByteBuffer db = acquireDataBuffer();

		int L = (int)(((short)(throttle*660f+1024f))&0x7FF);
		int R = (int)(((short)(yaw*660f+1024f))&0x7FF);
		int F = (int)(((short)(pitch*660f+1024f))&0x7FF);
		int T = (int)(((short)(roll*660f+1024f))&0x7FF);

		long buttons;
		// Mute sets the button field to 32767 and otherwise it is 1024. Only bits 44 to 47 are
		// written below, which gives 15 for mute and 0 otherwise.
		buttons = (short)(mute?Short.MAX_VALUE:(short)(660f*(mute?1f:0f)+1024f));

		// The bit layout is roll in bits 0-10, pitch in 11-21, throttle in 22-32, yaw in 33-43 and
		// buttons from bit 44.
		long packedValue = (long) R << 33 | (long) T | (long) F << 11 | (long) L << 22;
		packedValue |= (buttons << 44);

		// The 48 bits go out least significant byte first, followed by hour, minute, second and
		// the low 16 bits of the epoch milliseconds, 11 bytes in total.
		db.buffer.put((byte)(packedValue&0xFF));
		db.buffer.put((byte)(packedValue>>8&0xFF));
		db.buffer.put((byte)(packedValue>>16&0xFF));
		db.buffer.put((byte)(packedValue>>24&0xFF));
		db.buffer.put((byte)(packedValue>>32&0xFF));
		db.buffer.put((byte)(packedValue>>40&0xFF));

		Date now = new Date();
		db.buffer.put((byte)now.getHours());
		db.buffer.put((byte)now.getMinutes());
		db.buffer.put((byte)now.getSeconds());
		long ms = now.getTime();

		db.buffer.put((byte) (ms&0xff));
		db.buffer.put((byte) (ms>>8&0xff));
		db.buffer.flip();
		sendCommand(Command.SEND_STICK, db);
	}

	@Override
	public void setState(ConnectionHandler.ConnectionState newstate) {
		super.setState(newstate);
		// Reaching CONNECTED starts initialization.
		if (newstate == ConnectionHandler.ConnectionState.CONNECTED){
			// Runs asynchronously because the initializer sleeps between commands and would
			// otherwise block the caller of setState.
			Util.executeAsync(new ConnectionInitializer(this));
		}
	}

	/**
	 * A stored 9 sends 0 and a stored 12 sends 3.
	 */
	public void setExposure(int ex) {
		sendSingleByteCommand(Command.SET_EV,(byte)(ex-9));
	}

	/**
	 * Appends seven shorts, 14 bytes in all, at the current position and does not flip, so callers
	 * flip before sending. Date's getYear counts from 1900 and getMonth from 0, and both are sent
	 * in that form.
	 */
	public void writeTimestamp(ByteBuffer db) {
		Date now = new Date();

		db.putShort((short)now.getYear()).putShort((short)now.getMonth()).putShort((short)now.getDate());
		db.putShort((short)now.getHours()).putShort((short)now.getMinutes()).putShort((short)now.getSeconds());
		long ms = now.getTime();
		db.putShort((short)(ms&0xffff));
	}


}
