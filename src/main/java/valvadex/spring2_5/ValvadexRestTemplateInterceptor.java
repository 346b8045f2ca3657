/*
 * Traces RestTemplate calls from inside the request interceptor chain. registerInterceptor adds
 * one instance to a template's interceptor list. For each request that has a local trace context,
 * intercept builds a call spec from the URI and adds propagation headers. It then starts the call,
 * runs the rest of the chain, and ends the call in finally with status, reason and any exception.
 * Requests without a context pass through unchanged.
 */
package valvadex.spring2_5;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.StringUtil;

/**
 * RestTemplate의 HTTP 호출에 대해 MTRACE 헤더를 주입하고
 * startHttpCall/endHttpCall을 처리하는 인터셉터.
 * status/reason/thr를 캡처함.
 */
public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {

	/**
	 * RestTemplate 인스턴스에 ValvadexRestTemplateInterceptor를 등록.
	 * 이미 등록된 경우 중복 추가하지 않음.
	 *
	 * @param restTemplate RestTemplate 인스턴스
	 */
	public static void registerInterceptor(Object restTemplate) {
		// A target that is not an InterceptingHttpAccessor, or any other failure, ends in the
		// logged catch with nothing registered.
		try {
			InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
			List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
			// Matching by type means repeated calls from execute() leave at most one instance in
			// the list.
			for (int i = 0; i < interceptors.size(); i++) {
				if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
					return;
				}
			}
			interceptors.add(new ValvadexRestTemplateInterceptor());
		} catch (Throwable t) {
			Logger.println("RestTemplate", 10, "registerInterceptor", t);
		}
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			// Without a trace context nothing is recorded or added to the headers.
			return execution.execute(request, body);
		}

		// 호출 스펙 구성
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "RestTemplate";

		URI uri = request.getURI();
		// A null URI leaves host, port and url at the spec's defaults.
		if (uri != null) {
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			if (StringUtil.isEmpty(spec.url)) {
				spec.url = "/";
			}
			if (WeaveConf.trace_resttemplate_query_string_enabled) {
				String query = uri.getRawQuery();
				if (query != null && query.length() > 0) {
					// The query stays percent-encoded, so /a with x=1 records /a?x=1.
					spec.url += "?" + query;
				}
			}
			// A URI without a port gives -1, so https picks 443 and every other scheme 80.
			if (spec.port <= 0) {
				if ("https".equals(uri.getScheme())) {
					spec.port = 443;
				} else {
					spec.port = 80;
				}
			}
		}

		// MTRACE 헤더 주입
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceHttpc.setRatedMtraceKey(ctx);
				request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				// The step id is taken whenever mtrace is on, even if the caller header is skipped
				// because mtid is 0.
				spec.stepId = TraceContext.getNextCallerStepId();

				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.transferMTID_TRACEPARENT(spec.stepId);
					if (traceparent != null) {
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}
		} catch (Throwable t) {
		}

		// The call starts only after header injection, whose errors are ignored, so timing covers
		// the downstream chain and the actual exchange.
		HttpcContext hctx = TxHttpC.startHttpCall(spec);

		// 실제 호출 실행 (실패 시 endHttpCall을 보장)
		int status = 0;
		String reason = null;
		Throwable thr = null;
		ClientHttpResponse response = null;
		try {
			response = execution.execute(request, body);
			try {
				status = response.getRawStatusCode();
				// A 200 stores no reason; other codes store the status text, and read errors leave
				// status or reason unset.
				reason = (status == 200) ? null : response.getStatusText();
			} catch (Throwable t) {
			}
		} catch (IOException e) {
			// Both kinds are recorded and rethrown; an Error is not recorded, though finally still
			// ends the call.
			thr = e;
			throw e;
		} catch (RuntimeException e) {
			thr = e;
			throw e;
		} finally {
			// endHttpCall (예외 발생 시에도 호출 보장)
			try {
				TxHttpC.endHttpCall(hctx, status, reason, thr);
			} catch (Throwable t) {
			}
		}
		return response;
	}
}
