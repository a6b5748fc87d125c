#!/bin/sh
# Driver of the SSH node's job, run by sh on the remote host:
#   execute_job SCRIPT PIDFILE STDOUT STDERR ENVFILE PROCDIR
#     runs SCRIPT in PROCDIR with the variables that ENVFILE exports, its output into STDOUT and
#     STDERR; writes its process id into PIDFILE and exits with its exit status
#   kill_job PIDFILE
#     stops the job whose process id PIDFILE holds
case "$1" in
execute_job)
	cd "$7" || exit 1
	. "$6"
	sh "$2" > "$4" 2> "$5" &
	echo $! > "$3"
	wait $!
	;;
kill_job)
	kill "$(cat "$2")"
	;;
*)
	echo "usage: $0 execute_job SCRIPT PIDFILE STDOUT STDERR ENVFILE PROCDIR | kill_job PIDFILE" >&2
	exit 2
	;;
esac
