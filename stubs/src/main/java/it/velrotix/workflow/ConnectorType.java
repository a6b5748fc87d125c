package it.velrotix.workflow;

/** Host stand-in: ConnectorType, whether a connector carries the process flow or data. */
public enum ConnectorType
{
	PROCESS_TYPE, DATA_TYPE
}
