package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

public class ConfTrace {
	/** header keys whose values are never written to a profile */
	public static StringSet trace_http_header_ignore_keys = new StringSet(
			Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));
}
