@echo off
rem Default driver of the GT-SUITE node on Windows: the same actions as gtsuitedriver.sh, chosen by the environment.
if not "%DB_CMD%"=="" gtsuite.bat -db %DB_CMD% & goto :eof
if "%GET_VERSION%"=="true" gtsuite.bat %VERSION_FLAG% -version >"%APPL_STDOUT%" 2>"%APPL_STDERR%" & goto :eof
if "%RUN_GTSUITE%"=="true" gtsuite.bat %VERSION_FLAG% %RUN_FLAG% "%MODEL_FILE%" >"%APPL_STDOUT%" 2>"%APPL_STDERR%" & goto :eof
if "%EXPORT_RLT%"=="true" gtsuite.bat %VERSION_FLAG% -export "%EXPORT_FILE%" >"%POST_STDOUT%" 2>"%POST_STDERR%" & goto :eof
if "%EXPORT_PLOT%"=="true" gtsuite.bat %VERSION_FLAG% -export "%EXPORT_FILE%" >"%POST_STDOUT%" 2>"%POST_STDERR%" & goto :eof
if "%EXPORT_RLT_V62%"=="true" for %%f in ("%EXPORT_FILE%") do gtsuite.bat %VERSION_FLAG% -rlt "%EXPORT_FILE%" "%%~nf.rlo" >"%POST_STDOUT%" 2>"%POST_STDERR%" & goto :eof
if "%INDEX_DUMP_PLOT%"=="true" gtsuite.bat %VERSION_FLAG% -indexdump "%EXPORT_FILE%" "%DUMP_FILE%" >"%POST_STDOUT%" 2>"%POST_STDERR%"
