@echo off
rem The script of a version 3 DOS batch script node: squares X and labels it.
set /a Y=X*X
>"%APPL_OUT_ENV%" echo Y=%Y%
>>"%APPL_OUT_ENV%" echo TAG=%LABEL% squared
