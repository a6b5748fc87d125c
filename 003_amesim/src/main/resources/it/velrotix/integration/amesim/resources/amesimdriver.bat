@echo off
rem Opens the model %AMESIM_MODEL_PATH% in AMESim (the AMESim node's Edit Model).
amesim "%AMESIM_MODEL_PATH%"
