#!/bin/sh
# Opens the document DOCUMENT_NAME in CATIA V5 (the node's Open Document in CATIA). CNEXT is found on PATH.
exec CNEXT "$DOCUMENT_NAME"
