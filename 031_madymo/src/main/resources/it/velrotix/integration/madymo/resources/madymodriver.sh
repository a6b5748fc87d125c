#!/bin/sh
# Default driver of the MADYMO node: runs the MADYMO executable ($1) with the solver run options on the
# input deck ($2) in the working directory (the job directory), its output to $3 and its errors to $4.
"$1" $SOLVER_RUN_OPTIONS "$2" >"$3" 2>"$4"
