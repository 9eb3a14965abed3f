// Stand-in for Play Billing's table of fixed BillingResults (response codes as the library documents them).
package b.a.a.a;

import android.os.Bundle;

public final class z {
    public static final g_2 b_4 = of(-2, "Acknowledge is not supported.");
    public static final g_2 c = of(3, "Billing service unavailable on device.");
    public static final g_2 d = of(5, "Client is already in the process of connecting to billing service.");
    public static final g_2 g = of(5, "SKU type can't be empty.");
    public static final g_2 h = of(-2, "Extra params for buy intent are not supported.");
    public static final g_2 i = of(5, "Invalid purchase token.");
    public static final g_2 k = of(5, "SKU can't be null.");
    public static final g_2 l = of(5, "SKU type can't be null.");
    public static final g_2 m = of(0, "");
    public static final g_2 n = of(-1, "Service disconnected.");
    public static final g_2 o = of(-3, "Timeout communicating with service.");
    public static final g_2 p = of(-2, "Subscriptions are not supported.");
    public static final g_2 q = of(-2, "Subscriptions update is not supported.");

    static g_2 of(int code, String message) {
        g_2.a_2 builder = g_2.a();
        builder.a = code;
        builder.b = message;
        return builder.a();
    }

    /** A service answer bundle carrying the result. */
    static Bundle bundle(g_2 result) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", result.a);
        bundle.putString("DEBUG_MESSAGE", result.b);
        return bundle;
    }
}
