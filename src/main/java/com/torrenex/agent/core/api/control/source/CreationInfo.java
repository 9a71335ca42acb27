package com.torrenex.agent.core.api.control.source;

/**
 * The event that opens a hotspot (control object).
 */
public interface CreationInfo {
}
