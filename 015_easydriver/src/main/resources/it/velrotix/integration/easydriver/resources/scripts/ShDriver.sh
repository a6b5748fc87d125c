#!/bin/sh
# Driver of the EasyDriver node on Unix. Arguments: script, priority, stdout file, stderr file.
# Started in the job directory; writes its pid to .pid there (kill stops its children with
# pkill -P), then becomes the user's script run by /bin/sh at the given priority, so the exit
# status is the script's.
echo $$ > .pid
exec nice -n "$2" /bin/sh "$1" > "$3" 2> "$4"
