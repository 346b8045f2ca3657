/*
 * Records the outgoing HTTP calls of the current thread's transaction. startHttpCall captures the
 * start offset, and endHttpCall copies the spec and result into an HttpcStep that it appends to
 * the transaction's profile.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;

/**
 * Outgoing HTTP calls of the transaction on this thread.
 */
public class TxHttpC {

	/** null when no transaction runs on this thread */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new HttpcContext(ctx, spec);
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		// startHttpCall returns null when no transaction is bound, so the matching end call does
		// nothing.
		if (hctx == null)
			return;
		HttpcStep step = new HttpcStep();
		step.driver = hctx.spec.driver;
		step.host = hctx.spec.host;
		step.port = hctx.spec.port;
		step.url = hctx.spec.url;
		step.parameter = hctx.spec.parameter;
		step.stepId = hctx.spec.stepId;
		step.status = status;
		step.reason = reason;
		step.error = thr;
		step.start_time = hctx.start_time;
		// Both times are in ms since the transaction started, so a call begun at 100 and ended at
		// 250 gets elapsed 150.
		step.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
		hctx.ctx.profile.add(step);
	}
}
