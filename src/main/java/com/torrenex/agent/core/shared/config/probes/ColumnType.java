/*
 * Names the types a column can have; STRING is the only one.
 */
package com.torrenex.agent.core.shared.config.probes;

public enum ColumnType {
	STRING
}
