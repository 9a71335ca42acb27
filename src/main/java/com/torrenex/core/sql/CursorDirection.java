package com.torrenex.core.sql;

/**
 * The direction in which a cursor moves from a time, with its SQL comparison and the aggregate
 * that finds the nearest time in that direction.
 */
public enum CursorDirection {
	/**
	 * CURRENT also uses MAX: with "=" every match has the same time, so either aggregate gives
	 * that time.
	 */
	PREVIOUS("<", "MAX"), CURRENT("=", "MAX"), NEXT(">", "MIN");

	private final String operator;
	private final String aggregate;

	CursorDirection(String operator, String aggregate) {
		this.operator = operator;
		this.aggregate = aggregate;
	}

	public String operator() {
		return operator;
	}

	public String aggregate() {
		return aggregate;
	}
}
