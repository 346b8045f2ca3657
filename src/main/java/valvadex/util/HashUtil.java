package valvadex.util;

public class HashUtil {

	/**
	 * String.hashCode is defined by the language, so the hash is the same in every JVM.
	 */
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
