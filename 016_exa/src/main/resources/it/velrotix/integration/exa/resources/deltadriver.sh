#!/bin/sh
# PowerDELTA driver of the Exa node: runs the session script POWERDELTA_PYTHON with the Python PYTHON_EXE in the job
# directory, its output and errors into APPL_DELTA_STDOUT and APPL_DELTA_STDERR.
"$PYTHON_EXE" "$POWERDELTA_PYTHON" >"$APPL_DELTA_STDOUT" 2>"$APPL_DELTA_STDERR"
