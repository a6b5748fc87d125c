#!/bin/sh
# Driver of the ANSA node: runs ANSA in batch on the part, with the options the job sets in the
# environment (design variables file, FE output name, run all tasks).
exec "$ANSA_EXE_PATH" $ANSA_RUN_OPTIONS -i "$ANSA_PART_PATH" $ANSA_INPUTDV_OPTION $ANSA_FEOUTPUT_OPTION $ANSA_RUNTASKS_OPTION
