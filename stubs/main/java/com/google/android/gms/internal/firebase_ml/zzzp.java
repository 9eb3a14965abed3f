// Stand-in for protobuf-lite's UninitializedMessageException (as ML Kit's internal copy names it).
package com.google.android.gms.internal.firebase_ml;

public class zzzp extends RuntimeException {
    public zzzp() {
        super("Message was missing required fields.");
    }
}
