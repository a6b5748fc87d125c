#!/bin/sh
# Launcher of the Adams/View node: runs the driver (argument 1), writes its process id to the pid file (argument 2)
# as pid=ID for the job's kill, its output to the files of arguments 3 and 4, and ends with its exit code.
"$1" >"${3:-/dev/stdout}" 2>"${4:-/dev/stderr}" &
echo "pid=$!" >"$2"
wait $!
