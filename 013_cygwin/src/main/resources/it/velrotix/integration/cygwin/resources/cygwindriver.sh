#!/bin/sh
# Driver of the Cygwin node. Arguments: script, stdout file, stderr file.
# Started in the job directory; becomes the script (exec), so the exit status is the script's.
exec /bin/sh "$1" > "$2" 2> "$3"
