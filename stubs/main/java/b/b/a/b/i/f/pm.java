// Stand-in for protobuf-lite's Parser.
package b.b.a.b.i.f;

public interface pm<T> {
}
