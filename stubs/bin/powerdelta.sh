#!/usr/bin/env python3
# Stand-in for the Exa tools' Unix launchers powerdelta.sh, powercase.sh, powerflow.sh and powerinsight.sh (the
# other three names link here; the name called picks the tool). Models are text files of "name = value" lines.
#   powerdelta.sh -morph FRAME FACTORS -tolerance T -out OUT: scales each dimension of the frame (.frm) by its factor
#       of FACTORS ("name=value" lines; a factor within T of 1 leaves it), each factor checked against the bounds of
#       DELTA_DSExtraction.txt ("name, min, max, baseline, type" rows) of the working directory
#   powercase.sh -case CASE -vars VARS -geometry FRAME -out CDI: the case (.case) with the variables of VARS set,
#       checked against CASE_DSExtraction.txt, and the frame's dimensions, written as the solver input CDI
#   powerflow.sh [-nt N] [-steps S] -solve CDI: solves the case: drag and lift forces on the body, into BASE.fnc, BASE.snc,
#       BASE.csnc and BASE.log beside CDI
#   powerinsight.sh -export SESSION: for each "NAME: var var ..." line of the session (.pins) writes NAME.csv, a header then
#       "var,value" rows taken from the .fnc results of the working directory
# The morph and the case write powerapp_status.txt: 0, or 1 after an error (its reason on stderr, exit status 1).
# With a model file alone each tool shows it in the editor that VISUAL or EDITOR names (the node's Edit Model).
import glob, os, sys

tool = os.path.basename(sys.argv[0]).split('.')[0]
args = sys.argv[1:]


def pairs(path, sep):
	values = {}
	for line in open(path):
		if sep in line and not line.lstrip().startswith('#'):
			name, value = line.split(sep, 1)
			values[name.strip()] = value.strip()
	return values


def option(name, default=None):
	return args[args.index(name) + 1] if name in args else default


def write(path, values):
	os.makedirs(os.path.dirname(path) or '.', exist_ok=True)
	with open(path, 'w') as out:
		out.writelines('%s = %s\n' % item for item in values.items())


def checked(values, extraction):
	bounds = {}
	if os.path.exists(extraction):
		for row in open(extraction):
			fields = [f.strip() for f in row.split(',')]
			if len(fields) == 5:
				bounds[fields[0]] = (float(fields[1]), float(fields[2]))
	for name, value in values.items():
		if name not in bounds:
			raise ValueError('%s is not a variable of %s' % (name, extraction))
		low, high = bounds[name]
		if not low <= float(value) <= high:
			raise ValueError('%s = %s is outside its range [%s, %s]' % (name, value, low, high))
	return values


def status(code):
	with open('powerapp_status.txt', 'w') as out:
		out.write('%d\n' % code)


if len(args) <= 1:
	viewer = os.environ.get('VISUAL') or os.environ.get('EDITOR') or 'xdg-open'
	os.execvp(viewer, [viewer] + args)
try:
	if tool == 'powerdelta':
		frame = pairs(option('-morph'), '=')
		factors = checked(pairs(args[args.index('-morph') + 2], '='), 'DELTA_DSExtraction.txt')
		tolerance = float(option('-tolerance', '0'))
		for name, factor in factors.items():
			if abs(float(factor) - 1) > tolerance:
				frame[name] = repr(float(frame[name]) * float(factor))
		write(option('-out'), frame)
		status(0)
	elif tool == 'powercase':
		case = pairs(option('-case'), '=')
		case.update(checked(pairs(option('-vars'), '='), 'CASE_DSExtraction.txt'))
		case.update(pairs(option('-geometry'), '='))
		write(option('-out'), case)
		status(0)
	elif tool == 'powerflow':
		cdi = option('-solve')
		case = {k: float(v) for k, v in pairs(cdi, '=').items()}
		steps = int(option('-steps', '100'))
		q = 0.5 * case['rho'] * case['velocity'] ** 2
		area = case['height'] * case['width']
		results = {'drag': q * area * case['cd'], 'lift': q * area * case['cd'] * case['height'] / case['length'],
			'area': area, 'steps': steps, 'threads': int(option('-nt', '1'))}
		base = os.path.splitext(cdi)[0]
		write(base + '.fnc', results)
		write(base + '.snc', {'pressure': q})
		write(base + '.csnc', {'pressure': q * case['cd']})
		write(base + '.log', {'steps': steps, 'converged': 'yes'})
		print('%s: %d steps solved on %d threads' % (cdi, steps, results['threads']))
	elif tool == 'powerinsight':
		results = {}
		for fnc in glob.glob('*.fnc'):
			results.update(pairs(fnc, '='))
		for name, variables in pairs(option('-export'), ':').items():
			with open(name + '.csv', 'w') as out:
				out.write('variable,value\n')
				out.writelines('%s,%s\n' % (var, results[var]) for var in variables.split())
except (ValueError, KeyError, IndexError, OSError) as error:
	print('%s: %s' % (tool, error), file=sys.stderr)
	if tool in ('powerdelta', 'powercase'):
		status(1)
	sys.exit(1)
