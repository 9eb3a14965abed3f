// Stand-in for protobuf-lite's ProtobufList: a list that knows whether it may be changed.
package b.b.a.b.i.f;

import java.util.List;

public interface el<E> extends List<E> {
    boolean isModifiable();
}
