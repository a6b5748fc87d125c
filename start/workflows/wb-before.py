# Macro before the update of the Workbench node's sample: a safety factor of 1.5 on the load.
load = Parameters.GetParameter(Name="P3")
load.Expression = str(load.Value * 1.5)
