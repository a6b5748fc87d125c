#!/bin/sh
# Runs a command (the start, a JVM) with what Debian's Scilab 6.1.1 (scilab-full-bin) needs to run embedded
# through javasci: SCI, the native library path, the Scilab libraries whose symbols its modules take from
# the process (Debian links libjavasci2 against libscilab-cli, which leaves them out), the JVM's libjsig
# (Scilab sets signal handlers of its own, which must chain to the JVM's), and jni/ first on
# java.library.path (its libscilab.so is Debian's libscitypes-java, which holds the natives that the types
# jar loads under the name "scilab").
#   046_scilab/scilab-env.sh start/start.sh run start/workflows/scilab.xml
here=$(cd "$(dirname "$0")" && pwd)
lib=/usr/lib/scilab
export SCI=/usr/share/scilab
export LD_LIBRARY_PATH="$lib:/usr/lib/jni${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
jsig=$(dirname "$(readlink -f "$(command -v java)")")/../lib/server/libjsig.so
export LD_PRELOAD="$jsig $lib/libscigraphic_objects-disable.so.6 $lib/libscilab-cli.so.6 $lib/libsciast.so.6 $lib/libscixml.so.6 $lib/libsciexternal_objects.so.6 $lib/libscicompletion.so.6"
export JAVA_TOOL_OPTIONS="-Djava.library.path=$here/jni:$lib:/usr/lib/jni"
exec "$@"
