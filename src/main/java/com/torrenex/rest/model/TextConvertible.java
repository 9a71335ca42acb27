package com.torrenex.rest.model;

/**
 * Marker interface for classes which can be converted to a text representation using the toString
 * method.
 * 
 */
public interface TextConvertible {
}
