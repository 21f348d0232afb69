/*
 * Keeps SafeIterableMap's insertion-ordered list but also indexes each node in a HashMap by key,
 * so find, put, remove and contains skip the list scan.
 */
package app.collect;

import java.util.HashMap;
import java.util.Map;

public class IndexedMap extends SafeIterableMap {
	private HashMap map = new HashMap<>();

	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	@Override
	protected Node find(Object key) {
		return (Node) map.get(key);
	}

	@Override
	public Object put(Object key, Object v) {
		Node node = find(key);
		if (node != null) {
			return node.value;
		} else {
			map.put(key, append(key, v));
			return null;
		}
	}

	@Override
	public Object remove(Object key) {
		// super.remove finds the node through find, which reads map, so the map entry is dropped
		// only afterwards.
		Object result = super.remove(key);
		map.remove(key);
		return result;
	}

	// Returns the entry added just before the given key, or null
	public Map.Entry getEntry(Object key) {
		if (contains(key)) {
			return ((Node) map.get(key)).prev;
		}
		return null;
	}
}
