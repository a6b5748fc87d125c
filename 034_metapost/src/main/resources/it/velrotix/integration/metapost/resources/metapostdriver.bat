@echo off
rem Runs META (%METAPOST_BAT_PATH%) on the session %METAPOST_SESSION_FILE% against the results in
rem %METAPOST_RESPONSE_DIR%; the session writes its responses and curves to %METAPOST_RESULTS_FILE%.
"%METAPOST_BAT_PATH%" "%METAPOST_SESSION_FILE%" "%METAPOST_RESPONSE_DIR%" "%METAPOST_RESULTS_FILE%"
