#!/bin/sh
# Driver of the ABAQUS node: runs "ABAQUS python SCRIPT" in the job directory, its output and error into the files
# named. Arguments: the abaqus command, the Python script, the output file, the error file. The process id goes to
# .pid for the job's kill.
echo $$ > .pid
exec "$1" python "$2" > "$3" 2> "$4"
