/*
 * Pools ByteBuffers through an intrusive free list guarded by a per-instance lock. The instance
 * created with a null pool is the pool head: it holds the name and the created, reused and
 * recycled counters for everything it hands out. acquire pops a released buffer or allocates a new
 * one with the same capacity and byte order. release clears a buffer and pushes it back.
 */
package app.billing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PooledByteBuffer {
	final public Object lock = new Object();
	public PooledByteBuffer freeHead;
	/**
	 * Links only free buffers. The value is meaningless while a buffer is in use.
	 */
	public PooledByteBuffer nextInPool;
	final public ByteBuffer buffer;
	public PooledByteBuffer pool;
	public String name;
	public int created, reused = 0, recycled = 0;
	public int sizeHint;
	public int flags;

	public PooledByteBuffer(int capacity, ByteOrder order, PooledByteBuffer pool) {
		this.buffer = ByteBuffer.allocate(capacity);
		if (order != null) {
			buffer.order(order);
		}
		if (pool == null)
			this.pool = this;
		else
			this.pool = pool;
		// Snapshots the head's created count at the moment of construction. Later changes to the
		// head's counter do not update this copy.
		created = this.pool.created;
	}

	public PooledByteBuffer(String name, int capacity, ByteOrder order, PooledByteBuffer pool) {
		this(capacity, order, pool);
		// Names the pool head, not necessarily this instance.
		this.pool.name = name;
	}

	public static PooledByteBuffer create(String name, int capacity, ByteOrder order) {
		return new PooledByteBuffer(name, capacity, order, null);
	}

	public PooledByteBuffer acquire() {
		synchronized (lock) {
			if (freeHead != null) {
				pool.reused++;
				PooledByteBuffer el = freeHead;
				freeHead = freeHead.nextInPool;
				return el;
			}
			pool.created++;
			// The capacity comes from the backing array's length, so every buffer from this pool
			// matches the head's size.
			return new PooledByteBuffer(buffer.array().length,
					buffer.order(), pool);
		}
	}

	public final void release(PooledByteBuffer el) {
		synchronized (lock) {
			el.nextInPool = freeHead;
			// clear resets position and limit but not the contents, so old bytes remain until
			// overwritten.
			el.buffer.clear();
			freeHead = el;
			// The counter lives on the pool head, so the statistics add up across every buffer the
			// head created.
			pool.recycled++;
		}
	}

	@Override
	public String toString() {
		// Reads this instance's own fields, so the name and the live counts are only meaningful
		// when called on the pool head.
		return (new StringBuilder("PooledByteBuffer ")).append(name).append(" size ")
			.append(buffer.capacity()).append(" created ").append(created).append(" recycled ").append(recycled)
			.append(" reused ").append(reused).toString();
	}
}
