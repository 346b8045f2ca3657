/*
 * Unit tests of KafkaProfile's header exchange. Headers written inside one transaction are read
 * into a fresh TraceContext, and the tests check the mtid, caller ids, POID and the KAFKA-HEADERS
 * message step. They also cover a traceparent from another tracer, the custom business header
 * overriding rules, and rate sampling in createId.
 */
package valvadex.spring2_5;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.StringSet;

class KafkaProfileTest {

	/**
	 * The settings are shared statics, so each test starts with MTRACE on for every transaction
	 * and a 10 percent rate.
	 */
	@BeforeEach
	void mtraceOn() {
		ConfMTrace.mtrace_enabled = true;
		ConfMTrace.mtrace_alltx_enabled = true;
		ConfMTrace.mtrace_rate = 10;
	}

	static TraceContext recv(RecordHeaders headers) {
		// The receiving context is never bound to the thread; it is passed to recvKafkaHeader
		// explicitly.
		TraceContext ctx = new TraceContext("/recv");
		KafkaProfile.recvKafkaHeader(ctx, "topic", headers);
		return ctx;
	}

	@Test
	void sendThenRecvCarriesTheTrace() {
		// The property enables recording of the headers as a step; it is removed at the end so
		// other tests see the default.
		Configure.getInstance().setProperty("trace_kafka_header_enabled", "true");
		// Values of ignored keys are expected as #, so the header secret=pw is recorded as
		// secret=#.
		ConfTrace.trace_http_header_ignore_keys = new StringSet("secret, other");
		RecordHeaders headers = new RecordHeaders();
		headers.add("secret", "pw".getBytes());
		TraceContext producer = TraceContextManager.start("/send");
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		TraceContextManager.end();
		// With mtrace_alltx_enabled and a rate above 0, the producer always gets a nonzero mtid.
		assertNotEquals(0, producer.mtid);

		TraceContext consumer = recv(headers);
		assertEquals(producer.mtid, consumer.mtid);
		assertEquals(stepId, consumer.mcaller_stepId);
		assertEquals(producer.txid, consumer.mcaller_txid);
		assertEquals(TraceContext.transferPOID(), consumer.mcaller_poid);
		MessageStep step = (MessageStep) consumer.profile.get(0);
		assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
		assertTrue(step.desc.contains("secret=#\n"));
		assertTrue(step.desc.contains(ConfMTrace._trace_mtrace_poid_key + "=" + TraceContext.transferPOID() + "\n"));
		Configure.getInstance().remove("trace_kafka_header_enabled");
	}

	@Test
	void traceparentFromAnotherTracer() {
		RecordHeaders headers = new RecordHeaders();
		headers.add("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01".getBytes());
		TraceContext ctx = recv(headers);
		// The mtid is taken from the trace-id's last 16 hex digits, 8448eb211c80319c, and the
		// parent-id b7ad6b7169203331 becomes the caller step id.
		assertEquals(0x8448eb211c80319cL, ctx.mtid);
		assertEquals(0xb7ad6b7169203331L, ctx.mcaller_stepId);
		// No POID header arrived, so mcaller_poid stays null.
		assertNull(ctx.mcaller_poid);
		// Passing the trace on keeps the received trace-id and writes step 5 as the 16-digit
		// parent-id.
		assertEquals("00-0af7651916cd43dd8448eb211c80319c-0000000000000005-01", ctx.transferMTID_TRACEPARENT(5));
	}

	@Test
	void customHeaderGivesOneMtidUnlessTheCallerGaveOne() {
		ConfMTrace.custom_trace_header_key = "order";
		ConfMTrace._custom_trace_header_enabled = true;
		RecordHeaders headers = new RecordHeaders();
		headers.add("order", "42".getBytes());
		// With no caller keys, the mtid is the hash of the header value, so every receiver of 42
		// gets the same mtid.
		assertEquals(HashUtil.hash("42"), recv(headers).mtid);
		assertEquals(recv(headers).mtid, recv(headers).mtid);
		headers.add("traceparent", "00-00000000000000000000000000000007-0000000000000003-01".getBytes());
		// A traceparent whose trace-id ends in 7 gives mtid 7, which takes precedence over the
		// custom header.
		assertEquals(7, recv(headers).mtid);
		ConfMTrace._custom_trace_header_enabled = false;
	}

	@Test
	void createIdSamplesByRate() {
		ConfMTrace.mtrace_rate = 0;
		// Rate 0 yields no id even though every transaction is enabled.
		assertEquals(0, KafkaProfile.createId());
		ConfMTrace.mtrace_alltx_enabled = false;
		ConfMTrace.mtrace_rate = 50;
		int sampled = 0;
		for (int i = 0; i < 2000; i++)
			sampled += KafkaProfile.createId() != 0 ? 1 : 0;
		// At 50 percent about 1000 of 2000 calls should be sampled; the window from 800 to 1200
		// tolerates random spread.
		assertTrue(sampled > 800 && sampled < 1200, "sampled " + sampled);
	}
}
