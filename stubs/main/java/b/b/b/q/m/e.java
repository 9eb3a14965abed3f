// Stand-in for Firebase's config cache client: holds one config container in memory.
package b.b.b.q.m;

public final class e {
    public volatile f_2 c;

    /** Stores the container; returns this cache for the continuation step. */
    public e a(f_2 container) {
        c = container;
        return this;
    }

    /** The continuation after storing: the no-op one leaves the cache as it is. */
    public e a(b.b.b.q.a_2 continuation) {
        return this;
    }
}
