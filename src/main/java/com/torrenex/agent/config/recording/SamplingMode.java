package com.torrenex.agent.config.recording;

/**
 * INCLUSIVE keeps only the frames of the included packages (the others are compacted); EXCLUSIVE
 * keeps every frame that no filter entry ignores or compacts.
 */
public enum SamplingMode {
	INCLUSIVE, EXCLUSIVE
}
