/*
 * Describes a device with a type code, a nested storage record and further opaque fields, plus a
 * three-value storage enum. A static block builds the default instance and registers it by class.
 * dynamicMethod then returns a new instance, a builder, a field table, that default or a single
 * lazily made parser, chosen by operation code. The enum's range checker is carried inside the
 * field table.
 */
package app.protos.ml;

import b.b.a.b.i.f.fm;
import b.b.a.b.i.f.ga;
import b.b.a.b.i.f.pm;
import b.b.a.b.i.f.r2;
import b.b.a.b.i.f.tk;
import b.b.a.b.i.f.tm;
import b.b.a.b.i.f.wk;
import b.b.a.b.i.f.x6;
import b.b.a.b.i.f.yk;

public final class DeviceInfo extends tk<DeviceInfo, DeviceInfo.DeviceInfoBuilder> implements fm {
    public static final DeviceInfo defaultInstance;
    public static volatile pm<DeviceInfo> parser;
    public int bitField;
    public int typeCode;
    /**
     * Starts at 2. Mapped case 7 overwrites it with 0 for a null argument or 1 otherwise, and case
     * 6 returns it.
     */
    public byte initialized = 2;
    public ga model;
    public r2 capacity;
    public StorageInfo storage;
    public x6 serial;

    static {
        DeviceInfo deviceInfo = new DeviceInfo();
        defaultInstance = deviceInfo;
        tk.zzcjt.put(DeviceInfo.class, deviceInfo);
    }

    public static final class DeviceInfoBuilder extends tk.b_2<DeviceInfo, DeviceInfoBuilder> implements fm {
        public DeviceInfoBuilder(DeviceInfoSwitchMap c1) {
            super(DeviceInfo.defaultInstance);
        }
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // The raw code i is shifted to zero-based and translated through the mapping table, so an
        // i of 0 or less throws ArrayIndexOutOfBoundsException before any case runs.
        switch (DeviceInfoSwitchMap.mapping[i - 1]) {
            case 1:
                return new DeviceInfo();
            case 2:
                // The builder constructor ignores its argument, so passing null is harmless.
                return new DeviceInfoBuilder(null);
            case 3:
                return new tm(defaultInstance, "", new Object[]{"", "", "", "", StorageType.verifier(), "", ""});
            case 4:
                return defaultInstance;
            case 5:
                pm<DeviceInfo> pmVar = parser;
                if (pmVar == null) {
                    // The re-read under the class lock keeps two racing threads from each creating
                    // a parser, and the volatile field publishes the one that is stored.
                    synchronized (DeviceInfo.class) {
                        pmVar = parser;
                        if (pmVar == null) {
                            tk.a_2 created = new tk.a_2<>(defaultInstance);
                            parser = created;
                            pmVar = created;
                        }
                    }
                }
                return pmVar;
            case 6:
                return Byte.valueOf(this.initialized);
            case 7:
                this.initialized = (byte) (obj == null ? 0 : 1);
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public enum StorageType implements wk {
        NONE(0),
        EXTERNAL(1),
        MOBILE_SSD(2);
        
        public final int value;

        StorageType(int value2) {
            this.value = value2;
        }

        @Override
        public final int getNumber() {
            return this.value;
        }

        public static StorageType forNumber(int value2) {
            if (value2 == 0) {
                return NONE;
            }
            if (value2 == 1) {
                return EXTERNAL;
            }
            if (value2 != 2) {
                return null;
            }
            return MOBILE_SSD;
        }

        public static yk verifier() {
            return StorageTypeVerifier.INSTANCE;
        }

        @Override
        public final String toString() {
            // Replaces the enum's default name-only text with the class name, the identity hash in
            // hex, the number and the name, so MOBILE_SSD's text ends with number=2
            // name=MOBILE_SSD>.
            return "<" + StorageType.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " number="
                    + this.value + " name=" + name() + ">";
        }
    }
}
