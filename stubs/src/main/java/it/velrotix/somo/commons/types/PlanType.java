package it.velrotix.somo.commons.types;

/** Host stand-in: PlanType, the kinds of SOMO sessions; a workflow node's single designs are MF_NODE. */
public enum PlanType
{
	DOE, OPTIMIZATION, MF_NODE
}
