// Stand-in for protobuf-lite's EnumVerifier: whether a wire number is a known enum value.
package b.b.a.b.i.f;

public interface yk {
    boolean isInRange(int number);
}
