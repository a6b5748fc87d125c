package it.velrotix.frontier.plugins;

/** Host stand-in: PlugInEventListener, what hears the events of a running plug-in; the stand-in plug-ins send none. */
public interface PlugInEventListener
{
}
