/*
 * Switches for tracing RestTemplate calls, read once at class load. Both default to false and can
 * be reassigned at run time.
 */
package valvadex.spring2_5;

import valvadex.agent.Configure;

public class WeaveConf {
	private static Configure conf = Configure.getInstance();

	public static boolean trace_resttemplate_interceptor_enabled = conf.getBoolean("trace_resttemplate_interceptor_enabled", false);
	public static boolean trace_resttemplate_query_string_enabled = conf.getBoolean("trace_resttemplate_query_string_enabled", false);
}
