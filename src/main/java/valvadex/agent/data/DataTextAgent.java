/*
 * Maps an int hash to its text in a concurrent map; adding the same hash again replaces the text,
 * and get returns null for an unknown hash.
 */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The texts behind the hashes that steps carry.
 */
public class DataTextAgent {
	public static final DataTextAgent MESSAGE = new DataTextAgent();

	private final Map<Integer, String> texts = new ConcurrentHashMap<>();

	public void add(int hash, String text) {
		texts.put(hash, text);
	}

	public String get(int hash) {
		return texts.get(hash);
	}
}
