// Stand-in for protobuf-lite's MessageLiteOrBuilder.
package b.b.a.b.i.f;

public interface fm {
}
