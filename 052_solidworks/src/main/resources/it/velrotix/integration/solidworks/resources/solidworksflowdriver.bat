@echo off
rem Driver of the SolidWorks Flow Simulation node, run by its launcher in the job directory: starts SolidWorks
rem (FLOW_EXECUTABLE) on the Flow macro (FLOW_MACRO), which writes the process id of SolidWorks to PIDFLOW; the
rem output and errors of SolidWorks go to APPL_STDOUT and APPL_STDERR.
"%FLOW_EXECUTABLE%" /m "%FLOW_MACRO%" > "%APPL_STDOUT%" 2> "%APPL_STDERR%"
