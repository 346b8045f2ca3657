/*
 * Checks RequestReact against a real reactor-netty server, covering URI, method, address, query,
 * parameters, headers and attributes. It also checks that the shared reqmap keeps attributes for a
 * bounded number of request keys.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

class RequestReactTest {

	@Test
	void readsTheRequest() throws Exception {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			RequestReact r = new RequestReact(req);
			// A fresh request has no attribute k, so before is expected to be null in every
			// response.
			Object before = r.getAttribute("k");
			r.setAttribute("k", "v");
			return res.sendString(Mono.just(String.join("|", r.getRequestURI(), r.getMethod(), r.getRemoteAddr(),
					r.getQueryString(), r.getParameter("a"), r.getParameter("b"), r.getHeader("X-Test"),
					"" + Collections.list(r.getParameterNames()), before + "," + r.getAttribute("k"))));
		}).bindNow();
		try {
			HttpClient client = HttpClient.newHttpClient();
			String base = "http://127.0.0.1:" + server.port();
			HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/p/q?a=1&b=2")).header("X-Test", "h").build();
			// Parameters are parsed from the query string and listed in order, here a then b.
			assertEquals("/p/q|GET|127.0.0.1|a=1&b=2|1|2|h|[a, b]|null,v", client.send(request, BodyHandlers.ofString()).body());
			request = HttpRequest.newBuilder(URI.create(base + "/p")).build();
			// Without a query string, the query, both parameters and the absent header all read
			// null, and the name list is empty.
			assertEquals("/p|GET|127.0.0.1|null|null|null|null|[]|null,v", client.send(request, BodyHandlers.ofString()).body());
			request = HttpRequest.newBuilder(URI.create(base + "/p?a=1&b=2&c")).build();
			// The bare c without = is expected to be left out of the parameter names, while the
			// query string keeps it.
			assertEquals("/p|GET|127.0.0.1|a=1&b=2&c|1|2|null|[a, b]|null,v", client.send(request, BodyHandlers.ofString()).body());
		} finally {
			server.disposeNow();
		}
	}

	@Test
	void attributesKeepOnlyTheNewest500Requests() {
		// The key first is interned before 500 newer keys, so with a limit of 500 it is the oldest
		// entry and gets evicted. Interning it again creates an empty value without k.
		RequestReact.reqmap.intern("first").put("k", "v");
		for (int i = 0; i < 500; i++)
			RequestReact.reqmap.intern("r" + i).put("k", "v");
		assertEquals("v", RequestReact.reqmap.intern("r0").get("k"));
		assertNull(RequestReact.reqmap.intern("first").get("k"));
	}
}
