/*
 * MTRACE switches, sampling rate and header keys are read from Configure when the class is
 * initialized. They are plain mutable statics, so a later assignment replaces them directly.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * MTRACE (distributed trace) settings, read once. A leading '_' marks a derived value.
 */
public class ConfMTrace {
	/**
	 * Declared first because static fields initialize in textual order, and every field below
	 * reads conf.
	 */
	private static Configure conf = Configure.getInstance();

	public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
	public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", false);
	public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
	public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
	/** percent of transactions that get an mtid */
	public static int mtrace_rate = conf.getInt("mtrace_rate", 10);
	public static String mtrace_spec = conf.getValue("mtrace_spec", "");

	/**
	 * The keys are lowercased here, so a mixed-case setting still yields a lowercase key.
	 */
	public static String _trace_mtrace_poid_key = conf.getValue("trace_mtrace_poid_key", "x-valvadex-poid").toLowerCase();
	public static String _trace_mtrace_spec_key1 = conf.getValue("trace_mtrace_spec_key1", "x-valvadex-spec").toLowerCase();
	public static String _trace_mtrace_caller_key = conf.getValue("trace_mtrace_caller_key", "x-valvadex-callertx").toLowerCase();
	public static String _trace_mtrace_traceparent_key = conf.getValue("trace_mtrace_traceparent_key", "traceparent").toLowerCase();

	public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
	/**
	 * The flag is computed once from the key: assigning custom_trace_header_key later leaves it
	 * unchanged, so both must be set together.
	 */
	public static boolean _custom_trace_header_enabled = custom_trace_header_key.length() > 0;
}
