package valvadex.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * When the application loads a class X and the agent jar holds a class X marked @Weaving, X's
 * fields and methods are added to the loaded class. A method of the same name and descriptor
 * replaces the original, which stays as a private "$valvadex$" method, and each OriginMethod call in
 * the woven body becomes a call of it with this and the current parameter values. X's anonymous
 * classes would collide with the loaded class's own, so they are renamed and defined beside it.
 */
public class Weaver implements ClassFileTransformer, Opcodes {
	static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

	private final URL agentUrl;
	private final JarFile agentJar;

	public Weaver(URL agentUrl, JarFile agentJar) {
		this.agentUrl = agentUrl;
		this.agentJar = agentJar;
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		if (name == null || agentJar.getEntry(name + ".class") == null
				|| pd != null && pd.getCodeSource() != null && agentUrl.equals(pd.getCodeSource().getLocation()))
			return null;
		try {
			ClassNode weave = read(name, null);
			boolean marked = false;
			if (weave.invisibleAnnotations != null)
				for (AnnotationNode a : weave.invisibleAnnotations)
					marked |= a.desc.equals(WEAVING);
			if (!marked)
				return null;

			Map<String, String> renames = new HashMap<>();
			for (InnerClassNode inner : weave.innerClasses)
				if (inner.name.startsWith(name + "$"))
					renames.put(inner.name, name + "$valvadex" + inner.name.substring(name.length()));
			SimpleRemapper remapper = new SimpleRemapper(renames);
			Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
			define.setAccessible(true);
			for (String inner : renames.keySet()) {
				ClassNode cn = read(inner, remapper);
				cn.nestHostClass = null;
				cn.outerClass = cn.outerMethod = cn.outerMethodDesc = null;
				cn.innerClasses.clear();
				ClassWriter cw = new ClassWriter(0);
				cn.accept(cw);
				byte[] b = cw.toByteArray();
				define.invoke(loader, cn.name.replace('/', '.'), b, 0, b.length);
			}

			ClassNode target = new ClassNode();
			new ClassReader(bytes).accept(target, 0);
			ClassNode woven = new ClassNode();
			weave.accept(new ClassRemapper(woven, remapper));
			target.fields.addAll(woven.fields);
			for (MethodNode m : woven.methods) {
				if (m.name.startsWith("<"))
					continue;
				for (MethodNode origin : target.methods) {
					if (origin.name.equals(m.name) && origin.desc.equals(m.desc)) {
						origin.name = "$valvadex$" + m.name;
						origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
						callOrigin(m, name, origin);
					}
				}
				target.methods.add(m);
			}
			// The inserted calls add no branch, so the woven frames stay valid.
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(cw);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("Weaver", name, t);
			return null;
		}
	}

	private ClassNode read(String name, SimpleRemapper remapper) throws Exception {
		ClassNode cn = new ClassNode();
		try (InputStream in = agentJar.getInputStream(agentJar.getEntry(name + ".class"))) {
			new ClassReader(in).accept(remapper == null ? cn : new ClassRemapper(cn, remapper), 0);
		}
		return cn;
	}

	private static void callOrigin(MethodNode m, String owner, MethodNode origin) {
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
				InsnList call = new InsnList();
				call.add(new VarInsnNode(ALOAD, 0));
				int slot = 1;
				for (Type t : Type.getArgumentTypes(m.desc)) {
					call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
					slot += t.getSize();
				}
				call.add(new MethodInsnNode(INVOKESPECIAL, owner, origin.name, origin.desc, false));
				m.instructions.insert(insn, call);
				m.instructions.remove(insn);
			}
		}
	}
}
