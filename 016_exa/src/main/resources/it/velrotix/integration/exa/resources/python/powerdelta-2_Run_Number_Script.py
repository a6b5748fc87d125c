# PowerDELTA step: notes the run number (the design) of the session in run_number.txt.
with open('run_number.txt', 'w') as out:
    out.write('%s\n' % session.orm_run_number)
print('run %s' % session.orm_run_number)
