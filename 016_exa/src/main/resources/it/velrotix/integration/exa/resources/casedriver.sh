#!/bin/sh
# PowerCASE driver of the Exa node: runs the session script POWERCASE_PYTHON with the Python PYTHON_EXE in the job
# directory, its output and errors into APPL_CASE_STDOUT and APPL_CASE_STDERR.
"$PYTHON_EXE" "$POWERCASE_PYTHON" >"$APPL_CASE_STDOUT" 2>"$APPL_CASE_STDERR"
