#!/bin/sh
# Default driver of the Adams/View node: runs Adams/View ($ADAMS_EXECUTABLE, the preference) in batch on the
# command script SCRIPT_FILE the job wrote in the working directory (the job directory), its output to APPL_STDOUT
# and APPL_STDERR.
"$ADAMS_EXECUTABLE" "$SCRIPT_FILE" >"${APPL_STDOUT:-/dev/stdout}" 2>"${APPL_STDERR:-/dev/stderr}"
