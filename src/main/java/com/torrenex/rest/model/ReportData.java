package com.torrenex.rest.model;

/**
 * Marker interface for classes that provide access to a list of data.
 * Intention of this class is to be able to get a generic list of elements using reflection for classes
 * that use it independent of sharing a common superclass.
 * 
 */
public interface ReportData {
}
