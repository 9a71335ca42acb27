package com.torrenex.agent.core.shared.config.probes;

/**
 * A method whose calls a probe hooks: owner (with / or .), name and descriptor; the handler name
 * that selects the probe's hook methods, and the indexes of the arguments passed to them.
 */
public class PatternRule {
	private final String owner;
	private final String name;
	private final String desc;
	private String handler;
	/**
	 * Empty by default, so hooks get no arguments unless withArgs names them.
	 */
	private int[] args = new int[0];

	public PatternRule(String owner, String name, String desc) {
		// Dots become slashes, so "java.lang.ProcessImpl" and "java/lang/ProcessImpl" give the
		// same owner.
		this.owner = owner.replace('.', '/');
		this.name = name;
		this.desc = desc;
	}

	public PatternRule withHandler(String handler) {
		this.handler = handler;
		return this;
	}

	public PatternRule withArgs(int... args) {
		// The array is kept as given, not copied.
		this.args = args;
		return this;
	}

	/**
	 * The internal name of the owner class, e.g. java/lang/ProcessImpl.
	 */
	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getHandler() {
		return handler;
	}

	public int[] getArgs() {
		return args;
	}
}
