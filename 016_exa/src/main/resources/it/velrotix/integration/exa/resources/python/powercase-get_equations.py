# PowerCASE step: lists the case variables set for this run (CalcPageVars.txt) as equations in equations.txt.
with open('CalcPageVars.txt') as variables, open('equations.txt', 'w') as out:
    for line in variables:
        if '=' in line:
            name, value = line.split('=', 1)
            out.write('%s = %s\n' % (name.strip(), value.strip()))
