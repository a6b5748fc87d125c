#!/bin/sh
# Stand-in for ansa.sh, the launcher of the ANSA pre-processor (commercial, not available here).
# Batch run: ansa.sh [-nogui] [-foregr] [-i PART] -exec InputDV("DV") [-exec FEOutputName("FE")]
# [-exec RunAllTasks()]. It prints the license daemon banner, then reads the design variables file DV
# (lines id,name,type,rangeType,value,range; "#" lines are comments) and writes the FE output file FE:
# a header naming the part, then one line "name = value" for each design variable.
# Without -exec (ansa.sh -i PART) it shows the part in the program VISUAL or EDITOR names.
part= dv= fe=
while [ $# -gt 0 ]; do
	case "$1" in
	-i) part=$2; shift ;;
	InputDV\(*) dv=${1#InputDV(\"}; dv=${dv%\")} ;;
	FEOutputName\(*) fe=${1#FEOutputName(\"}; fe=${fe%\")} ;;
	esac
	shift
done
if [ -z "$dv" ]; then
	[ -n "$part" ] || { echo "ansa.sh: no part given" >&2; exit 2; }
	exec ${VISUAL:-${EDITOR:-vi}} "$part"
fi
echo "Found License daemon"
echo "------------------------------------------------------------"
[ -r "$dv" ] || { echo "ansa.sh: cannot read the design variables file $dv" >&2; exit 1; }
[ -n "$part" ] && [ ! -r "$part" ] && { echo "ansa.sh: cannot read the part $part" >&2; exit 1; }
echo "InputDV: $dv"
if [ -n "$fe" ]; then
	{
		echo "\$ FE model of $(basename "${part:-none}") morphed by $(basename "$dv")"
		grep -v '^#' "$dv" | awk -F, 'NF >= 6 { gsub(/ /, "", $2); gsub(/ /, "", $5); print $2 " = " $5 }'
	} > "$fe" || exit 1
	echo "FEOutputName: $fe"
fi
echo "RunAllTasks: done"
