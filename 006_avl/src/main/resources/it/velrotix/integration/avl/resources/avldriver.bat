@echo off
rem Default driver of the AVL node: runs AVL Workspace's command %AVL_COMMAND% with %AVL_PARAMETERS%
rem in %APPL_PWD%, its output to %APPL_STDOUT% and %APPL_STDERR%.
cd /d "%APPL_PWD%"
aws.exe %AVL_COMMAND% %AVL_PARAMETERS% >"%APPL_STDOUT%" 2>"%APPL_STDERR%"
