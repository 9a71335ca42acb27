package com.torrenex.agent.config.recording;

/**
 * What the sampler does with the frames of the classes a filter entry matches.
 */
public enum FilterType {
	IGNORE, COMPACT
}
