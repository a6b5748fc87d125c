#!/bin/sh
# Stand-in for SFE CONCEPT, the concept car-body modeller the SFE node runs through its driver.
# Batch: sfe.sh -batch MODEL -con CONFILE -mac MACRO... applies each macro line "model tag name.n (value)"
# after the first to the model, logging "set name = value" on stdout, and writes the results
# <macro>.res in the current folder: each variable with its value, then their count and sum.
# A value that is not a number is logged as an error. Without -batch: shows MODEL in the program
# VISUAL or EDITOR names, else in the desktop's program for it (xdg-open).
if [ "$1" != "-batch" ]; then
	[ -n "$1" ] || { echo "usage: sfe.sh [-batch MODEL -con CONFILE -mac MACRO...] | MODEL" >&2; exit 2; }
	exec ${VISUAL:-${EDITOR:-xdg-open}} "$1"
fi
model=$2; con=$4; shift 5
[ -r "$model" ] || { echo "SFE CONCEPT: cannot read the model $model" >&2; exit 1; }
[ -r "$con" ] || { echo "SFE CONCEPT: cannot read the control file $con" >&2; exit 1; }
echo "SFE CONCEPT stand-in: model $(basename "$model"), control file $(basename "$con")"
for mac in "$@"; do
	[ -r "$mac" ] || { echo "SFE CONCEPT: cannot read the macro $mac" >&2; exit 1; }
	echo "macro $(basename "$mac")"
	awk 'NR > 1 && NF >= 4 {
		name = $3; sub(/\..*/, "", name); v = $0; sub(/^[^(]*\(/, "", v); sub(/\).*$/, "", v)
		if (v !~ /^[-+]?[0-9]*\.?[0-9]+([eE][-+]?[0-9]+)?$/) { print "error: " name " is not a number: " v; next }
		print "set " name " = " v > "/dev/stdout"; printf "%s = %s\n", name, v > RES; n++; s += v
	} END { printf "count = %d\nsum = %s\n", n, s > RES; print "results in " RES }' RES="$(basename "$mac" .mac).res" "$mac"
done
