# a solver stand-in for the Output Template node: writes outputtemplate.out, a report whose values follow from X
awk -v x="$X" 'BEGIN {
	print "Solver report"
	print "Status: " (x > 0 ? "converged" : "diverged")
	printf "Total energy = %.4E J\n", x * 617.25
	print "Displacements"
	print "  node   ux      uy      uz"
	printf "  1      %g    %g   %g\n", x * 0.05, -x * 0.125, x * 1.75
	print "Stresses"
	printf "  %g %g %g\n", x * 11, x * 12, x * 13
	printf "  %g %g %g\n", x * 21, x * 22, x * 23
}' > outputtemplate.out
