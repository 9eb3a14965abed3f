/*
 * Reports a number as in range only when it maps to a StorageType, so 0 to 2 pass and 3 fails.
 */
package app.protos.ml;

import b.b.a.b.i.f.yk;

public final class StorageTypeVerifier implements yk {
    public static final yk INSTANCE = new StorageTypeVerifier();

    @Override
    public final boolean isInRange(int i) {
        return DeviceInfo.StorageType.forNumber(i) != null;
    }
}
