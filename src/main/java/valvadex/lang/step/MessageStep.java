package valvadex.lang.step;

/**
 * A message step: hash names its text in DataTextAgent.MESSAGE.
 */
public class MessageStep extends Step {
	public int hash;
	public String desc;
}
