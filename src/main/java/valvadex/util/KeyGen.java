package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {

	/**
	 * A new random id, never 0 (0 means "no id").
	 */
	public static long next() {
		long key;
		do {
			key = ThreadLocalRandom.current().nextLong();
		} while (key == 0);
		return key;
	}
}
