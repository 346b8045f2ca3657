/*
 * Adapts an Iterator to Enumeration by forwarding each call, so it ends and fails exactly as the
 * iterator does.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<E> implements Enumeration<E> {
	private final Iterator<E> it;

	public IteratorEnumeration(Iterator<E> it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public E nextElement() {
		return it.next();
	}
}
