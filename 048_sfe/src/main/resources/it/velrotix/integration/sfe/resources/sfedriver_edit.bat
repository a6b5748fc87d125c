@echo off
rem Default driver of the SFE CONCEPT node's Edit .con: opens SFE CONCEPT on the model.
"%SFE_CONCEPT_EXE%" "%SFE_MODEL_PATH%" >"%APPL_STDOUT%" 2>"%APPL_STDERR%"
