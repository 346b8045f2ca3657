package valvadex.agent.api.trace;

/**
 * What a driver knows of an outgoing HTTP call.
 */
public class HttpCallSpec {
	public String driver;
	public String url;
	public String host;
	public String parameter;
	public int port;
	public long stepId;
}
