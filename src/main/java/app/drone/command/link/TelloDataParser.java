/*
 * Turns the drone's stream of telemetry sentences into position, altitude, flight flags, an
 * orientation quaternion and velocity, then updates the app's shared drone. Each chunk passed to
 * parse must start with a 0 byte. Bytes that do not form a complete sentence are kept in pending
 * and put in front of the next chunk. nextSentence splits sentences by the 0x55 magic byte and a
 * length, and resyncs past corrupt bytes. unXorSentence decodes a body in place with a key byte
 * taken from the sentence. Once every complete sentence in the chunk has been read, the
 * orientation yields heading and heading rate, and the position is recorded while flying.
 */
package app.drone.command.link;

import app.billing.Logger;
import app.drone.DroneState;
import app.drone.TelloDrone;
import app.drone.TrackedDevice;

import com.aldero.mimevex.MimeVexApp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TelloDataParser
{
    public ByteBuffer pending;

    public TelloDataParser() {
        qx = 0;
        qy = 0;
        qz = 0;
        qw = 0;
        posX = 0;
        posY = 0;
        posZ = 0;
    }

    public boolean isFlying;

    public float qx;
    public float qy;
    public float qz;
    public float qw;
    public float velX;
    public float velY;
    public float velZ;
    public float posX;
    public float posY;
    public float posZ;
    public float altitude;

    public boolean isStopped;

    public void parse(ByteBuffer rawData){
        // The leading 0 byte is consumed and belongs to no sentence.
        byte b = rawData.get();
        if(b != 0) {
            throw new IllegalArgumentException("Missing starting 0");
        }
        ByteBuffer input;
        if(pending != null) {
            int pendingRem = pending.remaining();
            int newRem = rawData.remaining();
            // Leftover bytes come first, then the new data. Five pending bytes and 40 new ones
            // make a 45-byte buffer.
            input = ByteBuffer.allocate(newRem + pendingRem).order(ByteOrder.LITTLE_ENDIAN);
            input.put(pending);
            input.put(rawData);
            input.flip();
        } else {
            input = rawData;
        }
        boolean posUpdated = false;
        boolean orUpdated = false;
        ByteBuffer toBeParsed;
        while((toBeParsed = nextSentence(input)) != null) {
            // Body layout: one skipped byte, a 2-byte type, then 4 bytes whose first byte is the
            // XOR key, followed by the payload.
            toBeParsed.get();
            short sentenceType = toBeParsed.getShort();
            int keyPosition = toBeParsed.position();
            byte xorKey = toBeParsed.get(keyPosition);
            toBeParsed.getInt();
            // Sentences of any other type are read past and ignored.
            switch(sentenceType) {
                case 0x1d:
                    // Decoding starts after the key bytes, so the type and key stay as received.
                    unXorSentence(toBeParsed, xorKey);
                    // Drone timestamp
                    toBeParsed.getShort();
                    toBeParsed.getShort();
                    toBeParsed.getShort();
                    toBeParsed.getShort();
                    posX = toBeParsed.getFloat();
                    posY = toBeParsed.getFloat();
                    posZ = toBeParsed.getFloat();
                    toBeParsed.getFloat();
                    // These absolute reads index from the start of the body, so it must be at
                    // least 84 bytes long, or the exception leaves parse. The stored value is
                    // negated, so -1.5 becomes an altitude of 1.5.
                    altitude = -toBeParsed.getFloat(75);
                    byte lastFlag = toBeParsed.get(83);
                    // The flag 0x31 gives flying true and stopped false. Because 0x70 includes the
                    // 0x30 bits, stopped here always implies flying.
                    isFlying = (lastFlag & 0x30) == 0x30;
                    isStopped = (lastFlag & 0x70) == 0x70;
                    posUpdated = true;
                    break;
                case 0x800:
                    unXorSentence(toBeParsed, xorKey);
                    int pos = toBeParsed.position();
                    // Offsets count from the decoded payload start, 7 bytes into the body. The
                    // quaternion at +48 is stored as w, x, z, y, and the velocity starts at +76.
                    toBeParsed.position(pos + 48);
                    qw = toBeParsed.getFloat();
                    qx = toBeParsed.getFloat();
                    qz = toBeParsed.getFloat();
                    qy = toBeParsed.getFloat();
                    toBeParsed.position(pos + 76);
                    velX = toBeParsed.getFloat();
                    velY = toBeParsed.getFloat();
                    velZ = toBeParsed.getFloat();
                    orUpdated = true;
                    break;
            }
        }
        TelloDrone drone = MimeVexApp.instance.sessionController;
        if(orUpdated) {
            Math.hypot(velX, velY);
            // Yaw in degrees from the orientation quaternion
            float qxSq = qx * qx;
            float qySq = qy * qy;
            float qzqxSq = qz * qz + qxSq;
            double test = qz * qy + qw * qx;
            double unit = qzqxSq + qySq + qw * qw;
            double yaw;
            // 57.29577951308232 is 180/pi and converts radians to degrees. Near the poles, where
            // test exceeds 0.499 of the squared norm, yaw comes from atan2(qz, qw) alone.
            if(test > 0.499 * unit) {
                yaw = Math.atan2(qz, qw) * 2.0 * 57.29577951308232;
            } else if(!(test < -0.499 * unit)) {
                yaw = Math.atan2((qw * qy - qx * qz) * 2.0, 1.0 - (qySq + qxSq) * 2.0) * 57.29577951308232;
                Math.asin(test * 2.0 / unit);
                Math.atan2((qw * qz - qx * qy) * 2.0, 1.0 - qzqxSq * 2.0);
            } else {
                yaw = -2.0 * Math.atan2(qz, qw) * 57.29577951308232;
            }
            // Yaw change wrapped to [-180, 180], as degrees per second
            double delta = yaw - drone.heading;
            if(delta > 180.0) {
                delta -= 360;
            } else if(delta < -180.0) {
                delta += 360;
            }
            // If the heading was 170 and the new yaw is -170, delta is -340 and wraps to 20.
            // Twenty degrees over 100 ms gives a rate of 200 degrees per second.
            drone.headingRate = delta * 1000.0 / (System.currentTimeMillis() - drone.timestamp);
            drone.timestamp = System.currentTimeMillis();
            drone.heading = yaw;
            drone.events.dispatch(DroneState.StateEvent.ORIENTATION);
        }
        // Positions are forwarded only while flying, and the z value comes from
        // drone.altitude, the altitude of the previous sentence, rather than posZ.
        if(posUpdated && isFlying) {
            drone.primaryType.record(new TrackedDevice.PositionSample(posX, posY, drone.altitude));
            drone.altitude = altitude;
            drone.events.dispatch(DroneState.StateEvent.POSITION);
        }
    }

    public final ByteBuffer nextSentence(ByteBuffer buffer) {
        // The mark lets saveRemainder rewind to the sentence start, including its magic byte and
        // length.
        buffer.mark();
        if(buffer.remaining() > 3) { // Magic byte + len
            byte magicByte = buffer.get();
            boolean corrupted = false;
            if(magicByte != 0x55) {
                Logger.logDebug("TelloDataParser", "extractNextSentence: wrong magic " + magicByte);
                corrupted = true;
                // A 0x55 is accepted as a sentence start if its length either ends exactly at the
                // buffer end or lands on another 0x55. A 0x55 at offset i with length 20 and 20
                // bytes left from i is accepted.
                for(int i = 0; i < buffer.remaining(); i++) {
                    try {
                        byte b = buffer.get(buffer.position() + i);
                        if(b == 0x55) {
                            short len = buffer.getShort(buffer.position() + i + 1);
                            boolean viable = buffer.remaining() - i == len;
                            if(!viable) {
                                viable = buffer.remaining() - i > len && buffer.get(buffer.position() + i + len) == 0x55;
                            }
                            if(viable) {
                                buffer.position(buffer.position() + i);
                                corrupted = false;
                                break;
                            }
                        }
                    } catch(BufferUnderflowException | IndexOutOfBoundsException ex) {
                        Logger.logDebug("TelloDataParser", "locateNextSentence: bufferunderrun");
                        break;
                    }
                }
                if(corrupted) {
                    // With no viable start, the exception leaves parse and the rest of the chunk
                    // is not read.
                    throw new IllegalArgumentException("Missing magic byte " + Integer.toString(magicByte, 16));
                }
                // Continue from the magic byte that was found
                return nextSentence(buffer);
            }
            short sentenceLen = buffer.getShort();
            // The length includes the magic byte and the 2 length bytes, so any value below 3 is
            // rejected and pending is dropped.
            if(sentenceLen < 3) {
                pending = null;
                throw new IllegalArgumentException("Invalid sentence length " + sentenceLen);
            }
            int remaining = buffer.remaining();
            // A length of 30 needs 27 more bytes. With only 20 left, the whole sentence from its
            // magic byte is saved for the next call.
            if(remaining < sentenceLen - 3) {
                saveRemainder(buffer);
                return null;
            }
            pending = null;
            // Sentence body without the magic byte and length
            byte[] thisDataBlob = new byte[sentenceLen - 3];
            buffer.get(thisDataBlob);
            return ByteBuffer.wrap(thisDataBlob).order(ByteOrder.LITTLE_ENDIAN);
        }
        // Keep an incomplete header for the next call
        if(buffer.remaining() > 0) {
            saveRemainder(buffer);
        }
        return null;
    }

    public final void unXorSentence(ByteBuffer b, byte xorKey) {
        byte[] copyBuffer = b.array();
        int offset = b.arrayOffset();
        int position = b.position();
        // The XOR runs on the backing array from the position to the limit, so the buffer must be
        // array-backed, as the wrapped bodies are.
        for(int i = offset + position; i < b.arrayOffset() + b.limit(); i++) {
            copyBuffer[i] ^= xorKey;
        }
    }

    public final void saveRemainder(ByteBuffer bb) {
        // reset goes back to the mark set in nextSentence, and the bytes are copied so pending
        // shares no storage with the input buffer.
        bb.reset();
        byte[] thisDataBlob = new byte[bb.remaining()];
        bb.get(thisDataBlob);
        pending = ByteBuffer.wrap(thisDataBlob).order(ByteOrder.LITTLE_ENDIAN);
    }

}
