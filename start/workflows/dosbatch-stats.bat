@echo off
rem Multiplies COUNT by STEP, counts one on, greets NAME; outputs go to the file named by APPL_OUT_ENV.
echo Working in %APPL_PWD% for design %DESIGN_ID%
set /a TOTAL=COUNT*STEP
set /a NEXT=%COUNT%+1
>"%APPL_OUT_ENV%" echo TOTAL=%TOTAL%
>>"%APPL_OUT_ENV%" echo NEXT=%NEXT%
>>"%APPL_OUT_ENV%" echo GREETING=hello %NAME% x%COUNT%
exit /b 0
