package valvadex.agent.api.weaving;

/**
 * Markers inside a @Weaving method: the weaver replaces each call by a call of the original method
 * with this and the method's current parameter values.
 */
public class OriginMethod {

	public static <T> T callRestClientException() {
		return null;
	}
}
