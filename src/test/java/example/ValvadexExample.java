/*
 * Runs under the agent and prints what it captured. It makes two RestTemplate calls to a local JDK
 * HTTP server that echoes the trace headers it receives. It then passes a Kafka record's headers
 * from a producer transaction to a consumer transaction. Finally it reads requests to a
 * reactor-netty server through RequestReact.
 */
package example;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Collections;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.spring2_5.KafkaProfile;

/**
 * An application run with -javaagent:target/valvadex-agent.jar; it prints what the agent recorded.
 */
public class ValvadexExample {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			StringBuilder seen = new StringBuilder();
			ex.getRequestHeaders().forEach((k, v) -> {
				// Only headers whose lowercased name starts with x-valvadex or equals traceparent
				// are echoed, so the response shows just the trace keys that arrived.
				if (k.toLowerCase().matches("x-valvadex.*|traceparent"))
					seen.append(k).append('=').append(v.get(0)).append(' ');
			});
			byte[] body = seen.toString().getBytes();
			// /missing answers 404, which RestTemplate raises as the HttpClientErrorException
			// caught below.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		RestOperations rest = (RestOperations) new RestTemplate();
		// Binding a context makes TxHttpC.startHttpCall return a context, so the calls below are
		// recorded into ctx.profile.
		TraceContext ctx = TraceContextManager.start("/example");
		// The {id} template variable is filled with 42.
		System.out.println("server saw: " + rest.getForObject(base + "/order/{id}", String.class, 42));
		try {
			rest.getForObject(base + "/missing", String.class);
		} catch (HttpClientErrorException e) {
			System.out.println("server saw: " + e.getResponseBodyAsString());
		}
		// end only unbinds the thread; ctx keeps its profile, which is read below.
		TraceContextManager.end();
		http.stop(0);
		for (Step s : ctx.profile) {
			// The cast assumes every recorded step is an HttpcStep; any other step type would
			// throw ClassCastException.
			valvadex.lang.step.HttpcStep h = (valvadex.lang.step.HttpcStep) s;
			System.out.println("step: " + h.driver + " " + h.host + ":" + h.port + h.url + " parameter=" + h.parameter
					+ " status=" + h.status + " reason=" + h.reason + " stepId=" + h.stepId
					+ (h.error == null ? "" : " error=" + h.error.getClass().getSimpleName()));
		}

		// The record is never sent. Its headers object is written in the producer transaction and
		// read in the consumer transaction directly.
		ProducerRecord<String, String> record = new ProducerRecord<>("orders", "k", "v");
		TraceContext producer = TraceContextManager.start("/produce");
		// sendKafkaHeader takes no context, so it runs while producer is bound. The step id it
		// returns should match the consumer's caller step id printed below.
		long stepId = KafkaProfile.sendKafkaHeader(record.headers());
		TraceContextManager.end();
		TraceContext consumer = TraceContextManager.start("/consume");
		KafkaProfile.recvKafkaHeader(consumer, record.topic(), record.headers());
		TraceContextManager.end();
		System.out.println("kafka: producer mtid=" + producer.mtid + ", consumer mtid=" + consumer.mtid + ", sent stepId="
				+ stepId + ", caller stepId=" + consumer.mcaller_stepId);
		// Assumes the consumer's first profile step is the KAFKA-HEADERS MessageStep, as
		// KafkaProfileTest also checks.
		System.out.print("KAFKA-HEADERS step:\n" + ((MessageStep) consumer.profile.get(0)).desc);

		DisposableServer netty = reactor.netty.http.server.HttpServer.create().host("127.0.0.1").port(0)
				.handle((req, res) -> {
					RequestReact r = new RequestReact(req);
					return res.sendString(Mono.just(r.getMethod() + " " + r.getRequestURI() + " parameters="
							+ Collections.list(r.getParameterNames()) + " a=" + r.getParameter("a") + " X-Demo="
							+ r.getHeader("X-Demo") + " from " + r.getRemoteAddr()));
				}).bindNow();
		HttpClient client = HttpClient.newHttpClient();
		// The second path has no query string, so its parameter list comes back empty and a comes
		// back null.
		for (String path : new String[] { "/shop/cart?a=1&b=2", "/shop" }) {
			URI uri = URI.create("http://127.0.0.1:" + netty.port() + path);
			System.out.println("reactor-netty: " + client.send(HttpRequest.newBuilder(uri).header("X-Demo", "yes").build(),
					BodyHandlers.ofString()).body());
		}
		netty.disposeNow();
	}
}
