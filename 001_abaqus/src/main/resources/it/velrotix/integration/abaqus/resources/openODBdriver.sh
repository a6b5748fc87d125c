#!/bin/sh
# Opens an ODB file in ABAQUS/Viewer. Arguments: the ODB file, the output file, the error file.
exec abaqus viewer database="$1" > "$2" 2> "$3"
