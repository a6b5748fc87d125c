# Cygwin node sample: sum and mean of A and B, a greeting built from NAME, the system's name
# (uname -s: CYGWIN_... under Cygwin); outputs go to the file named by $APPL_OUT_ENV
echo "SUM=$(awk "BEGIN{print $A + $B}")" > "$APPL_OUT_ENV"
echo "MEAN=$(awk "BEGIN{print ($A + $B) / 2}")" >> "$APPL_OUT_ENV"
echo "GREETING=hello $NAME from design $DESIGN_ID on $(uname -s)" >> "$APPL_OUT_ENV"
