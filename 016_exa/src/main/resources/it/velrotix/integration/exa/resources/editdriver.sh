#!/bin/sh
# Edit driver of the Exa node: opens the model APP_MODEL in the tool APP_EXE.
exec "$APP_EXE" "$APP_MODEL"
