#!/bin/sh
# Opens the model $AMESIM_MODEL_PATH in AMESim (the AMESim node's Edit Model).
exec AMESim "$AMESIM_MODEL_PATH"
