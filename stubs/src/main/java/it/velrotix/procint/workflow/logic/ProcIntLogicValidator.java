package it.velrotix.procint.workflow.logic;

import it.velrotix.workflow.logic.LogicValidator;

/** Host stand-in: ProcIntLogicValidator, the validator of process-integration workflows, with its standard messages. */
public class ProcIntLogicValidator extends LogicValidator
{
	public static final String MISSING_INPUT_CONNECTIONS = "The node has no input connection";
	public static final String MISSING_OUTPUT_CONNECTIONS = "The node has no output connection";
}
