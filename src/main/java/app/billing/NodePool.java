/*
 * Keeps a free list of reusable nodes, each holding one DronePacket, so packets can be reused. The
 * node passed null at construction is the root, and every node it creates shares that root and its
 * creation counter. obtain and recycle use the lock and free list of the instance they are called
 * on, so a node must be recycled to the same instance it was obtained from to be handed out again.
 */
package app.billing;

import app.drone.command.link.DronePacket;

public class NodePool {
	public final Object lock = new Object();
	public NodePool root;
	public NodePool head;
	public NodePool next;
	public DronePacket payload = new DronePacket();
	public int created = 0;

	public NodePool(NodePool root) {
		if (root == null)
			this.root = this;
		else
			this.root = root;
		// Copies the root's count at construction. obtain increments the root before constructing,
		// so the third node created records 3.
		created = this.root.created;
	}

	public NodePool obtain() {
		NodePool el;
		synchronized (lock) {
			if (head != null) {
				el = head;
				// Pops from the free list, LIFO, so the most recently recycled node is returned
				// first.
				head = head.next;
				return el;
			}
			root.created++;
			return new NodePool(root);
		}
	}

	public final void recycle(NodePool that) {
		synchronized (lock) {
			that.next = head;
			DronePacket m = that.payload;
			// Clears the buffer and sets cmd to -1, so a reused node never shows the previous
			// packet's bytes or command.
			m.buffer.clear();
			m.cmd = -1;
			head = that;
		}
	}
}
