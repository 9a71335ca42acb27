package com.torrenex.agent.core.instrument;

import com.torrenex.agent.core.shared.config.probes.PatternRule;

/**
 * A rule on one method, named by owner, name and descriptor; its last argument is not read.
 */
public class MethodPatternRule extends PatternRule {
	/**
	 * Rules that differ only in flags are built the same way.
	 */
	public MethodPatternRule(String owner, String name, String desc, int flags) {
		super(owner, name, desc);
	}
}
