// Stand-in for protobuf-lite's Schema: how a message type is read from bytes.
package b.b.a.b.i.f;

import java.io.IOException;

public interface wm<T> {
    /** Reads data[from, to) into the message. */
    void mergeFrom(T message, byte[] data, int from, int to, oj registers) throws IOException;

    /** Makes the message immutable. */
    void makeImmutable(T message);

    /** Whether the message has all its required fields. */
    boolean isInitialized(T message);
}
