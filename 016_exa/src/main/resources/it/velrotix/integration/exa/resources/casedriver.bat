@echo off
rem PowerCASE driver of the Exa node: runs the session script POWERCASE_PYTHON with the Python PYTHON_EXE.
"%PYTHON_EXE%" "%POWERCASE_PYTHON%" > "%APPL_CASE_STDOUT%" 2> "%APPL_CASE_STDERR%"
