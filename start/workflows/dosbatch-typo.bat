@echo off
rem Writes its result under the name RESLT: the node waits for RESULT, a harmless mistake it reports.
set /a RESLT=X*X
>"%APPL_OUT_ENV%" echo RESLT=%RESLT%
