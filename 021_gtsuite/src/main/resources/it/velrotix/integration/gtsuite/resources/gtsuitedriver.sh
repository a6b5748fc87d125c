#!/bin/sh
# Default driver of the GT-SUITE node. It runs in the job directory; the environment chooses the action:
# GET_VERSION (the version line to APPL_STDOUT), RUN_GTSUITE (the solver on MODEL_FILE with RUN_FLAG, its
# output to APPL_STDOUT and APPL_STDERR), EXPORT_RLT or EXPORT_PLOT (the export script EXPORT_FILE),
# EXPORT_RLT_V62 (the RLT file of the result EXPORT_FILE), INDEX_DUMP_PLOT (the plot list of EXPORT_FILE
# into DUMP_FILE), the export output to POST_STDOUT and POST_STDERR; DB_CMD (the database command).
# VERSION_FLAG (-vX.Y) chooses the GT-SUITE version.
if [ -n "$DB_CMD" ]; then
	exec gtsuite -db "$DB_CMD"
elif [ "$GET_VERSION" = true ]; then
	exec gtsuite $VERSION_FLAG -version >"$APPL_STDOUT" 2>"$APPL_STDERR"
elif [ "$RUN_GTSUITE" = true ]; then
	exec gtsuite $VERSION_FLAG $RUN_FLAG "$MODEL_FILE" >"$APPL_STDOUT" 2>"$APPL_STDERR"
elif [ "$EXPORT_RLT" = true ] || [ "$EXPORT_PLOT" = true ]; then
	exec gtsuite $VERSION_FLAG -export "$EXPORT_FILE" >"$POST_STDOUT" 2>"$POST_STDERR"
elif [ "$EXPORT_RLT_V62" = true ]; then
	exec gtsuite $VERSION_FLAG -rlt "$EXPORT_FILE" "${EXPORT_FILE%.*}.rlo" >"$POST_STDOUT" 2>"$POST_STDERR"
elif [ "$INDEX_DUMP_PLOT" = true ]; then
	exec gtsuite $VERSION_FLAG -indexdump "$EXPORT_FILE" "$DUMP_FILE" >"$POST_STDOUT" 2>"$POST_STDERR"
fi
