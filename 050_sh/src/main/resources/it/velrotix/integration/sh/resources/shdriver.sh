#!/bin/sh
# Driver of the Sh node. Arguments: script, priority, stdout file, stderr file.
# Started in the job directory; writes its pid to .pid there, then becomes the script
# (exec), run by nice at the given priority, so the exit status is the script's.
echo $$ > .pid
exec nice -n "$2" /bin/sh "$1" > "$3" 2> "$4"
