@echo off
rem PowerDELTA driver of the Exa node: runs the session script POWERDELTA_PYTHON with the Python PYTHON_EXE.
"%PYTHON_EXE%" "%POWERDELTA_PYTHON%" > "%APPL_DELTA_STDOUT%" 2> "%APPL_DELTA_STDERR%"
