/*
 * Keeps key/value entries in a doubly linked list in insertion order, with iterators that stay
 * usable when entries are removed during iteration. Every iterator handed out is registered in a
 * WeakHashMap, and remove calls onRemove on each one before unlinking the node, so each can move
 * off that node. put never replaces a value: an existing key keeps its value. find scans the list,
 * and subclasses may override it with a faster lookup.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable {
	Node head;
	private Node tail;
	/**
	 * Keys are the iterators handed out, held weakly so an abandoned iterator can be collected
	 * without unregistering; the values are unused.
	 */
	private WeakHashMap iterators = new WeakHashMap<>();
	/**
	 * Raised in append and lowered in remove, so size never walks the list.
	 */
	private int count = 0;

	public SafeIterableMap() {
	}

	public Iterator descendingIterator() {
		// Walks from tail back to head, with head as the last node visited.
		DescendingIterator iterator = new DescendingIterator(tail, head);
		iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof SafeIterableMap)) {
			return false;
		} else {
			SafeIterableMap other = (SafeIterableMap) obj;
			if (this.size() != other.size()) {
				return false;
			} else {
				Iterator iterator = this.iterator();
				Iterator otherIterator = other.iterator();

				Map.Entry next;
				Object nextOther;
				do {
					if (!iterator.hasNext() || !otherIterator.hasNext()) {
						// Reached once either side runs out; the maps are equal only if both ran
						// out together.
						return !iterator.hasNext() && !otherIterator.hasNext();
					}

					next = (Map.Entry) iterator.next();
					nextOther = otherIterator.next();
				} while ((next != null || nextOther == null) && (next == null || next.equals(nextOther)));

				return false;
			}
		}
	}

	public Map.Entry eldest() {
		return this.head;
	}

	protected Node find(Object key) {
		for (Node node = this.head; node != null; node = node.next) {
			if (node.key.equals(key)) {
				return node;
			}
		}

		return null;
	}

	public int hashCode() {
		// The sum of entry hashes is independent of order and wraps on int overflow.
		int h = 0;

		Map.Entry entry;
		for (Iterator i = this.iterator(); i.hasNext();
		     h += entry.hashCode()) {
			entry = (Map.Entry) i.next();
		}

		return h;
	}

	public SafeIterableMap.ListeningIterator listeningIterator() {
		ListeningIterator iterator = new ListeningIterator();
		this.iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}

	public Iterator iterator() {
		AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
		this.iterators.put(iterator, Boolean.FALSE);
		return iterator;
	}

	public Map.Entry newest() {
		return this.tail;
	}

	/**
	 * The first node becomes both head and tail; later ones link after tail. The node is returned
	 * so IndexedMap can index it.
	 */
	protected Node append(Object key, Object v) {
		Node node = new Node(key, v);
		++this.count;
		if (this.tail == null) {
			this.head = node;
			this.tail = node;
			return node;
		} else {
			this.tail.next = node;
			node.prev = this.tail;
			this.tail = node;
			return node;
		}
	}

	/**
	 * A null return means the entry was added; otherwise the existing value is returned and left
	 * unchanged.
	 */
	public Object put(Object key, Object v) {
		Node node = this.find(key);
		if (node != null) {
			return node.value;
		} else {
			this.append(key, v);
			return null;
		}
	}

	public Object remove(Object key) {
		Node node = this.find(key);
		if (node == null) {
			return null;
		} else {
			--this.count;
			// Let live iterators step past the node before it is unlinked
			if (!this.iterators.isEmpty()) {
				SafeIterableMap.RemovalListener listener;
				// Every registered iterator implements RemovalListener; onRemove runs in the
				// loop's update step, after each cast.
				for (Iterator it = this.iterators.keySet().iterator(); it.hasNext(); listener.onRemove(node)) {
					listener = (SafeIterableMap.RemovalListener) it.next();
				}
			}

			// Removing the head or the tail moves that pointer to the neighbour, so one-node lists
			// end with both null.
			if (node.prev != null) {
				node.prev.next = node.next;
			} else {
				this.head = node.next;
			}

			if (node.next != null) {
				node.next.prev = node.prev;
			} else {
				this.tail = node.prev;
			}

			// Iterators have already been moved off the node, so its links are cut to detach it
			// fully.
			node.next = null;
			node.prev = null;
			return node.value;
		}
	}

	public int size() {
		return this.count;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		for (Iterator iter = iterator(); iter.hasNext(); ) {
			sb.append(((Map.Entry) iter.next()).toString());
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

	static class AscendingIterator extends BoundedIterator {
		AscendingIterator(Node cursorNode, Node endNode) {
			super(cursorNode, endNode);
		}

		@Override
		SafeIterableMap.Node forward(SafeIterableMap.Node node) {
			return node.next;
		}

		@Override
		SafeIterableMap.Node backward(SafeIterableMap.Node node) {
			return node.prev;
		}
	}

	private static class DescendingIterator extends BoundedIterator {
		DescendingIterator(Node cursorNode, Node endNode) {
			super(cursorNode, endNode);
		}

		@Override
		SafeIterableMap.Node forward(SafeIterableMap.Node node) {
			return node.prev;
		}

		@Override
		SafeIterableMap.Node backward(SafeIterableMap.Node node) {
			return node.next;
		}
	}

	/**
	 * Visits from the start cursor through end inclusive, with both fixed at creation, so nodes
	 * appended later are not reached. For A,B,C ascending, next returns A then B, then C; once
	 * cursor equals end, advance gives null and hasNext is false.
	 */
	private static abstract class BoundedIterator implements Iterator, SafeIterableMap.RemovalListener {
		Node end;
		Node cursor;

		BoundedIterator(Node cursorNode, Node endNode) {
			this.end = endNode;
			this.cursor = cursorNode;
		}

		private Node advance() {
			if (this.cursor != this.end && this.end != null) {
				return this.forward(this.cursor);
			} else {
				return null;
			}
		}

		@Override
		public void onRemove(SafeIterableMap.Node node) {
			// The node is the last one left to visit, so iteration simply ends.
			if (this.end == node && node == this.cursor) {
				this.cursor = null;
				this.end = null;
			}

			// End retreats one step before cursor moves, so advance below stops at the new end.
			// For A,B,C with cursor B, removing C sets end to B and B is still returned.
			if (this.end == node) {
				this.end = this.backward(this.end);
			}

			if (this.cursor == node) {
				this.cursor = this.advance();
			}

		}

		public boolean hasNext() {
			return this.cursor != null;
		}

		public Map.Entry next() {
			Node result = this.cursor;
			this.cursor = this.advance();
			return result;
		}

		abstract SafeIterableMap.Node forward(SafeIterableMap.Node node);

		abstract SafeIterableMap.Node backward(SafeIterableMap.Node node);
	}

	/**
	 * Key and value are fixed; setValue throws. The hash is key hash XOR value hash, and equals
	 * only matches another Node.
	 */
	static class Node implements Map.Entry {
		final Object key;
		final Object value;
		Node next;
		Node prev;

		Node(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public boolean equals(Object o) {
			if (o == this) {
				return true;
			} else if (!(o instanceof SafeIterableMap.Node)) {
				return false;
			} else {
				SafeIterableMap.Node entry = (SafeIterableMap.Node) o;
				return this.key.equals(entry.key) && this.value.equals(entry.value);
			}
		}

		public Object getKey() {
			return this.key;
		}

		public Object getValue() {
			return this.value;
		}

		public Object setValue(Object value) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		public int hashCode() {
			return this.key.hashCode() ^ this.value.hashCode();
		}

		public String toString() {
			return this.key + "=" + this.value;
		}
	}

	interface RemovalListener {
		void onRemove(SafeIterableMap.Node node);
	}

	/**
	 * Has no fixed end, so it also reaches nodes appended after it was created; it starts before
	 * head.
	 */
	private class ListeningIterator implements Iterator, SafeIterableMap.RemovalListener {
		private Node current;
		private boolean atStart = true;

		ListeningIterator() {
		}

		@Override
		public void onRemove(SafeIterableMap.Node node) {
			// Stepping back to prev makes the next call return the removed node's successor. If
			// there is no prev, atStart sends the next call to head, which is that successor.
			if (node == this.current) {
				this.current = this.current.prev;
				this.atStart = this.current == null;
			}

		}

		public boolean hasNext() {
			if (this.atStart) {
				return SafeIterableMap.this.head != null;
			} else {
				return this.current != null && this.current.next != null;
			}
		}

		public Map.Entry next() {
			if (this.atStart) {
				this.atStart = false;
				this.current = SafeIterableMap.this.head;
			} else {
				this.current = this.current != null ? this.current.next : null;
			}

			return this.current;
		}
	}
}
