package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {

	/**
	 * Before keys are sent, a transaction whose mtid is not decided gets one: always with
	 * mtrace_alltx_enabled, else for mtrace_rate percent of transactions.
	 */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked)
			return;
		long next = KeyGen.next();
		boolean sampled = ConfMTrace.mtrace_alltx_enabled || Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate;
		ctx.mtid = ConfMTrace.mtrace_rate > 0 && sampled ? next : 0;
		ctx.mtid_build_checked = true;
	}
}
