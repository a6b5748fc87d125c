# a solver stand-in for the Output File node: writes solver.out, a report whose numbers follow from X
awk -v x="$X" 'BEGIN {
	print "Solver report"
	print "Iterations: 42"
	printf "Total energy = %.4E J\n", x * 617.25
	print "Displacements"
	print "  node   ux      uy      uz"
	printf "  1      %g    %g   %g\n", x * 0.05, -x * 0.125, x * 1.75
	printf "Max stress: %.1f MPa\n", x * 125
}' > solver.out
