package com.jidesoft.filter;

/** Stand-in for JIDE's commercial Filter (not in jide-oss): decides whether a value is filtered out. */
public interface Filter<T>
{
	/** @return true to hide the value */
	boolean isValueFiltered(T value);
}
