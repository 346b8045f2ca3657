package valvadex.lang.step;

/**
 * One step of a transaction's profile; start_time is in ms since the transaction started.
 */
public class Step {
	public int start_time;
}
