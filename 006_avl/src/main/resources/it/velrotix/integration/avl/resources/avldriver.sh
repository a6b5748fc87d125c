#!/bin/sh
# Default driver of the AVL node: runs AVL Workspace's command AVL_COMMAND (evaluate, setupInterface,
# deleteDesign, terminate; none asks for the version) with AVL_PARAMETERS, in APPL_PWD, its output
# to APPL_STDOUT and APPL_STDERR. AVL Workspace is called "aws", from PATH.
cd "${APPL_PWD:-.}" || exit 1
eval "nice -n ${APPL_PRIORITY:-0} aws $AVL_COMMAND $AVL_PARAMETERS" >"${APPL_STDOUT:-/dev/stdout}" 2>"${APPL_STDERR:-/dev/stderr}"
