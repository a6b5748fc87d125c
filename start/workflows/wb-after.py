# Macro after the update of the Workbench node's sample: a report of the parameters in the job directory.
report = open("wb-report.txt", "w")
for p in Parameters.GetAllParameters():
	report.write("%s %s = %s\n" % (p.Name, p.DisplayText, p.Value))
report.close()
