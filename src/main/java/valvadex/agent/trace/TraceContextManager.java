/*
 * Keeps each thread's current TraceContext in a ThreadLocal. start replaces it, getLocalContext
 * reads it, and end removes it and returns the last value, which is null if none was bound.
 */
package valvadex.agent.trace;

/**
 * Binds a transaction to the thread that runs it.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext start(String serviceName) {
		TraceContext ctx = new TraceContext(serviceName);
		local.set(ctx);
		return ctx;
	}

	public static TraceContext end() {
		TraceContext ctx = local.get();
		local.remove();
		return ctx;
	}
}
