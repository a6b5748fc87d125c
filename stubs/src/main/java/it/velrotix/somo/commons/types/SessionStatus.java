package it.velrotix.somo.commons.types;

/** Host stand-in: SessionStatus, the states of a SOMO session. */
public enum SessionStatus
{
	RUNNING, COMPLETED, TERMINATED
}
