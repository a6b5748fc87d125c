package it.velrotix.procint.engine;

/** Host stand-in: AbstractJob of the workflow platform, with only the members the plug-ins call. */
public class AbstractJob
{
}
