/*
 * A mutable box around one value of type T, starting at null.
 */
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
