echo "X=$X S=$S"
echo "Y=$(awk "BEGIN { print $X * 2 }")" > out.env
echo "T=$S from design $DESIGN_ID" >> out.env
