// Stand-in for protobuf-lite's Protobuf schema registry, with one schema that walks the protobuf wire format.
package b.b.a.b.i.f;

import com.google.android.gms.internal.firebase_ml.zzxc;

/**
 * The app's message infos hold no field names, so the schema checks every tag, varint, length and group of the
 * input, throws zzxc where the wire format is broken, and keeps no fields.
 */
public final class rm {
    public static final rm INSTANCE = new rm();

    private static final wm<Object> WIRE = new wm<Object>() {
        @Override
        public void mergeFrom(Object message, byte[] data, int from, int to, oj registers) throws zzxc {
            int[] pos = {from};
            fields(data, pos, to, 0);
        }

        @Override
        public void makeImmutable(Object message) {
            // no fields are kept, so nothing is left to freeze
        }

        @Override
        public boolean isInitialized(Object message) {
            return true; // no field is known, so none is known to be required
        }
    };

    public <T> wm<T> schemaFor(T message) {
        @SuppressWarnings("unchecked")
        wm<T> schema = (wm<T>) WIRE;
        return schema;
    }

    /** Walks fields up to end, or up to the end-group tag of the open group (0 for none). */
    static void fields(byte[] data, int[] pos, int end, int group) throws zzxc {
        while (pos[0] < end) {
            long tag = varint(data, pos, end);
            int field = (int) (tag >>> 3);
            if (field == 0 || tag > 0xFFFFFFFFL) {
                throw new zzxc("Protocol message contained an invalid tag.");
            }
            switch ((int) (tag & 7)) {
                case 0:
                    varint(data, pos, end);
                    break;
                case 1:
                    skip(pos, end, 8);
                    break;
                case 2:
                    long length = varint(data, pos, end);
                    if (length < 0 || length > Integer.MAX_VALUE) {
                        throw new zzxc("Protocol message had a negative or oversized length.");
                    }
                    skip(pos, end, (int) length);
                    break;
                case 3:
                    fields(data, pos, end, field);
                    break;
                case 4:
                    if (field != group) {
                        throw new zzxc("Protocol message end-group tag did not match expected tag.");
                    }
                    return;
                case 5:
                    skip(pos, end, 4);
                    break;
                default:
                    throw new zzxc("Protocol message tag had invalid wire type.");
            }
        }
        if (group != 0) {
            throw zzxc.truncatedMessage();
        }
    }

    static long varint(byte[] data, int[] pos, int end) throws zzxc {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= end) {
                throw zzxc.truncatedMessage();
            }
            byte b = data[pos[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new zzxc("Protocol message contained a malformed varint.");
    }

    static void skip(int[] pos, int end, int count) throws zzxc {
        if (count > end - pos[0]) {
            throw zzxc.truncatedMessage();
        }
        pos[0] += count;
    }
}
