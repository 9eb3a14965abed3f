// Stand-in for an ML Kit library enum; only its verifier is named (in a message info the stand-in schema does not read).
package b.b.a.b.i.f;

public final class y6 {
    /** The library's enum numbers are unknown here: this verifier accepts any number. */
    public static yk internalGetVerifier() {
        return number -> true;
    }
}
