/*
 * Supplies IProcessBuilder instances to callers.
 */
package it.velrotix.integration.utils.processbuilder;

/**
 * Creates process builders.
 * */
public interface ProcessBuilderFactory {

	IProcessBuilder newProcessBuilder();
	
}
