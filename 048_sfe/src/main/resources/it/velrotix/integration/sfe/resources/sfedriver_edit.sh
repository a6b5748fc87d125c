#!/bin/sh
# Default driver of the SFE CONCEPT node's Edit .con: opens SFE CONCEPT ($SFE_CONCEPT_EXE) on the model
# SFE_MODEL_PATH, its output to APPL_STDOUT and APPL_STDERR.
"$SFE_CONCEPT_EXE" "$SFE_MODEL_PATH" >"${APPL_STDOUT:-/dev/stdout}" 2>"${APPL_STDERR:-/dev/stderr}"
