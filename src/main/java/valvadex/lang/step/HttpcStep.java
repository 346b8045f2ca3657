/*
 * The result of one outgoing HTTP call; elapsed is in ms and is measured from the inherited
 * start_time.
 */
package valvadex.lang.step;

/**
 * One outgoing HTTP call.
 */
public class HttpcStep extends Step {
	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
	public int status;
	public String reason;
	public Throwable error;
	public int elapsed;
}
