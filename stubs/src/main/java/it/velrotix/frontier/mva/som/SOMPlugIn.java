package it.velrotix.frontier.mva.som;

/** Host stand-in: SOMPlugIn, a self-organising-map plug-in of the host's optimisation engine (none is installed here). */
public abstract class SOMPlugIn
{
}
