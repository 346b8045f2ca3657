package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * The start of the agent: java -javaagent:valvadex-agent.jar ...
 */
public class JavaAgent {

	public static void premain(String args, Instrumentation inst) throws Exception {
		URL jar = JavaAgent.class.getProtectionDomain().getCodeSource().getLocation();
		// The weaver defines the renamed anonymous classes of a woven class with
		// ClassLoader.defineClass, so java.lang is opened to the agent.
		inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
				Map.of("java.lang", Set.of(JavaAgent.class.getModule())), Set.of(), Map.of());
		inst.addTransformer(new Weaver(jar, new JarFile(new File(jar.toURI()))));
	}
}
