// Stand-in for protobuf-lite's decoder registers: they carry the extension registry into a parse.
package b.b.a.b.i.f;

public final class oj {
    public final ik extensionRegistry;

    public oj(ik extensionRegistry) {
        this.extensionRegistry = extensionRegistry;
    }
}
