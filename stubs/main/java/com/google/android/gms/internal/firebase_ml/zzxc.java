// Stand-in for protobuf-lite's InvalidProtocolBufferException (as ML Kit's internal copy names it).
package com.google.android.gms.internal.firebase_ml;

import java.io.IOException;

public class zzxc extends IOException {
    public zzxc(String message) {
        super(message);
    }

    /** Input ended in the middle of a field. */
    public static zzxc truncatedMessage() {
        return new zzxc("Protocol message input ended unexpectedly in the middle of a field.");
    }
}
