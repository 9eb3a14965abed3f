// Stand-in for protobuf-lite's ExtensionRegistryLite (no extensions are registered).
package b.b.a.b.i.f;

public final class ik {
}
