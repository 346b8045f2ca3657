/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor splits
 * the query string off the URI and parses it once into a map that the parameter getters read.
 * Headers, method and address come straight from the request. Attributes live in a static map
 * keyed by request id, shared by every wrapper of the same request.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {

	HttpServerRequest req;
	String queryString;
	Map<String, String> m;

	public RequestReact(HttpServerRequest req) {
		this.req = req;

		String uri = this.req.uri();
		int qIndex = uri.indexOf("?");
		queryString = null;
		// A query mark at index 0 leaves the query string null, as does a URI without one.
		if (qIndex > 0) {
			queryString = uri.substring(qIndex + 1);
		}

		try {
			if (queryString != null && (m == null || m.size() == 0)) {

				Map<String, String> m = new HashMap<>();
				char chars[] = queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				boolean isKey = true;

				String key = null;
				String val = null;
				// Separators alternate between ending a key and ending a value. For a=1&b=2 the
				// loop stores a=1 and reads key b, and the trailing 2 is stored after the loop.
				// Repeated keys keep the last value.
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '&':
					case '=':
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
						} else {
							val = sb.toString();
							sb = new StringBuilder();
							m.put(key, val);
						}
						isKey = !isKey;
						break;
					default:
						sb.append(chars[i]);
						break;
					}

				}
				// Text after the last separator is the last key's value only when a value is being
				// read. A last key with no value, or a trailing separator, stores nothing.
				if (sb.toString() != null) {
					val = sb.toString();
					if (!isKey && key != null && val != null) {
						m.put(key, val);
					}
				}
				this.m = m;
			}
		} catch (Throwable t) {
			// cnt is shared by all instances and counts down, so only the first ten parse failures
			// are logged.
			if (cnt-- > 0) {
				Logger.println("Spring Boot 2", "queryString parsing error", t);
			}
		}

	}

	public Enumeration getHeaderNames() {
		Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	public Enumeration getParameterNames() {
		if (m == null)
			return new EmptyEnumeration();

		return new IteratorEnumeration(m.keySet().iterator());
	}

	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}

	public String getParameter(String key) {
		if (m != null) {
			return m.get(key);
		} else
			return null;
	}

	public String getRequestURI() {
		try {
			// If path() throws, the path is rebuilt from the raw URI.
			return "/" + req.path();
		} catch (Throwable t) {
			return safePath();
		}
	}

	public StringBuffer getRequestURL() {
		try {
			return new StringBuffer("/" + req.path());
		} catch (Throwable t) {
			return new StringBuffer(safePath());
		}
	}

	/**
	 * Drops the query and ensures a leading slash: api/x?y=1 gives /api/x, and a null or empty
	 * path gives /.
	 */
	private String safePath() {
		String path = req.uri();
		if (path == null)
			return "/";
		int q = path.indexOf('?');
		if (q >= 0)
			path = path.substring(0, q);
		if (path.isEmpty())
			return "/";
		return path.charAt(0) == '/' ? path : "/" + path;
	}

	public String getMethod() {
		return req.method().name();
	}

	public String getQueryString() {
		return queryString;
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public String getRemoteAddr() {
		InetSocketAddress addr = req.remoteAddress();
		// An unknown remote address is reported as 0.0.0.0.
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	public void setCharacterEncoding(String enc) {

	}

	public boolean isSupportAttr() {
		return false;
	}

	public Object getAttribute(String key) {
		String reqid = req.requestId();
		if (reqid != null) {
			// A new request id gets an empty map from create() on first access.
			return reqmap.intern(reqid).get(key);
		}
		return null;
	}

	public void setAttribute(String key, Object value) {
		String reqid = req.requestId();
		if (reqid != null) {
			reqmap.intern(reqid).put(key, value);
		}
	}

	/**
	 * Holds one attribute map per request id, limited with setMax(500).
	 */
	static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {
		@Override
		protected Map<String, Object> create(String key) {
			return new HashMap<String, Object>();
		}
	}.setMax(500);
		
	static int cnt = 10;

}
