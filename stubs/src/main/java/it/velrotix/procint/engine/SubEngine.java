package it.velrotix.procint.engine;

/** Host stand-in: SubEngine, marks an engine job that runs a whole process (workflow) of its own. */
public interface SubEngine
{
}
