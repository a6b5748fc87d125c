#!/bin/sh
# AMEPilot driver of the AMESim node, started in the job directory. The model is $AMESIM_MODEL_PATH:
# AMEPilot reads the inputs from ${AMESIM_MODEL_NAME}_.in ("name value" lines) and writes the outputs
# to ${AMESIM_MODEL_NAME}_.out ("name=value" lines). With AMESIM_INTROSPECTION set (the parameter
# chooser), AMEPilot lists the model's parameters and variables into that file instead.
if [ -n "$AMESIM_INTROSPECTION" ]; then
	exec AMEPilot -list "$AMESIM_MODEL_PATH" > "$AMESIM_INTROSPECTION"
fi
exec AMEPilot "$AMESIM_MODEL_PATH" "${AMESIM_MODEL_NAME}_.in" "${AMESIM_MODEL_NAME}_.out"
