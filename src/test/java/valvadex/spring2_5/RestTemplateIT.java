/*
 * Integration tests against a local JDK HTTP server that records the headers of the latest
 * request. A RestTemplate call inside a transaction must produce exactly one HttpcStep with the
 * right host, port, url and status. The call must also send CALLERTX, POID and traceparent headers
 * that match that step. Both the legacy path and the interceptor path are covered.
 */
package valvadex.spring2_5;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;

/**
 * Runs with the agent attached and example/valvadex.conf (MTRACE on for every transaction), so
 * RestTemplate is Spring's, woven.
 */
class RestTemplateIT {
	static HttpServer server;
	static String base;
	/**
	 * Holds only the latest request's headers under lowercased names, because the handler clears
	 * the map first; each check must read it right after its call.
	 */
	static Map<String, List<String>> seen = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.clear();
			ex.getRequestHeaders().forEach((k, v) -> seen.put(k.toLowerCase(), v));
			// A 404 on /missing makes RestTemplate throw HttpClientErrorException, which call
			// swallows so the step can still be checked.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		// Restores the static switch so that later test classes see its default.
		WeaveConf.trace_resttemplate_interceptor_enabled = false;
	}

	static HttpcStep call(RestOperations rest, String url, Object... vars) {
		// A fresh context for each call, so the profile holds exactly this call's step.
		TraceContext ctx = TraceContextManager.start("/it");
		try {
			rest.getForObject(url, String.class, vars);
		} catch (HttpClientErrorException e) {
		} finally {
			// end runs even when the call throws, so the thread is never left bound.
			TraceContextManager.end();
		}
		assertEquals(1, ctx.profile.size());
		HttpcStep step = (HttpcStep) ctx.profile.get(0);
		assertEquals("127.0.0.1", step.host);
		assertEquals(server.getAddress().getPort(), step.port);
		// The CALLERTX header is mtid,txid,stepId as transferMTID_CALLERTX builds it, and its step
		// id must equal the recorded step's.
		assertEquals(ctx.mtid + "," + ctx.txid + "," + step.stepId, seen.get(ConfMTrace._trace_mtrace_caller_key).get(0));
		assertEquals(TraceContext.transferPOID(), seen.get(ConfMTrace._trace_mtrace_poid_key).get(0));
		// The traceparent's parent-id is the step id in 16 hex digits; for example, stepId 5 ends
		// the header with -0000000000000005-01.
		assertTrue(seen.get("traceparent").get(0).endsWith(String.format("-%016x-01", step.stepId)));
		return step;
	}

	@Test
	void legacyModeTracesExecute() {
		WeaveConf.trace_resttemplate_interceptor_enabled = false;
		RestOperations rest = (RestOperations) new RestTemplate();
		// The url keeps the template /a/{x}, and the parameter joins the variables as v,7.
		HttpcStep step = call(rest, base + "/a/{x}", "v", 7);
		assertEquals("/a/{x}", step.url);
		assertEquals("v,7", step.parameter);
		assertEquals(200, step.status);
		// In legacy mode a 4xx call is recorded with the thrown exception as its error.
		assertTrue(call(rest, base + "/missing").error instanceof HttpClientErrorException);

		// A call with no bound context still succeeds but sends no trace headers.
		assertEquals("ok", rest.getForObject(base + "/a/b", String.class));
		assertNull(seen.get(ConfMTrace._trace_mtrace_poid_key));
	}

	@Test
	void interceptorModeRegistersOnceAndTraces() {
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		RestOperations rest = (RestOperations) new RestTemplate();
		WeaveConf.trace_resttemplate_query_string_enabled = false;
		// With query strings off the recorded url drops ?a=1; with them on it keeps it.
		assertEquals("/q", call(rest, base + "/q?a=1").url);
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		HttpcStep step = call(rest, base + "/q?a=1");
		assertEquals("/q?a=1", step.url);
		assertEquals(200, step.status);
		// Several calls still leave exactly one interceptor registered, and it is the agent's
		// type.
		assertEquals(1, ((InterceptingHttpAccessor) rest).getInterceptors().size());
		assertTrue(((InterceptingHttpAccessor) rest).getInterceptors().get(0) instanceof ValvadexRestTemplateInterceptor);

		step = call(rest, base + "/missing");
		assertEquals(404, step.status);
		// The interceptor path records the 404 status and its reason phrase instead of an error.
		assertEquals("Not Found", step.reason);

		// Registering on an object that is not a RestTemplate must not throw.
		assertDoesNotThrow(() -> ValvadexRestTemplateInterceptor.registerInterceptor(new Object()));
	}
}
