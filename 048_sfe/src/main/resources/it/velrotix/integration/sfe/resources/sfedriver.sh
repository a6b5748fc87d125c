#!/bin/sh
# Default driver of the SFE CONCEPT node: runs SFE CONCEPT ($SFE_CONCEPT_EXE) in batch on the model
# SFE_MODEL_PATH with the control file SFE_CON_PATH and the macro the node filled in, in APPL_PWD (the
# job directory), its output to APPL_STDOUT and APPL_STDERR.
cd "${APPL_PWD:-.}" || exit 1
"$SFE_CONCEPT_EXE" -batch "$SFE_MODEL_PATH" -con "$SFE_CON_PATH" -mac "$APPL_PWD"/*.mac >"${APPL_STDOUT:-/dev/stdout}" 2>"${APPL_STDERR:-/dev/stderr}"
