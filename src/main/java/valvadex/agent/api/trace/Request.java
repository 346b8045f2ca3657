/*
 * Read access to an incoming server request: header and parameter names and values, URI and URL,
 * method, query string, content type and remote address, plus per-request attributes.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * A server request as the agent reads it.
 */
public interface Request {
	/**
	 * The raw Enumeration types leave the elements untyped, so callers cast what they read.
	 */
	Enumeration getHeaderNames();

	Enumeration getParameterNames();

	String getHeader(String key);

	String getParameter(String key);

	String getRequestURI();

	StringBuffer getRequestURL();

	String getMethod();

	String getQueryString();

	String getContentType();

	String getRemoteAddr();

	void setCharacterEncoding(String enc);

	boolean isSupportAttr();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);
}
