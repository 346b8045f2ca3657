package valvadex.util;

import java.util.LinkedHashMap;

/**
 * A string-keyed map in insertion order, shared by many threads. Past setMax the oldest entry is
 * dropped.
 */
public abstract class StringKeyLinkedMap<V> {

	private final LinkedHashMap<String, V> table = new LinkedHashMap<>();
	private int max;

	protected abstract V create(String key);

	public synchronized V intern(String key) {
		V value = table.get(key);
		if (value == null) {
			value = create(key);
			table.put(key, value);
			if (max > 0 && table.size() > max)
				table.remove(table.keySet().iterator().next());
		}
		return value;
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}
}
