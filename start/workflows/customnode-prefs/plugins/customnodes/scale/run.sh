#!/bin/sh
# Run script of the sample myNODE plug-in "scale": each output whose id is <in>.scaled is the input of
# id <in> times $GAIN (negated when $NEGATE is true); a string output is the input followed by " x<gain>".
gain=${GAIN:-1}
[ "$NEGATE" = true ] && gain=$(awk "BEGIN { print -($gain) }")
iconv -f UTF-16 -t UTF-8 "$RUN_INPUT_FILE" | tr -d '\n' | sed 's/<PARAMETER/\n<PARAMETER/g' | awk -v gain="$gain" '
function attr(s, a) { if (!match(s, a "=\"[^\"]*\"")) return ""; return substr(s, RSTART + length(a) + 2, RLENGTH - length(a) - 3) }
function value(s) { if (!match(s, /<VALUE>[^<]*<\/VALUE>/)) return ""; return substr(s, RSTART + 7, RLENGTH - 15) }
/^<PARAMETER/ {
	if (index($0, "<VALUE>")) { val[attr($0, "id")] = value($0) }
	else { n++; name[n] = attr($0, "name"); id[n] = attr($0, "id"); type[n] = attr($0, "datatype") }
}
END {
	print "<RUN_OUTS>"
	for (i = 1; i <= n; i++) {
		src = id[i]; sub(/\.scaled$/, "", src); v = val[src]
		if (type[i] == "string") out = v " x" gain
		else if (type[i] == "scalar") out = v * gain
		else { gsub(/[\[\]]/, "", v); k = split(v, e, " "); out = "["; for (j = 1; j <= k; j++) out = out (j > 1 ? " " : "") e[j] * gain; out = out "]" }
		printf "<PARAMETER name=\"%s\" id=\"%s\" datatype=\"%s\"><VALUE>%s</VALUE></PARAMETER>\n", name[i], id[i], type[i], out
	}
	print "</RUN_OUTS>"
}' > "$RUN_OUTPUT_FILE"
