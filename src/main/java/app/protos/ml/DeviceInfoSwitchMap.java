/*
 * A static initializer runs once, on first use of the class, and fills a table as long as
 * tk.g_2.a()'s array, mapping indices 0 to 6 to 6, 7, 3, 1, 2, 4 and 5.
 */
package app.protos.ml;

import b.b.a.b.i.f.tk;

// Lookup table from a tk.g_2 method index to the switch case used in a().
public final class DeviceInfoSwitchMap {
    public static final int[] mapping;

    static {
        // Any entry not assigned below stays at Java's default of 0, which none of the seven cases
        // uses.
        int[] iArr = new int[tk.g_2.a().length];
        mapping = iArr;
        try {
            iArr[3] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            mapping[4] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            mapping[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            mapping[5] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            mapping[6] = 5;
        } catch (NoSuchFieldError unused5) {
        }
        try {
            mapping[0] = 6;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            mapping[1] = 7;
        } catch (NoSuchFieldError unused7) {
        }
    }
}
