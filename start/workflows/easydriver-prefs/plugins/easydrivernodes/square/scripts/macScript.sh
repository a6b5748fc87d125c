# EasyDriver sample driver: reads the deck written from the template, writes the result file.
x=$(sed -n 's/^x = //p' easydriver.in)
label=$(sed -n 's/^label = //p' easydriver.in)
echo "result y = $(awk "BEGIN { print $x * $x + 1 }")" > easydriver.out
echo "status $label-done" >> easydriver.out
echo "design $DESIGN_ID, X from the environment: $X"
