/*
 * A mutable box around one int value, starting at 0.
 */
package valvadex.lang.ref;

public class INT {
	public int value;
}
