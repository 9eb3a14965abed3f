// Stand-in for protobuf-lite's EnumLite: an enum value with its wire number.
package b.b.a.b.i.f;

public interface wk {
    int getNumber();
}
