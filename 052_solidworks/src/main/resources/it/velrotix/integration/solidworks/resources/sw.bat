@echo off
rem Edit Document driver of the SolidWorks Flow Simulation node: starts SolidWorks (SW_EXE) on the document
rem (SW_DOCUMENT_PATH), its output and errors to APPL_STDOUT and APPL_STDERR.
"%SW_EXE%" "%SW_DOCUMENT_PATH%" > "%APPL_STDOUT%" 2> "%APPL_STDERR%"
