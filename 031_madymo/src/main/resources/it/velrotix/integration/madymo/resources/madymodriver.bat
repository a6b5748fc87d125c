@echo off
rem Default driver of the MADYMO node on Windows: runs the MADYMO executable (MADYMO_EXE) with the
rem solver run options on the input deck (%1); the launcher keeps its output.
"%MADYMO_EXE%" %SOLVER_RUN_OPTIONS% "%~1"
