#!/bin/sh
# Starts the program: start/start.sh run|edit|test|browse WORKFLOW.xml [NODE]  (build first: mvn install -DskipTests)
here=$(cd "$(dirname "$0")" && pwd)
exec java -Dvelrotix.bin="$here/../stubs/bin" -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" it.velrotix.start.Start "$@"
