package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class whose members the agent weaves into the loaded class of the same name.
 */
@Target(ElementType.TYPE)
public @interface Weaving {
}
