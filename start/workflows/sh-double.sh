# doubles X and appends to S; outputs go to the file named by $APPL_OUT_ENV
echo "Y=$(awk "BEGIN{print $X * 2}")" > "$APPL_OUT_ENV"
echo "T=$S world" >> "$APPL_OUT_ENV"
