// Stand-in for a protobuf-lite message type of the ML Kit library; the app names it only as a field type.
package b.b.a.b.i.f;

public final class a6 {
}
