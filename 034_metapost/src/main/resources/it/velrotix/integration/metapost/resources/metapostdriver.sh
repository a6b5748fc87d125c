#!/bin/sh
# Runs META ($METAPOST_BAT_PATH) on the session $METAPOST_SESSION_FILE against the results in
# $METAPOST_RESPONSE_DIR; the session writes its responses and curves to $METAPOST_RESULTS_FILE.
exec "$METAPOST_BAT_PATH" "$METAPOST_SESSION_FILE" "$METAPOST_RESPONSE_DIR" "$METAPOST_RESULTS_FILE"
