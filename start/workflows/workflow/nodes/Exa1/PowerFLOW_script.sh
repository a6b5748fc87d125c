#!/bin/sh
# PowerFLOW run of the case: threads and time steps set by the node's script variables
powerflow.sh -nt 1 -steps 100 -solve cdifile.cdi
