#!/bin/sh
# Driver of the Workbench node: runs Workbench in batch mode on the journal the job wrote.
# $1: the runwb2 program, $2: the journal. Exits with Workbench's exit status.
exec "$1" -B -R "$2"
