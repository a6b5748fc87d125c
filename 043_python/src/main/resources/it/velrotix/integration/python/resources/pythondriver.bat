@echo off
rem Python driver: runs the interpreter on the job script given as the first argument.
python %*
