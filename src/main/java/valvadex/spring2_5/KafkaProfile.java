package valvadex.spring2_5;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
	
	static int mtraceErrorCount = 30;

	/**
	 * Kafka consumer에서 메시지 수신 시 호출되는 메서드.
	 * Headers를 읽어 KAFKA-HEADERS 스텝과 MTRACE(분산 추적)를 처리한다.
	 *
	 * @param ctx      TraceContext
	 * @param topic    메시지 토픽명
	 * @param headers  Kafka Record 헤더
	 */
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;

		// 헤더 스텝 또는 MTRACE 중 하나라도 켜져 있어야 처리
		Configure conf = Configure.getInstance();
		// Header steps are off by default. The method returns early only when both header steps
		// and MTRACE are off.
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
			return;
		}

		// 헤더 iterate하여 mapHeader<String,String> 구축 (값은 최대 1024바이트)
		Map<String, String> mapHeader = new HashMap<>();
		if (headers != null) {
			// Only the first 1024 bytes are decoded, using the platform charset. A null value is
			// stored as the text "null". A decode failure stores "byte[n]" with the byte length.
			headers.forEach(h -> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e) {
					mapHeader.put(h.key(), "byte[" + len + "]");
				}
			});
		}

		// KAFKA-HEADERS 메시지 스텝 생성
		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				// Values of ignored keys are written as "#" so they never reach the profile.
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}

			step.desc = vb.toString();
			ctx.profile.add(step);
		}

		// MTRACE 처리 (ConfMTrace.mtrace_enabled 체크)
		if (ConfMTrace.mtrace_enabled) {
			try {
				recvMtrace(ctx, mapHeader);
			} catch (Throwable t) {
				Logger.println("KafkaMTrace", 10, t);
			}
		}
	}

	/**
	 * MTRACE 수신 처리. 헤더에서 MTRACE 키를 읽어 ctx에 설정한다.
	 */
	private static void recvMtrace(TraceContext ctx, Map<String, String> mapHeader) {
		// traceparent 우선 처리
		String parentKey = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
		boolean hasTraceparentKey = false; // W3C traceparent 헤더 존재 여부
		long traceparentStepId = 0; // W3C traceparent에서 추출한 caller stepId
		long traceparentMtid = 0; // W3C traceparent에서 추출한 mtid

		if (parentKey != null) {
			hasTraceparentKey = true;
			// A traceparent has the form version-traceid-parentid-flags, so the trace-id is
			// parts[1] and the parent-id is parts[2].
			String[] parts = parentKey.trim().split("-");
			if (parts.length >= 4) {
				String mcallerTraceIdValue = parts[1]; // trace-id
				ctx.mcallerTraceparentValue = mcallerTraceIdValue;
				try {
					// W3C traceId의 뒤 16 hex만 mtid로 사용
					String mtidHex = mcallerTraceIdValue.substring(16);
					traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
					ctx.mtid = traceparentMtid; // W3C traceId 기반 mtid 설정
					if (ctx.mtid != 0) {
						ctx.mtid_build_checked = true; // 아래 createId 생략
					}
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}

				try {
					traceparentStepId = Long.parseUnsignedLong(parts[2], 16); // traceparent의 parent-id
					ctx.mcaller_stepId = traceparentStepId;
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
			}
		}

		// POID, CALLERTX, SPEC 추출
		boolean hasCallerTx = false; // 이 요청에 CALLERTX 키가 포함되었는지 여부

		String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
		// CALLERTX and SPEC are read only when a POID header is present.
		if (poid != null) {
			ctx.setCallerPOID(poid);
			if (ConfMTrace.mtid_mtrace_enabled) {
				String callerTx = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
				if (callerTx != null) {
					ctx.setTransferMTID_CALLERTX(callerTx);
					hasCallerTx = true;
				}
			}
			if (ConfMTrace.stat_mtrace_enabled) {
				String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}

		// W3C traceparent caller 설정
		if (hasTraceparentKey) {
			// Runs after the POID/CALLERTX handling, so the helper sees that state. The step id
			// and mtid are 0 when parsing failed.
			MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
		}

		// 커스텀 헤더 기반 MTRACE
		if (ConfMTrace._custom_trace_header_enabled) {
			String customHeader = mapHeader.get(ConfMTrace.custom_trace_header_key);
			MTraceHelper.applyCustomTrace(ctx, customHeader, hasCallerTx, traceparentMtid);
		}

		// MTRACE ID 빌드 (createId)
		if (!ctx.mtid_build_checked) {
			ctx.mtid = createId();
			ctx.mtid_build_checked = true;
		}
	}

	/**
	 * mtrace_rate에 따라 새 mtid를 만든다. 샘플링되지 않으면 0.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0L;
		if (ConfMTrace.mtrace_alltx_enabled)
			return KeyGen.next();
		long next = KeyGen.next();
		// (next / 100) % 100 picks two digits in 0..99, so mtrace_rate acts as a percentage. For
		// next = 123456 the digits are 34, sampled only if the rate is above 34.
		if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate)
			return next;
		return 0L;
	}

	/**
	 * Kafka producer에서 메시지 전송 시 호출되는 메서드.
	 * MTRACE 키를 ProducerRecord 헤더에 주입하고 caller stepId를 반환한다.
	 *
	 * @param headers Kafka ProducerRecord 헤더
	 * @return caller stepId (CALLERTX 키 주입 시) 또는 0
	 */
	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					TraceHttpc.setRatedMtraceKey(ctx);
					// Kafka headers take bytes, so values are encoded with the platform charset.
					headers.add(ConfMTrace._trace_mtrace_poid_key,
							TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1,
								ctx.transferSPEC_URL1().getBytes());
					}
					// mtid가 있을 때만 CALLERTX 주입
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						// A step id is taken only when CALLERTX is sent. Otherwise traceparent is
						// built with step id 0.
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
						if (traceparent != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key,
									traceparent.getBytes());
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
