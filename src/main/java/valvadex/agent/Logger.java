package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

	private static final Map<String, Long> lastTime = new ConcurrentHashMap<>();

	public static void println(String id, Throwable t) {
		println(id, 0, null, t);
	}

	public static void println(String id, String msg, Throwable t) {
		println(id, 0, msg, t);
	}

	public static void println(String id, int sec, Throwable t) {
		println(id, sec, null, t);
	}

	/**
	 * Writes one line; with sec > 0 a line of the same id is written at most once in sec seconds.
	 */
	public static void println(String id, int sec, String msg, Throwable t) {
		if (sec > 0) {
			long now = System.currentTimeMillis();
			Long last = lastTime.get(id);
			if (last != null && now - last < sec * 1000L)
				return;
			lastTime.put(id, now);
		}
		System.out.println("[valvadex] " + id + (msg == null ? "" : " " + msg) + (t == null ? "" : " " + t));
	}
}
