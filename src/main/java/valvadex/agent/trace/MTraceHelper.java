package valvadex.agent.trace;

import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class MTraceHelper {

	/**
	 * Where no CALLERTX named a caller, the traceparent's step id and mtid stand as the caller's.
	 * Zeros change nothing.
	 */
	public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
		if (ctx.mcaller_txid != 0)
			return;
		if (stepId != 0)
			ctx.mcaller_stepId = stepId;
		if (mtid != 0) {
			ctx.mtid = mtid;
			ctx.mtid_build_checked = true;
		}
	}

	/**
	 * A custom header names a business trace: all transactions with one value share the mtid made
	 * from its hash, unless CALLERTX or traceparent gave the mtid.
	 */
	public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
		if (StringUtil.isEmpty(value) || hasCallerTx || traceparentMtid != 0)
			return;
		ctx.mtid = HashUtil.hash(value);
		ctx.mtid_build_checked = true;
	}
}
