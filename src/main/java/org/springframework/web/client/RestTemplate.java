/*
 * Replaces RestTemplate.execute so each call is traced in one of two modes, chosen per call from
 * WeaveConf. In interceptor mode it only registers ValvadexRestTemplateInterceptor on this
 * instance. In legacy mode, when a trace context exists, it builds an HttpCallSpec from the URL
 * and wraps both callbacks. The request wrapper adds propagation headers through $$transfer and
 * starts the call. The response wrapper records status and reason, and the finally block ends the
 * call with what was captured.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_5.WeaveConf;
import valvadex.spring2_5.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

/**
 * In legacy mode execute() itself starts and ends the HTTP call; in interceptor mode it only
 * attaches ValvadexRestTemplateInterceptor, which does the tracing.
 */
@Weaving
public class RestTemplate {
	/**
	 * Set after the first registration so later calls skip registerInterceptor, which also checks
	 * for an existing instance itself.
	 */
	private volatile boolean valvadex_interceptor_added = false;

	
	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
			@Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

		// Holders are used because the anonymous wrappers can only capture effectively final
		// locals. If the wrappers never run, the context stays null and status stays 0.
		OBJECT<HttpcContext> hctxRef = new OBJECT<>();
		RestClientException thr = null;
		INT status = new INT();
		OBJECT<String> reason = new OBJECT<>();

		// Read once so the try and finally blocks agree on the mode.
		boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;

		try {
			if (interceptorMode) {
				// Interceptor 모드: 인터셉터 등록만 수행, startHttpCall은 Interceptor에서 처리
				if (!valvadex_interceptor_added) {
					ValvadexRestTemplateInterceptor.registerInterceptor(this);
					valvadex_interceptor_added = true;
				}
			} else {
				// 레거시 모드: execute() 메서드에서 직접 startHttpCall/endHttpCall
				final TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					final HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "RestTemplate";

					try {
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) {
							spec.url = "/";
						}
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if (spec.port <= 0) {
							if ("https".equals(urlObj.getProtocol())) {
								spec.port = 443;
							} else {
								spec.port = 80;
							}
						}
					} catch (Exception e) {
						spec.url = "";
						spec.host = "";
					}

					// Arguments are joined in order as text, so {7, "a"} records "7,a"; the
					// recorded path is not expanded with them.
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0)
								sb.append(",");
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}

					/////// request bind
					final RequestCallback requestCallbackOrg = requestCallback;
					requestCallback = new RequestCallback() {
						public void doWithRequest(ClientHttpRequest request) throws IOException {
							// Headers are written first so the call starts with the step id they
							// carry, and the original callback then sees those headers.
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null)
								requestCallbackOrg.doWithRequest(request);
						}
					};
					//////////////// response bind
					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
					responseExtractor = new ResponseExtractor<T>() {
						public T extractData(ClientHttpResponse response) throws IOException {
							try {
								status.value = response.getRawStatusCode();
								// A 200 stores no reason; other codes store the status text. Read
								// errors are swallowed so the wrapped extractor still runs.
								reason.value = status.value == 200 ? null : response.getStatusText();
							} catch (Throwable e) {
							}
							return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
						}
					};
				}
			}
			return OriginMethod.callRestClientException();
		} catch (RestClientException e) {
			thr = e;
			throw e;
		} finally {
			if (!interceptorMode) {
				try {
					// Errors from endHttpCall are dropped so they cannot replace the call's result
					// or exception.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable t) {
				}
			}
		}
	}

	

	//////////////////////
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		// Returns 0 when mtrace is off or any step throws, otherwise the step id, which is taken
		// even when the caller header is skipped.
		try {
			if (!ConfMTrace.mtrace_enabled) {
				return 0;
			}
			TraceHttpc.setRatedMtraceKey(ctx);
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch (Throwable t) {
			return 0;
		}
	}

}
