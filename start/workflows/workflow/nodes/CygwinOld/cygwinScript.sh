# script of the version 3 node CygwinOld: squares X; its output file is named by $APPL_OUT_ENV
echo "squaring $LABEL"
echo "Y=$(awk "BEGIN{print $X * $X}")" > "$APPL_OUT_ENV"
