/*
 * Rewrites classes as they load so that every method annotated with Instrumented reports to
 * Transactions on entry and on each way out, and passes classes that mention MetricInfo on to
 * Telemetries. transform first checks the raw class bytes for the annotation names and runs ASM
 * only on classes that mention Instrumented. InstrumentingVisitor then wraps each concrete method,
 * other than constructors and static initializers, in a TransactionMethodVisitor. That visitor
 * builds a Transactions.Naming from the annotation and its rules, and the enter call, the exit
 * calls and a catch-all handler are woven in only when a naming was built. transform returns null
 * whenever nothing changed, so the class keeps its original bytes.
 */
package com.torrenex.agent.transaction;

import com.torrenex.agent.ClassTransformer;
import com.torrenex.agent.MethodTransformer;
import com.torrenex.agent.runtime.logging.category.LogCategory;
import com.torrenex.agent.telemetry.Telemetries;
import com.torrenex.agent.util.Defaults;
import com.torrenex.agent.util.Log;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Instruments the @Instrumented methods of the classes the monitored program loads: each calls
 * {@link Transactions#enter} on entry and {@link Transactions#exit} on every return and on an
 * exception. It also hands the classes with @MetricInfo getters to {@link Telemetries}. The class
 * and method names that name transactions pass through the {@link ClassTransformer} and
 * {@link MethodTransformer} plugins listed in META-INF/services on the class path (the agent's
 * own: the ProGuard mapping's), if the constructor is told to apply them.
 */
public class TransactionTransformer implements ClassFileTransformer {
	/**
	 * Stripping the leading L and the trailing ; gives the internal name that transform searches
	 * the raw bytes for.
	 */
	private static final String INSTRUMENTED = "Lcom/torrenex/annotation/Instrumented;";
	private static final String METRIC_INFO = "Lcom/torrenex/annotation/MetricInfo;";
	private static final Type HOOKS = Type.getType(Transactions.class);
	/**
	 * enter takes the id that register gave the naming and the argument array (or null) and
	 * returns the handle that exit gets back together with whether the method threw.
	 */
	private static final Method ENTER = Method.getMethod("Object enter(int, Object[])");
	private static final Method EXIT = Method.getMethod("void exit(Object, boolean)");

	private final List<ClassTransformer> classTransformers = new ArrayList<ClassTransformer>();
	private final List<MethodTransformer> methodTransformers = new ArrayList<MethodTransformer>();

	/**
	 * plugins: whether to apply the plugins (the agent does with a mapping file, whose ProGuard
	 * plugins would else only load their logging into the program).
	 */
	public TransactionTransformer(boolean plugins) {
		// Without plugins both lists stay empty, so names pass through unchanged.
		if (!plugins) {
			return;
		}
		// A failure while loading plugins is logged, and the ones loaded before it stay in use.
		try {
			for (ClassTransformer transformer : ServiceLoader.load(ClassTransformer.class)) {
				classTransformers.add(transformer);
			}
			for (MethodTransformer transformer : ServiceLoader.load(MethodTransformer.class)) {
				methodTransformers.add(transformer);
			}
		} catch (Throwable t) {
			Log.logThrowable(LogCategory.TRANSACTIONS, 1, true, t);
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] bytes) {
		// Classes without a loader, JDK packages, classes under the agent's own prefix, and
		// redefinitions or retransformations are all left unchanged.
		if (loader == null || className == null || className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/")
				|| className.startsWith(Defaults.getPrefix(true)) || classBeingRedefined != null) {
			return null;
		}
		try {
			// ISO-8859-1 maps each byte to one char, so an ASCII name is found without parsing the
			// class; a match is only a hint, and a class where no method carries the annotation
			// ends with changed false.
			String constants = new String(bytes, StandardCharsets.ISO_8859_1);
			if (constants.contains(METRIC_INFO.substring(1, METRIC_INFO.length() - 1))) {
				Telemetries.addClass(loader, className.replace('/', '.'));
			}
			if (!constants.contains(INSTRUMENTED.substring(1, INSTRUMENTED.length() - 1))) {
				return null;
			}
			ClassReader reader = new ClassReader(bytes);
			// COMPUTE_FRAMES is needed because the new local and handler change the stack map
			// frames; the override resolves types through the class's own loader, without
			// initializing them.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
				@Override
				protected String getCommonSuperClass(String type1, String type2) {
					try {
						Class<?> c = Class.forName(type1.replace('/', '.'), false, loader);
						Class<?> d = Class.forName(type2.replace('/', '.'), false, loader);
						if (c.isAssignableFrom(d))
							return type1;
						if (d.isAssignableFrom(c))
							return type2;
						if (c.isInterface() || d.isInterface())
							return "java/lang/Object";
						// Walks c's superclasses until one is assignable from d, which ends at
						// Object at the latest; ArrayList and LinkedList give AbstractList.
						do {
							c = c.getSuperclass();
						} while (!c.isAssignableFrom(d));
						return c.getName().replace('.', '/');
					} catch (Throwable t) {
						// Any type that cannot be loaded here falls back to Object.
						return "java/lang/Object";
					}
				}
			};
			InstrumentingVisitor visitor = new InstrumentingVisitor(writer, className.replace('/', '.'));
			// AdviceAdapter's local variable handling needs expanded frames.
			reader.accept(visitor, ClassReader.EXPAND_FRAMES);
			return visitor.changed ? writer.toByteArray() : null;
		} catch (Throwable t) {
			Log.logThrowable(LogCategory.TRANSACTIONS, 0, true, t);
			return null;
		}
	}

	/**
	 * Plugins apply in service order, each getting the previous one's result; a failing plugin is
	 * logged and the name it was given is kept.
	 */
	private String transformClass(String className) {
		for (ClassTransformer transformer : classTransformers) {
			try {
				className = transformer.transform(className);
			} catch (Throwable t) {
				Log.logThrowable(LogCategory.TRANSACTIONS, 1, true, t);
			}
		}
		return className;
	}

	private String transformMethod(String className, String methodName, String descriptor) {
		for (MethodTransformer transformer : methodTransformers) {
			try {
				methodName = transformer.transformMethod(className, methodName, descriptor);
			} catch (Throwable t) {
				Log.logThrowable(LogCategory.TRANSACTIONS, 1, true, t);
			}
		}
		return methodName;
	}

	private class InstrumentingVisitor extends ClassVisitor {
		private final String className;
		boolean changed;

		InstrumentingVisitor(ClassVisitor next, String className) {
			super(Opcodes.ASM9, next);
			this.className = className;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
			// Abstract and native methods have no code, and names starting with "<" are
			// constructors and static initializers, which are left as they are.
			if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || name.startsWith("<")) {
				return next;
			}
			return new TransactionMethodVisitor(next, access, name, descriptor);
		}

		private class TransactionMethodVisitor extends AdviceAdapter {
			/**
			 * ASM visits annotations before code, so naming is set before onMethodEnter runs; it
			 * stays null for methods without the annotation.
			 */
			private Transactions.Naming naming;
			private int handle;
			private final Label start = new Label();

			TransactionMethodVisitor(MethodVisitor next, int access, String name, String descriptor) {
				super(Opcodes.ASM9, next, access, name, descriptor);
			}

			@Override
			public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
				AnnotationVisitor next = super.visitAnnotation(descriptor, visible);
				if (!INSTRUMENTED.equals(descriptor)) {
					return next;
				}
				String owner = transformClass(className);
				String method = transformMethod(className, getName(), methodDesc);
				final List<Object[]> rules = new ArrayList<Object[]>();
				return new AnnotationVisitor(Opcodes.ASM9, next) {
					@Override
					public AnnotationVisitor visitArray(String name) {
						return new AnnotationVisitor(Opcodes.ASM9, super.visitArray(name)) {
							@Override
							public AnnotationVisitor visitAnnotation(String name, String descriptor) {
								// {type, text}, with the annotation's defaults
								final Object[] rule = {"TEXT", ""};
								// Each nested annotation inside any array member becomes a rule;
								// its enum value sets the type and any plain value sets the text.
								rules.add(rule);
								return new AnnotationVisitor(Opcodes.ASM9, super.visitAnnotation(name, descriptor)) {
									@Override
									public void visitEnum(String name, String descriptor, String value) {
										rule[0] = value;
										super.visitEnum(name, descriptor, value);
									}

									@Override
									public void visit(String name, Object value) {
										rule[1] = String.valueOf(value);
										super.visit(name, value);
									}
								};
							}
						};
					}

					@Override
					public void visitEnd() {
						naming = new Transactions.Naming(owner, method);
						for (Object[] rule : rules) {
							// For PARAMETER the text is the index, with empty meaning 0 and " 2"
							// meaning 2; non-numeric text throws inside reader.accept, so
							// transform logs it and leaves the class unchanged.
							if ("CLASS".equals(rule[0]))
								naming.addClass();
							else if ("PARAMETER".equals(rule[0]))
								naming.addParameter(rule[1].toString().isEmpty() ? 0 : Integer.parseInt(rule[1].toString().trim()));
							else
								naming.addText(rule[1].toString());
						}
						super.visitEnd();
					}
				};
			}

			@Override
			protected void onMethodEnter() {
				if (naming == null) {
					return;
				}
				changed = true;
				// register runs while the class is being transformed, and its int id is built into
				// the method as a constant.
				push(Transactions.register(naming));
				// The argument array is built only when the naming reads parameters; otherwise
				// null is passed.
				if (naming.usesParameters())
					loadArgArray();
				else
					visitInsn(ACONST_NULL);
				invokeStatic(HOOKS, ENTER);
				// The handle goes into a new local so that every exit path, the handler included,
				// can load it.
				handle = newLocal(Type.getType(Object.class));
				storeLocal(handle);
				// The protected range starts only after the handle is stored, so the handler never
				// reads an unset local.
				visitLabel(start);
			}

			@Override
			protected void onMethodExit(int opcode) {
				// Normal returns call exit with false just before returning; ATHROW exits are left
				// to the catch-all handler, which calls it with true.
				if (naming != null && opcode != ATHROW) {
					loadLocal(handle);
					push(false);
					invokeStatic(HOOKS, EXIT);
				}
			}

			@Override
			public void visitMaxs(int maxStack, int maxLocals) {
				if (naming != null) {
					// Registered last, so the method's own handlers come first in the table.
					Label handler = new Label();
					// A null type catches every Throwable; the range ends where the handler
					// begins, so the handler is not covered by itself, and it rethrows the same
					// exception after calling exit.
					visitTryCatchBlock(start, handler, handler, null);
					visitLabel(handler);
					loadLocal(handle);
					push(true);
					invokeStatic(HOOKS, EXIT);
					visitInsn(ATHROW);
				}
				super.visitMaxs(maxStack, maxLocals);
			}
		}
	}
}
