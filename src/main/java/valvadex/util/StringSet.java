package valvadex.util;

import java.util.HashSet;
import java.util.Set;

public class StringSet {

	private final Set<String> keys = new HashSet<>();

	/**
	 * @param commaText keys separated by commas; blanks around them are dropped
	 */
	public StringSet(String commaText) {
		for (String key : commaText.split(",")) {
			if (key.trim().length() > 0)
				keys.add(key.trim());
		}
	}

	public boolean hasKey(String key) {
		return keys.contains(key);
	}
}
