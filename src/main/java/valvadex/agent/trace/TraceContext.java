package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.agent.conf.ConfMTrace;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/**
 * One transaction, with the MTRACE keys that link it to its caller and to those it calls.
 */
public class TraceContext {
	private static final String POID = Long.toHexString(KeyGen.next());

	public final long txid = KeyGen.next();
	public final long startTime = System.currentTimeMillis();
	public final String serviceName;
	public final List<Step> profile = Collections.synchronizedList(new ArrayList<>());

	public long mtid;
	public boolean mtid_build_checked;
	public String mcallerTraceparentValue;
	public String mcaller_poid;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcaller_spec;
	public int mcaller_url;

	public TraceContext(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	/** the id of this agent process */
	public static String transferPOID() {
		return POID;
	}

	public void setCallerPOID(String poid) {
		this.mcaller_poid = poid;
	}

	/** "mtid,txid,stepId" */
	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] parts = value.split(",");
		mtid = Long.parseLong(parts[0]);
		if (mtid != 0)
			mtid_build_checked = true;
		mcaller_txid = Long.parseLong(parts[1]);
		mcaller_stepId = Long.parseLong(parts[2]);
	}

	/** "spec,urlHash" */
	public String transferSPEC_URL1() {
		return ConfMTrace.mtrace_spec + "," + HashUtil.hash(serviceName);
	}

	public void setTransferSPEC_URL1(String value) {
		int comma = value.lastIndexOf(',');
		mcaller_spec = value.substring(0, comma);
		mcaller_url = Integer.parseInt(value.substring(comma + 1));
	}

	/**
	 * W3C traceparent: the trace-id received, or else the mtid in its last 16 hex digits; the
	 * parent-id is stepId. Null while there is no mtid.
	 */
	public String transferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		String traceId = mcallerTraceparentValue != null ? mcallerTraceparentValue : String.format("%032x", mtid);
		return String.format("00-%s-%016x-01", traceId, stepId);
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}
}
