#!/bin/sh
# Driver of the CATIA node: runs CATIA V5 in batch mode on the document DOCUMENT_NAME with the CATScript
# SCRIPT_NAME, in the job directory. CATIA's program CNEXT is found on PATH.
exec CNEXT "$DOCUMENT_NAME" -batch -macro "$SCRIPT_NAME"
