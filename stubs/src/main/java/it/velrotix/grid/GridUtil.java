package it.velrotix.grid;

/** Host stand-in: GridUtil, the host's grid helper; the plug-ins only name its class, to find the host's jar. */
public class GridUtil
{
}
