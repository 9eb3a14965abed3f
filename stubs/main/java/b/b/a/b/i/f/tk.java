// Stand-in for protobuf-lite's GeneratedMessageLite with its parser, builders and method numbers.
package b.b.a.b.i.f;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class tk<M, B> implements fm {
    /** Default instances by message class. */
    public static final Map<Object, tk<?, ?>> zzcjt = new ConcurrentHashMap<>();

    /** The memoized hash code; 0 until computed. */
    public int memoizedHashCode;

    /** The generated code's dynamic method: method is one of the numbers g_2.a() lists. */
    public abstract Object dynamicMethod(int method, Object arg0, Object arg1);

    /** Whether all required fields are set (memoized through methods 1 and 2). */
    public final boolean isInitialized() {
        byte memoized = (Byte) dynamicMethod(1, null, null);
        if (memoized == 1) {
            return true;
        }
        if (memoized == 0) {
            return false;
        }
        boolean initialized = rm.INSTANCE.schemaFor(this).isInitialized(this);
        dynamicMethod(2, initialized ? this : null, null);
        return initialized;
    }

    /** A changeable copy of the list. */
    public static <E> el<E> mutableCopy(el<E> list) {
        return new qm<>(new ArrayList<>(list), true);
    }

    /** Parser based on the default instance. */
    public static class a_2<T> implements pm<T> {
        public final T defaultInstance;

        public a_2(T defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    /** Builder. */
    public static class b_2<M, B> implements fm {
        public final M defaultInstance;

        public b_2(M defaultInstance) {
            this.defaultInstance = defaultInstance;
        }
    }

    /** Message that may carry extensions. */
    public abstract static class c_2<M, B> extends tk<M, B> {
    }

    /** Builder of a message that may carry extensions. */
    public static class d_2<M, B> extends b_2<M, B> {
        public d_2(M defaultInstance) {
            super(defaultInstance);
        }
    }

    /** The dynamic method numbers. */
    public static final class g_2 {
        // 1 get memoized is-initialized, 2 set it, 3 build message info, 4 new mutable instance,
        // 5 new builder, 6 get default instance, 7 get parser
        public static int[] a() {
            return new int[]{1, 2, 3, 4, 5, 6, 7};
        }
    }
}
