package com.jidesoft.filter;

/** Stand-in for JIDE's commercial AbstractFilter (not in jide-oss): the base of filters. */
public abstract class AbstractFilter<T> implements Filter<T>
{
}
