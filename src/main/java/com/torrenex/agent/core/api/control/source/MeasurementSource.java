package com.torrenex.agent.core.api.control.source;

/**
 * The origin of a handler's events, usually the probe's interceptor.
 */
public interface MeasurementSource {
}
