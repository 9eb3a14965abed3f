// Stand-in for protobuf-lite's ProtobufArrayList; EMPTY_LIST is the shared empty list, which may not be changed.
package b.b.a.b.i.f;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class qm<E> extends AbstractList<E> implements el<E> {
    public static final qm<Object> EMPTY_LIST = new qm<>(new ArrayList<>(0), false);

    private final List<E> list;
    /**
     * Fixed at construction: unlike protobuf-lite, this stub has no makeImmutable, so a modifiable
     * list stays changeable.
     */
    private final boolean modifiable;

    qm(List<E> list, boolean modifiable) {
        this.list = list;
        this.modifiable = modifiable;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int index, E element) {
        check();
        list.add(index, element);
        modCount++;
    }

    @Override
    public E set(int index, E element) {
        check();
        return list.set(index, element);
    }

    @Override
    public E remove(int index) {
        check();
        modCount++;
        return list.remove(index);
    }

    private void check() {
        if (!modifiable) {
            throw new UnsupportedOperationException();
        }
    }
}
