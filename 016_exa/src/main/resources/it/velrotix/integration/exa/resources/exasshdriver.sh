#!/bin/sh
# SSH driver of the Exa node, run by sh on the remote host:
#   execute_job SCRIPT PIDFILE PROCDIR  runs the script in PROCDIR (where its input files are), writes its process id
#                                       into PIDFILE and ends with its exit status
#   kill_job PIDFILE                    ends the process of PIDFILE
case "$1" in
execute_job)
	cd "$4" || exit 1
	sh "$2" &
	pid=$!
	echo "$pid" > "$3"
	wait "$pid"
	;;
kill_job)
	kill "$(cat "$2")"
	;;
*)
	echo "usage: $0 execute_job SCRIPT PIDFILE PROCDIR | kill_job PIDFILE" >&2
	exit 2
	;;
esac
