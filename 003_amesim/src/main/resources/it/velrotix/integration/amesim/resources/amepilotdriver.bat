@echo off
rem AMEPilot driver of the AMESim node, started in the job directory. The model is %AMESIM_MODEL_PATH%:
rem AMEPilot reads the inputs from %AMESIM_MODEL_NAME%_.in ("name value" lines) and writes the outputs
rem to %AMESIM_MODEL_NAME%_.out ("name=value" lines). With AMESIM_INTROSPECTION set (the parameter
rem chooser), AMEPilot lists the model's parameters and variables into that file instead.
if not "%AMESIM_INTROSPECTION%"=="" (
	amepilot -list "%AMESIM_MODEL_PATH%" > "%AMESIM_INTROSPECTION%"
	exit /b %ERRORLEVEL%
)
amepilot "%AMESIM_MODEL_PATH%" "%AMESIM_MODEL_NAME%_.in" "%AMESIM_MODEL_NAME%_.out"
exit /b %ERRORLEVEL%
