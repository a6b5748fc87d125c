#!/bin/sh
# Edit script of the sample myNODE plug-in "scale": notes in its working directory what it was handed.
env | grep -E '^(GAIN|NEGATE|TABLE|SUPPORT_FILE_[0-9]+|MF_[A-Z_]+)=' | sort > "$MF_APPL_PWD/edit.log"
