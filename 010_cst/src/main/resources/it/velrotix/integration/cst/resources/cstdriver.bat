@echo off
rem Driver of the CST node, run by the launcher in the job directory: %1 the CST executable, %2 the application
rem switch, %3 the project, %4 the macro, %5 the parameter file beside the project, %6 true for an introspection,
rem %7 and %8 the output and error logs. The project is copied into the job directory (the macro of a run opens
rem that copy), then CST runs the macro on it in batch mode.
copy /Y "%~3" .
"%~1" %2 "%~3" -macro "%~4" >> "%~7" 2>> "%~8"
