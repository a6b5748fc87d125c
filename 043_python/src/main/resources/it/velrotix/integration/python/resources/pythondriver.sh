#!/bin/sh
# Python driver: runs the interpreter on the job script given as the first argument.
exec python3 "$@"
