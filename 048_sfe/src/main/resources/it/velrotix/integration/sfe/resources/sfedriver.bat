@echo off
rem Default driver of the SFE CONCEPT node: runs SFE CONCEPT in batch on the model with the .con file and
rem the macro the node filled in, in APPL_PWD, its output to APPL_STDOUT and APPL_STDERR.
cd /d "%APPL_PWD%"
for %%m in (*.mac) do "%SFE_CONCEPT_EXE%" -batch "%SFE_MODEL_PATH%" -con "%SFE_CON_PATH%" -mac "%%m" >"%APPL_STDOUT%" 2>"%APPL_STDERR%"
